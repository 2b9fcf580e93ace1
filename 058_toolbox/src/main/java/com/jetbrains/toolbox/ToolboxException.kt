/*
 * A Throwable subclass with only a message; because it does not extend Exception, catch blocks for
 * Exception do not catch it.
 */
package com.jetbrains.toolbox

class ToolboxException(message: String) : Throwable(message)
