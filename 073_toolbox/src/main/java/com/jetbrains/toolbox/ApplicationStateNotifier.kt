/*
 * Passes the runner's action to a ProductInfo's onItemRemoved, reading it anew on each call.
 */
package com.jetbrains.toolbox

class ApplicationStateNotifier(private val runner: RunOnDispatcher) {
    suspend fun ProductInfo.invoke() {
        onItemRemoved(runner.action)
    }

}
