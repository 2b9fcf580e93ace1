/*
 * Launches a RemoveItemsCoroutine that receives this object, whose updater is visible module-wide.
 */
package com.jetbrains.toolbox

internal class UpdateLaunchCoroutine(internal val updater: ItemUpdater) {
    fun invokeSuspend() {
        CoroutineLauncher.launch(RemoveItemsCoroutine(this))
    }
    lateinit var scope: Unit
}
