/*
 * An Exception carrying a message and an optional cause, which defaults to null.
 */
package com.jetbrains.toolbox

class ToolboxCauseException(message: String, cause: Throwable? = null) : Exception(message, cause)
