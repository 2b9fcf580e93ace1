/*
 * An Exception that takes only a message, with no cause parameter.
 */
package com.jetbrains.toolbox

class ToolboxException2(message: String) : Exception(message)
