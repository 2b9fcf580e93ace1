/*
 * Suspending extension that hands the stopped item to onApplicationStopped.
 */
package com.jetbrains.toolbox

suspend fun ItemHandler.applicationStop(target: ToolboxItem) {
    onApplicationStopped(target)
}
