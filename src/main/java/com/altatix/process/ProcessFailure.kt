package com.altatix.process

/** Why a process gave no result. */
sealed class ProcessFailure(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** It ran longer than its timeout and was killed. */
    class TimedOut(message: String) : ProcessFailure(message)

    /** It could not be started; [cause] says why. */
    class NotStarted(cause: Throwable) : ProcessFailure("Could not start: ${cause.message}", cause)
}
