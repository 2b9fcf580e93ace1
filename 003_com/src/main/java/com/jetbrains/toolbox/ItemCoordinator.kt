/*
 * Reruns script installation over all registry descriptors whenever the local store, item
 * transitions or update state emit, with each rerun submitted to TaskQueue.
 */
package com.jetbrains.toolbox

class ItemCoordinator(
    private val appContext: AppContext,
    private val installer: ScriptInstaller,
    localStore: LocalFileStore,
    itemContext: ItemContext,
    updateChecker: UpdateChecker,
) {
    private fun launchItems() {
        TaskQueue.submit {
            for (descriptor in appContext.registry.descriptors) {
                installIfReady(descriptor)
            }
        }
    }

    private fun installIfReady(item: ItemDescriptor) {
        // Read-only and broken descriptors are skipped, so scripts are written only for the rest.
        if (item.isReadOnly) return
        if (item.isBroken) return
        installer.writeScripts(item.current)
    }

    init {
        localStore.entries.subscribe { launchItems() }
        itemContext.transitions.subscribe { launchItems() }
        updateChecker.eventState.subscribe { launchItems() }
    }
}
