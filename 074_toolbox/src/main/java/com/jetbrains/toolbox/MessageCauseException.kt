/*
 * Exception that carries a required message and an optional cause, which defaults to null.
 */
package com.jetbrains.toolbox

class MessageCauseException(message: String, cause: Throwable? = null) : Exception(message, cause)
