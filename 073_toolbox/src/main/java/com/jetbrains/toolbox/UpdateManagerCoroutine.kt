/*
 * Launches RemoveItemsCoroutine on CoroutineLauncher and passes itself, so the removal can read
 * updateManager.
 */
package com.jetbrains.toolbox

internal class UpdateManagerCoroutine(val updateManager: UpdateManager) {

    fun invokeSuspend() {
        CoroutineLauncher.launch {
            RemoveItemsCoroutine(this@UpdateManagerCoroutine).run()
        }
    }
}
