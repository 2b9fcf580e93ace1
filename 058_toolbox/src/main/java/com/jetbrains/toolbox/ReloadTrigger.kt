package com.jetbrains.toolbox

/**
 * Refreshes the state of [manager] on every notification it receives.
 */
internal class ReloadTrigger(
    private val manager: UpdateManager
) : (Unit) -> Unit {
    override fun invoke(eventData: Unit) = onReload(eventData = eventData)
    fun onReload(eventData: Unit) {
        manager.refreshStateFor()
    }
}
