package com.altatix.cloud.provider

// A call failure carrying a [status] code and a user-facing [message].
class CallFailure(val status: Int, override val message: String, cause: Throwable? = null) :
  RuntimeException(message, cause)
