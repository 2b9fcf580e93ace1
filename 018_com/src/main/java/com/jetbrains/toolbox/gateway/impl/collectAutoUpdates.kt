/*
 * Collects the tool service's auto-update flow through an AutoUpdateCollector bound to this
 * manager, suspending until the flow ends.
 */
package com.jetbrains.toolbox.gateway.impl

private suspend fun RemoteToolStateManager.collectAutoUpdates() {
    val flow = toolManipulationService.getAutoUpdates()

    flow.collect(AutoUpdateCollector(this))
}
