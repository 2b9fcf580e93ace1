/*
 * Attaches three change handlers, each holding this registrar, to the artifact cache, the history
 * flow and the coordinator state during construction. cleanup writes a selector's current
 * descriptor to the shared store only when the selector is neither read-only nor degraded.
 */
package com.jetbrains.toolbox

class ListenerRegistrar(
    private val store: Snapshotter,
    private val notifier: SharedFileStore,
    artifactStore: FileArtifactStore,
    stateManager: StateManager,
    coordinator: UpdateCoordinator
) {
    init {
        val listener = ItemRemovedHandler(this)
        artifactStore.cache.addListener(listener)

        val pairListener = PairChangeHandler(this)
        stateManager.historyFlow.addListener(pairListener)

        val settingsListener = SettingsChangeHandler(this)
        coordinator.state.addListener(settingsListener)
    }

    private fun subscribeListeners() {
        CoroutineLauncher.instance.launch(RefreshAllAction(this))
    }

    private fun cleanup(tracked: VersionSelector) {
        if (tracked.isReadOnly) return
        if (tracked.isDegraded) return
        notifier.writeState(tracked.current)
    }
}
