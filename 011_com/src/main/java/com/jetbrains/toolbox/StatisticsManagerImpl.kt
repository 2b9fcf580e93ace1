/*
 * Turns launcher, settings, disk-usage and tool-channel activity into feature-usage events and
 * state reports for a JetBrainsAnalytics instance, which owns the logger and event log file. The
 * constructor starts long-running collectors on the given coroutine scope. It also registers a
 * flush-and-send at exit and schedules a daily report of storage and project counts. Callers push
 * account, service, region, tool-status and settings-change snapshots through the report and
 * on-change methods. Tool install, update, downgrade and uninstall actions are logged only after
 * startCollectingToolActions supplies a ToolManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.SpaceRepository
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

class StatisticsManagerImpl(
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val diskUsageManager: DiskUsageManager,
  private val projectManager: ProjectManager,
  private val toolLauncher: ToolLauncher,
  private val jetBrainsAnalytics: JetBrainsAnalytics,
  exitTrigger: ExitTrigger,
  private val coroutineScope: CoroutineScope
) : StatisticsManager {
  override val logger: FeatureUsageLogger

  init {
    // Registered first so that events buffered at exit are still flushed and sent.
    exitTrigger.beforeExit(::forcedDumpJBAnalytics)
    coroutineScope.launch {
      toolLauncher.toolLaunch.collect {
        logger.logVararg(Fus.Counters.ToolAction.launch) {
          product = it.tool.toolId
          build = it.tool.buildNumber
          runAsAdmin = it.processParameters.asAdmin == RunAsMode.RunAsAdministrator
          // Split mode is detected only by an argument that contains the text "splitMode".
          runInSplitMode = it.processParameters.arguments.contains("splitMode")
        }
      }
    }

    coroutineScope.launch {
      // Every emitted settings value is passed as both the new and the old state, so this records
      // the current settings rather than a change.
      settingsManager.settings.collect { settings ->
        jetBrainsAnalytics.addSettingsStates(settings, settings)
      }
    }

    // onChange hands over each new status, and every change's own events are logged.
    coroutineScope.launch { diskUsageManager.status.onChange { _, status -> status.logEvents() } }

    // Periodic state report: first after a short delay, then once a day
    coroutineScope.launch {
      // The first report comes 10 seconds after startup, then one follows every day for as long as
      // the scope stays active.
      delay(10.seconds)
      while(true) {
        submitStorageStates()
        submitProjectStates()
        delay(1.days)
      }
    }
    logger = jetBrainsAnalytics.logger
  }

  private fun submitStorageStates() {
    // Keys are leftover directories. The distinct count of their tool ids is logged next to the
    // raw key count, so two leftover folders of one tool give 1 and 2.
    val leftoverIDEDirectories = diskUsageManager.state.value.leftoverIDEDirectories
    logger.log(
      Fus.States.Storage.leftoverIDEDirectories,
      leftoverIDEDirectories.totalFileSize,
      leftoverIDEDirectories.keys.map { it.toolId }.toSet().size,
      leftoverIDEDirectories.keys.size,
    )
  }

  private fun submitProjectStates() {
    val projectList = projectManager.state.value

    val projectSettings = settingsManager.settings.value.projects

    logger.logVararg(Fus.States.Common.localProjectCount) {
      // Only file-system projects and Fleet workspaces count as local.
      all = projectList.projects.count { it is FileSystemProject || it is FleetWorkspace }
      // Counts linked-project groups in which at least one link with a VCS root points to a
      // SpaceRepository, so a group with several such links counts once.
      space = projectList.linkedProjects.count { (_, value) ->
        value.any {
          it is LinkedProject.HasVcsRoot && projectList[it.projectId] is SpaceRepository
        }
      }
      favorites = projectSettings.count { it.value.favorite }
      // A project counts as hidden when its hidden collection is non-empty.
      hidden = projectSettings.count { it.value.hidden.isNotEmpty() }
      withCustomIcon = projectList.projects.count { it.iconSet != IconSet.EMPTY }
    }
    logger.logVararg(Fus.States.Common.remoteProjectCount) {
      all = projectList.projects.count { it is VcsRepository }
      space = projectList.projects.count { it is SpaceRepository }
    }
  }

  override suspend fun forcedDumpJBAnalytics() {
    // The event log is flushed before sending, so events still buffered in memory are included.
    jetBrainsAnalytics.flushEventLogFile()
    jetBrainsAnalytics.forceSend()
  }

  override suspend fun openEventLog() {
    // Flushing first makes the opened file show events logged up to now.
    jetBrainsAnalytics.flushEventLogFile()
    osIntegrationManager.openPath(jetBrainsAnalytics.logFile)
  }

  fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>) {
    jetBrainsAnalytics.addToolStatuses(tools)
  }

  override fun reportServiceState(serviceManager: ServiceManager) {
    jetBrainsAnalytics.addServiceState(serviceManager)
  }

  fun reportUserStates(accountManager: AccountManager) {
    jetBrainsAnalytics.addUserStates(accountManager)
  }

  fun reportRegion(region: UIRegion) {
    jetBrainsAnalytics.addRegionState(region)
  }

  fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
    jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
  }

  /**
   * Each call launches its own collector, so calling this twice with the same manager logs each
   * transition twice.
   */
  fun startCollectingToolActions(toolManager: ToolManager) {
    coroutineScope.launch {
      toolManager.getTransitionFlow().collect(::logToolActionOnTransition)
    }
  }


  private fun logToolActionOnTransition(transition: TransitionEvent<ChannelState, ChannelEvent>) {
    // Request events log the "started" stage against the target state, because that state already
    // holds the new build. Completion, cancel and failure events log the previous state with their
    // result. All other events log nothing.
    when (transition.event) {
      is ChannelEvent.Request.Install -> logToolActionOnChannelState(transition.to)
      is ChannelEvent.Request.Update -> logToolActionOnChannelState(transition.to)
      is ChannelEvent.Request.Downgrade -> logToolActionOnChannelState(transition.to)
      is ChannelEvent.Request.Uninstall -> logToolActionOnChannelState(transition.to)
      is ChannelEvent.Copied -> logToolActionOnChannelState(transition.from, "succeeded")
      is ChannelEvent.Uninstalled -> logToolActionOnChannelState(transition.from, "succeeded")
      is ChannelEvent.Request.Cancel -> logToolActionOnChannelState(transition.from, "cancelled")
      is ChannelEvent.Failed -> logToolActionOnChannelState(transition.from, "failed")
      else -> return
    }
  }

  private fun logToolActionOnChannelState(channelState: ChannelState, result: String? = null) {
    // A null result means the action is starting, and any result string marks it as finished.
    val stage = if (result == null) "started" else "finished"
    // Only measurable states carry a progress id, and other states log a null id.
    val id = (channelState as? ChannelState.Measurable)?.progress?.id
    when (val tool = channelState.tool) {
      is InstallingTool -> logger.logVararg(Fus.Counters.ToolAction.install) {
        product = tool.toolId
        this.result = result
        this.stage = stage
        this.id = id
        build = tool.buildNumber
      }

      is InstalledTool -> when (channelState) {
        is ChannelState.Uninstalling -> logger.logVararg(Fus.Counters.ToolAction.uninstall) {
          product = tool.toolId
          this.result = result
          this.stage = stage
          build = tool.buildNumber
        }

        is ChannelState.HasTargetBuild -> {
          // Without a known target build nothing is logged.
          val targetBuild = channelState.build?.build?.id ?: return
          // A target higher than the installed build counts as an update. Equal or lower builds
          // take the downgrade branch, so installed 100 with target 120 logs update, and target 90
          // logs downgrade.
          if (targetBuild > tool.buildNumber) {
            logger.logVararg(Fus.Counters.ToolAction.update) {
              product = tool.toolId
              this.result = result
              this.stage = stage
              this.id = id
              from = tool.buildNumber
              to = targetBuild
            }
          } else {
            logger.logVararg(Fus.Counters.ToolAction.downgrade) {
              product = tool.toolId
              this.result = result
              this.stage = stage
              this.id = id
              from = tool.buildNumber
              to = targetBuild
            }
          }
        }

        else -> return
      }
    }
  }

}
