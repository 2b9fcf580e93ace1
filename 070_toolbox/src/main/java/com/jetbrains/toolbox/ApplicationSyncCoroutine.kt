/*
 * Suspend extension that forwards the target to the receiving handler's cancelItem.
 */
package com.jetbrains.toolbox

suspend fun PipelineHandler.syncApplication(target: AppItem) {
   return this.cancelItem(target);
}
