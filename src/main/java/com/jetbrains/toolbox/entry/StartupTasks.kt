package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.intellij.IntelliJLocalizer
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// The bodies of the start-up tasks that createToolboxApplication schedules or launches.

/** Repeats with the scheduler: old downloads go, and the accounts' states are reported. */
internal fun cleanupDownloadsAndReportUserStatesTask(
  downloadManager: DownloadManager,
  statisticsManager: StatisticsManagerImpl,
  accountManager: AccountManager,
): suspend () -> Unit = {
  downloadManager.cleanupDownloadDirectory(false)
  statisticsManager.reportUserStates(accountManager)
}

/** Deletes the SSH output logs that are too old or too many. */
internal fun sshOutputCleanupTask(sshOutputDump: SshOutputDump): suspend () -> Unit = {
  sshOutputDump.cleanup()
}

/**
 * A refresh runs a channel's state machine, whose idle step uninstalls a tool that a newer
 * installation marked for deletion.
 */
internal fun refreshToolsMarkedForDeletionTask(toolManager: ToolManager, toolCleanupManager: ToolCleanupManager): suspend () -> Unit = {
  toolManager.model.value.forEach { (channelId, state) ->
    if (state is ChannelState.Idle && toolCleanupManager.toBeDeleted(state)) {
      toolManager.refresh(channelId)
    }
  }
}

/** Reports the tools' statuses whenever the tool model changes. */
internal fun toolStatusStatisticsTask(toolManager: ToolManager, statisticsManager: StatisticsManagerImpl): suspend CoroutineScope.() -> Unit = {
  StartupStatisticsCollector(toolManager, statisticsManager).collect()
}

/** Reports the region chosen in the IDE preferences. */
internal fun regionStatisticsTask(
  intellijPreferenceManager: IntellijPreferenceManager,
  statisticsManager: StatisticsManagerImpl,
): suspend CoroutineScope.() -> Unit = {
  StartupRegionStatistics(intellijPreferenceManager, statisticsManager)()
}

/** Records the build that started last. */
internal fun lastStartedVersionCheckTask(storageManager: StorageManager): suspend CoroutineScope.() -> Unit = {
  LastStartedVersionCheck(storageManager)()
}

/** Applies each settings change to the OS integration, the statistics and the program's own channel. */
internal fun selfSettingsObserverTask(
  selfSettingsManager: SettingsManagerImpl,
  osIntegrationManager: OSIntegrationManagerImpl,
  statisticsManager: StatisticsManagerImpl,
  toolManager: ToolManager,
): suspend CoroutineScope.() -> Unit = {
  SelfSettingsObserver(selfSettingsManager, osIntegrationManager, statisticsManager, toolManager)()
}

/** Scans the projects each time the user asks for a refresh. */
internal fun projectRefreshTask(
  applicationsRefresher: ApplicationsRefresher,
  projectRefreshTrigger: ProjectRefreshTrigger,
): suspend CoroutineScope.() -> Unit = {
  StartupRefreshLambda(applicationsRefresher, projectRefreshTrigger).start()
}

/** Clears old logs and memory dumps out of the logs folder. */
internal fun logsFolderCleanupTask(): suspend CoroutineScope.() -> Unit = {
  cleanupLogsFolder(logsDirectory.toFile())
}

/** Keeps the installed IDEs in the language chosen here. */
internal fun ideLocalizationTask(intellijLocalizer: IntelliJLocalizer, toolManager: ToolManager): suspend CoroutineScope.() -> Unit = {
  intellijLocalizer.reapplyLocalizationAutomatically(toolManager)
}

/** Reports each region the region flow settles on. */
internal class RegionStatisticsCollector(
  private val statisticsManager: StatisticsManagerImpl,
) : FlowCollector<UIRegion> {
  override suspend fun emit(value: UIRegion) {
    statisticsManager.reportRegion(value)
  }
}

/**
 * IDE daemon and enterprise auth launches serve another program: they open no UI of their own.
 */
internal fun CommandLine.isHeadless(): Boolean = ideDaemonPid != null || enterpriseAuthRequest != null
