/*
 * Throwable subtype raised with a message for failures within this package.
 */
package com.jetbrains.toolbox

internal class ToolboxException(message: String) : Throwable(message)
