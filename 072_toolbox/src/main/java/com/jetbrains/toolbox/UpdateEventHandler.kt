/*
 * Reacts to three event sources subscribed in the constructor. Cache items and settings changes
 * count only when their path is selected in AppConfig, while feed state changes always trigger.
 * Cache items go straight to onEvent, while the other two re-run onEvent for every selected item
 * on AsyncExecutor's executor.
 */
package com.jetbrains.toolbox

class UpdateEventHandler(
    private val state: AppConfig,
    private val notifier: FileInstaller,
    store: FileDataStore,
    settings: SettingsManager,
    feedHost: FeedHost
) {
    init {
        store.cache.subscribe { item: ExtensionItem ->
            if (state.hasSelection(item.path)) {
                onEvent(item)
            }
        }
        settings.observeStateChanges().subscribe { item: SettingsData ->
            if (state.hasSelection(item.path)) {
                registerListeners()
            }
        }
        feedHost.stateFlow.subscribe { registerListeners() }
    }

    private fun registerListeners() {
        AsyncExecutor.executor.execute {
            val items = state.getAllSelected().toTypedArray()
            for (m in items) {
                onEvent(m)
            }
        }
    }

    private fun onEvent(m: ExtensionItem) {
        // isEnabled is checked first, so only items that are neither enabled nor disabled reach
        // notifier.writeArtifacts.
        when {
            m.isEnabled -> {

            }

            m.isDisabled -> return
            else -> {
                val l = m.current
                notifier.writeArtifacts(l)
            }
        }
    }
}
