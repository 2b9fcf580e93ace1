/*
 * Exception carrying a required message and an optional underlying cause.
 */
package com.jetbrains.toolbox

class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)
