/*
 * Saves the assigned scope, then asks the updater to refresh its state.
 */
package com.jetbrains.toolbox

internal class UpdateCheckCoroutine(private val updater: ItemUpdater) {
    var savedState: Any? = null
    suspend fun invokeSuspend() {
        this.savedState = this.scope
        updater.refreshState()
    }
    lateinit var scope: Unit
}
