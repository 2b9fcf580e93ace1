package com.jetbrains.toolbox

/**
 * Exception carrying a message and an optional cause.
 */
class RequestCauseException(message: String, cause: Throwable? = null): Exception(message, cause)
