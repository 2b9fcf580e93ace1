package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.plugins.PluginId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MarketplaceProgressUtil {
    private val _installationProgress: MutableStateFlow<Map<PluginId, ActionProgress>> =
        MutableStateFlow(emptyMap())

    val installationProgress: StateFlow<Map<PluginId, ActionProgress>> =
        _installationProgress.asStateFlow()

    /**
     * Executes the given progress tracking operation for a specific plugin.
     * Automatically cleans up the progress tracker when the operation completes.
     */
    suspend fun withPluginProgress(
        pluginId: PluginId,
        progressType: ProgressType,
        action: suspend (ActionProgress) -> Unit,
    ) {
        val progress = createAndTrackProgress(pluginId, progressType)
        try {
            action(progress)
        } finally {
            // Runs even when action throws or the coroutine is cancelled, so the plugin's entry is
            // removed from the map.
            removeProgressTracker(pluginId, progress)
        }
    }

    private fun createAndTrackProgress(pluginId: PluginId, progressType: ProgressType): ActionProgress {
        val progressStatus = when (progressType) {
            ProgressType.INSTALL -> trl("Installing…")
            ProgressType.UPDATE -> trl("Updating…")
        }

        val progress = ActionProgress(0, progressStatus, cancelable = false)
        // update retries on contention, so concurrent plugins don't drop each other's entries; a
        // second call for the same plugin replaces its entry.
        _installationProgress.update { it + (pluginId to progress) }
        return progress
    }

    private fun removeProgressTracker(pluginId: PluginId, progress: ActionProgress) {
        // Closes this run's progress and removes the plugin's entry only while it still belongs to this run.
        progress.close()
        _installationProgress.update { if (it[pluginId] === progress) it - pluginId else it }
    }
}
