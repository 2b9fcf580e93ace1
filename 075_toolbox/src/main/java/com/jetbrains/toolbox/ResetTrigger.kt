/*
 * Dispatches a single Unit event through the supplied listener registry.
 */
package com.jetbrains.toolbox

object ResetTrigger {
    fun trigger(manualTrigger: ListenerRegistry<Unit>) {
        manualTrigger.dispatch(Unit)
    }
}
