/*
 * Throwable subtype built from a message alone, with no cause and no extra state.
 */
package com.jetbrains.toolbox

@Suppress("Unused")
class ToolboxException(message: String) : Throwable(message)
