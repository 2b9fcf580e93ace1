package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

// Drops cached settings of channels that are no longer present in the current settings.
internal class CleanupCollector(
  private val scope: CoroutineScope,
  private val manager: LocalToolSettingsManager,
) : FlowCollector<Map<ChannelId, ToolSettings>> {

  override suspend fun emit(currentSettings: Map<ChannelId, ToolSettings>) {
    // After the scope is cancelled, the cache is no longer changed.
    if (!scope.isActive) return
    val validChannelIds = currentSettings.keys
    // Entries are removed through the key view, in place.
    manager.settingsCache.keys.removeAll(CleanupPredicate(validChannelIds))
  }
}
