/*
 * Ignores its Unit argument and asks the UpdateManager to refreshState.
 */
package com.jetbrains.toolbox

suspend fun UpdateManager.UpdateCheckLambda(value: Unit) {
   refreshState()
}
