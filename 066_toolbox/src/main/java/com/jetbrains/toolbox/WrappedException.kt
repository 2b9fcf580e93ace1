/*
 * Exception with a message and an optional cause throwable attached.
 */
package com.jetbrains.toolbox

class WrappedException(message: String, cause: Throwable? = null) : Exception(message, cause)
