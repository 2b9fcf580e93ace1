package com.jetbrains.toolbox

/**
 * When the debug flag differs between the old and the new [ConfigStore], passes the current
 * state's flag on to the logger's tracker.
 */
internal class StateSyncListener(
    private val logger: ToolActionLogger,
    private val state: StateManager
) : (Pair<ConfigStore, ConfigStore>) -> Unit {
    override fun invoke(configPair: Pair<ConfigStore, ConfigStore>) = onStateChanged(configPair = configPair)
    fun onStateChanged(configPair: Pair<ConfigStore, ConfigStore>) {
        if (configPair.first.isDebug != configPair.second.isDebug) {
            val isDebug: Boolean = state.getState().isDebug
            logger.tracker.refresh(isDebug)
        }
    }
}
