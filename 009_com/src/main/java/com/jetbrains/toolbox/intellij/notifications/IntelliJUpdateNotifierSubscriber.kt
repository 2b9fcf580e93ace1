/*
 * Turns channel state changes into IDE notifications and sends each one from its own coroutine. An
 * idle or refreshing channel that has an update becomes an update-available notice. A pending
 * update becomes an update-pending notice that also gets the process launcher, `Processes` and a
 * coroutine scope. All other states produce nothing.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

internal class IntelliJUpdateNotifierSubscriber(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
    private val launchScope: CoroutineScope,
    private val intelliJNotifier: IntelliJNotifier
) {
  suspend operator fun invoke(changes: Map<ChannelId, ChannelState>) {
    changes.asSequence().forEach { (channelId, channelState) ->
      val notification: IntelliJNotification? = when {
        // A notification is built only when `changeOptions.update` is non-null, and the tool is
        // cast to `InstalledTool`.
        channelState is ChannelState.Idle || channelState is ChannelState.Refreshing ->
          channelState.changeOptions.update?.let { update ->
            IntelliJUpdateAvailableNotification(
                ToolInstance(channelState.channel, channelState.tool as InstalledTool),
                channelId,
                updatedBuild = update.build,
                toolManager,
                statisticsManager
            )
          }
        channelState is ChannelState.UpdatePending ->
          IntelliJUpdatePendingNotification(
              ToolInstance(channelState.channel, channelState.tool),
              channelId,
              channelState.build,
              toolManager,
              processLauncher,
              statisticsManager,
              Processes,
              coroutineScope
          )
        else -> null
      }

      if (notification != null) {
        // Passing the caller's context makes the caller's Job the parent, so each send is
        // cancelled with the caller. `invoke` does not wait for the send to finish.
        launchScope.launch(currentCoroutineContext()) {
          notificationAction {
            // `coroutineContext` here is the launched coroutine's own context.
            intelliJNotifier.notify(
              notification,
              coroutineContext
            )
          }
        }
      }
    }
  }
}
