/*
 * Models an offer sent to a running IDE to restart it so that a pending update to one build can
 * finish. toApiNotification builds the payload from the target build, and handle processes the
 * IDE's reply. A declined reply is only logged. An accepted one records a usage counter and then
 * runs the remaining steps in the supplied coroutine scope: wait for the IDE process to exit,
 * update the channel, wait until the channel stops updating, and relaunch the tool.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class IntelliJUpdatePendingNotification(
  override val toolInstance: ToolInstance,
  private val channelId: ChannelId,
  private val build: ToolBuild,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val statisticsManager: StatisticsManager,
  private val processes: Processes,
  private val coroutineScope: CoroutineScope,
) : IntelliJNotification {
  override val apiPath: String
    get() = "restart-notification"

  /**
   * The build id and version name appear twice: at the top level and inside the update payload. No
   * change notes are sent.
   */
  override fun toApiNotification(): IntelliJApiNotification =
    IntelliJApiNotification(
      version = build.build.id,
      displayVersion = build.version.name,
      notification = NotificationPayload(
        update = Update(
          version = build.build.id,
          displayVersion = build.version.name,
          changeNotes = null,
        )
      ),
    )

  override fun handle(response: IntelliJNotificationApiResponse) {
    // Only the exact status "accepted" goes ahead. Any other value, including a different letter
    // case, ends handling after the log line.
    if (response.status != "accepted") {
      Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
      return
    }

    statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
      action = "restart"
      tool = toolInstance.tool.toolId
      from = toolInstance.tool.buildNumber
      to = build.build.id
    }

    // The launched coroutine lets handle return at once. Cancelling coroutineScope abandons the
    // update and relaunch partway through.
    coroutineScope.launch {
      Logger.info("Waiting for ${response.pid} to exit and finishing update for ${toolInstance.channel.installationDirectory}")
      // The wait is capped at 10 seconds and its result is not checked. The fixed 3-second delay
      // and the update therefore follow even if the IDE process is still running.
      processes.waitForPid(Pid(response.pid), 10.seconds, hardStop = false)
      delay(3.seconds)
      toolManager.update(channelId)

      // If the channel has no state entry after the update, the tool is not relaunched.
      val state = toolManager.channelState[channelId] ?: return@launch

      // collect() suspends until the first emitted state that is not Updating, because takeWhile
      // ends the flow there. If the state never leaves Updating, the relaunch never happens.
      state.takeWhile { it is ToolModificationState.Updating }.collect()
      processLauncher.launch(ToolParameters.of(toolInstance))
    }
  }
}
