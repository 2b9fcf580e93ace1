/*
 * Tracks install and update progress per plugin in a state flow that observers can read.
 * withPluginProgress creates an ActionProgress, publishes it under the plugin id, runs the action
 * with it, and then closes and unpublishes it. Removal drops the map entry only if it still holds
 * that same progress instance.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Utility class for managing installation progress with automatic cleanup.
 * Provides thread-safe progress tracking with lifecycle management.
 */
class MarketplaceProgressUtil {
    /**
     * Each update replaces the whole map, so every emitted value is its own snapshot.
     */
    private val _installationProgress = MutableStateFlow<Map<PluginId, ActionProgress>>(emptyMap())
    val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = _installationProgress.asStateFlow()

    /**
     * Executes an action with automatic progress tracking.
     * Progress is automatically tracked and cleaned up when the action completes.
     */
    internal suspend fun withPluginProgress(
        pluginId: PluginId,
        progressType: ProgressType,
        action: suspend (ActionProgress) -> Unit
    ) {
        val progress = createAndTrackProgress(pluginId, progressType)
        try {
            action(progress)
        } finally {
            // Runs in finally, so the entry is cleared even when the action throws or is
            // cancelled.
            removeProgressTracker(pluginId, progress)
        }
    }

    private fun createAndTrackProgress(pluginId: PluginId, progressType: ProgressType): ActionProgress {
        val progressStatus = when (progressType) {
            ProgressType.INSTALL -> trl("Installing\u2026")
            ProgressType.UPDATE -> trl("Updating\u2026")
        }

        val progress = ActionProgress(0, progressStatus, null, false)
        _installationProgress.update { currentMap ->
            currentMap + (pluginId to progress)
        }
        return progress
    }

    private fun removeProgressTracker(pluginId: PluginId, progress: ActionProgress) {
        progress.close()
        // If two runs for one plugin overlap, the first to finish finds the second's progress
        // under the key and leaves it in place.
        _installationProgress.update { currentMap ->
            if (currentMap[pluginId] === progress) currentMap - pluginId else currentMap
        }
    }
}
