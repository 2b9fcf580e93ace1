/*
 * An Exception with a required message and an optional cause, which defaults to null.
 */
package com.jetbrains.toolbox

class ToolboxException : Exception {
  constructor(message: String, cause: Throwable? = null) : super(message, cause)
}
