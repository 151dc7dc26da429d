package com.altatix.chatagent

/** A tool call that could not be done: [message] and [hint] are for the model. */
class ToolFailure(
    message: String?,
    val hint: String? = null,
) : RuntimeException(message)
