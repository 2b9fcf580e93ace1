/*
 * Watches channel transition events and, when an uninstall that removed the tool directory leaves
 * no other channel of the same tool in the model, emits an UninstallInfo carrying the tool's name
 * and uninstall feedback. Construction launches this collection in the given scope, and each event
 * reads the current model and available-tools snapshots. Emitted values go to the collector from
 * notificationCollector.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

class UninstallFeedbackNotifier(
  private val events: SharedFlow<TransitionEvent<State, ChannelEvent>>,
  val model: StateFlow<Map<ChannelId, ChannelState>>,
  val availableTools: StateFlow<AvailableTools>,
  val urlHandler: UrlHandler,
  val snackbarManager: SnackbarManager,
  coroutineScope: CoroutineScope
) {

  init {
    coroutineScope.launch {
      events.transform { transitionEvent ->
        val (prevState, nextState, event) = transitionEvent
        // Only an Uninstalled event that moves a channel from Uninstalling with
        // removeToolDirectory set to Uninstalled passes; anything else emits nothing.
        if (event !is ChannelEvent.Uninstalled || prevState !is ChannelState.Uninstalling || !prevState.removeToolDirectory ||
          nextState !is ChannelState.Uninstalled) return@transform
        val uninstalledToolId = nextState.tool.toolId

        // The prior and next states are excluded by identity, so if two channels share one toolId
        // and one is uninstalled, the count is 1 and nothing is emitted.
        val isLastInstanceOfProduct = model.value.values // still in the model at this point
          .filterNot { it === prevState || it === nextState }
          .count { channelState ->
            channelState.tool.toolId == uninstalledToolId
          } == 0 // there are no other channels belonging to the same product

        if (isLastInstanceOfProduct) {
          // Nothing is emitted when the tool is not in availableTools or has no uninstall
          // feedback.
          availableTools.value.tools[uninstalledToolId]?.tool?.apply {
            uninstall?.feedback?.let { feedback ->
              this@transform.emit(
                UninstallInfo(
                  toolName = name,
                  feedback = feedback
                )
              )
            }
          }
        }
      }.collect(this@UninstallFeedbackNotifier.notificationCollector(this))
    }
  }

}
