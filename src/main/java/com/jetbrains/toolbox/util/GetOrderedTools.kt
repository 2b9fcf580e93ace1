/*
 * Orders the tool channels for display, with the user's manual ordering first and all other tools
 * after it. The list is recomputed whenever the channel model or the settings emit.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.StateFlow

fun ToolManager.getOrderedTools(settingsManager: SettingsManager): StateFlow<List<Pair<ChannelId, ChannelState>>> {
  return combineStates(model, settingsManager.settings) { states, settings ->
    orderTools(states, settings)
  }
}

/**
 * The auto-ordered tools are sorted by tool name. Because sortedBy is stable, the earlier sort by
 * channel id value breaks ties between channels that share a name.
 */
private fun orderTools(model: Map<ChannelId, ChannelState>, settings: SelfSettings): List<Pair<ChannelId, ChannelState>> {
  val ordering = settings.ordering

  // distinct drops repeated ids, and ids missing from the model are skipped, so stale entries in
  // the ordering are ignored.
  val manuallyOrderedTools = ordering.installed
    .distinct()
    .mapNotNull { id -> model[id]?.let { state: ChannelState -> id to state } }

  // Tools without a manual position come after the manually ordered ones
  val autoOrderedTools = model
    .filter { !ordering.installed.contains(it.key) }
    .map { it.key to it.value }
    .sortedBy { it.first.value }
    .sortedBy { it.second.tool.toolName }

  // The hidden filter runs after the concatenation, so it also removes hidden tools that the user
  // ordered by hand.
  return (manuallyOrderedTools + autoOrderedTools)
    .filterNot { (_, state ) ->
      state.tool.hidden && !settings.internal.showHiddenTools
    }
}
