/*
 * Suspend extension that passes the target straight to the action's perform call.
 */
package com.jetbrains.toolbox

suspend fun ApplicationCleanUpAction.cleanUp(target: AppItem) {
   return this.perform(target);
}
