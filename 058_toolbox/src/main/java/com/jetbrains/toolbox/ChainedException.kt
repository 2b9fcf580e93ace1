/*
 * An Exception that carries a message and an optional cause, which defaults to null.
 */
package com.jetbrains.toolbox

class ChainedException(message: String, cause: Throwable? = null) : Exception(message, cause)
