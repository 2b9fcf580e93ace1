/*
 * Suspend extension that forwards the target to the receiving handler's commitItem.
 */
package com.jetbrains.toolbox

suspend fun PipelineHandler.refreshApplication(target: AppItem) {
   return this.commitItem(target);
}
