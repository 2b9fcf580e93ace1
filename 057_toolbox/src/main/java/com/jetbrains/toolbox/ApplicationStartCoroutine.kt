/*
 * Suspending extension that hands the started item to onApplicationStarted.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.applicationStart(target: ToolboxItem) {
    onApplicationStarted(target)
}
