/*
 * Suspend extension that forwards the target to the receiving handler's handleItem.
 */
package com.jetbrains.toolbox

suspend fun PipelineHandler.handleApplication(target: AppItem) {
   return this.handleItem(target);
}
