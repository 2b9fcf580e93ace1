/*
 * Runs the given suspending block once, directly in the caller's coroutine.
 */
package com.jetbrains.toolbox

internal suspend fun ToolboxItemManager.withBlock(block: suspend () -> Unit) {
    block()
}
