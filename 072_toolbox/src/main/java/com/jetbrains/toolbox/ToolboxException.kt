/*
 * An Exception with a message and an optional cause that defaults to null.
 */
package com.jetbrains.toolbox

class ToolboxException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
