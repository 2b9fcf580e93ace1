/*
 * Sends a flag-and-message pair to the logger and also emits hub state when the flag is set.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.ToolboxLogger

internal class ToggleHandler(
    private val handler: ToolboxLogger,
    private val eventBus: EventHub,
) : (Pair<Boolean, String>) -> Unit {
    override fun invoke(p1: Pair<Boolean, String>) {
        handleToggle(p1)
    }

    fun handleToggle(state: Pair<Boolean, String>) {
        val products = NativePump.menuItems
        val enabled = state.first
        val productsCopy = products
        val message = state.second
        if (enabled) {
            handler.logDebug(message)
            eventBus.emitState()
            // If menuItems is null, an enabled toggle falls through and also logs the same message
            // as a warning; a disabled toggle only logs the warning.
            if (productsCopy != null) {
                return
            }
        }
        handler.logWarning(message)
    }
}
