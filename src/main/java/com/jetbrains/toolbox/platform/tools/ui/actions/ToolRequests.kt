package com.jetbrains.toolbox.platform.tools.ui.actions

import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.PerformScope
import com.jetbrains.toolbox.platform.actions.Requirement
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolDowngradeEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.skippedToolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The tool menu's requests. Each one is written to the entity store as the request entity the tool request handler
// carries out, so a remote tool's request reaches the environment that holds it.

/** Opens the tool's settings screen in the main window; a remote tool's screen names its environment. */
fun PerformScope.openSettings(mainWindowManager: MainWindowManager, coroutineScope: CoroutineScope, tool: Requirement<InstalledToolEntity>) {
  val remoteToolInfo = RemoteToolInfoEntity.findByInstalledTool(tool.value)
  val devEnvironmentId = remoteToolInfo?.let { DevEnvironmentId(DevEnvironmentProviderId(it.providerId), it.environmentId) }
  val toolInfo = tool.value.toolInfo
  // The entity holds image ids, not image bytes, so the screen gets no icon (as a deep link's screen does).
  val data = InstalledToolData(ChannelId(toolInfo.toolInstallationId.value), toolInfo.toolId, toolInfo.buildNumber, toolInfo.name, toolInfo.version, null)
  coroutineScope.launch { mainWindowManager.showMainWindow(Screen.InstalledToolMeta(devEnvironmentId, data)) }
}

suspend fun openLogs(tool: InstalledToolEntity) {
  change { ToolShowLogsRequestEntity.request(tool.toolInfo) }
}

suspend fun InstalledToolEntity.updateTool() {
  change { ToolUpdateRequestEntity.requestUpdate(toolInfo) }
}

/** A new skip entity is what the request handler acts on, so one left from an earlier skip is replaced. */
suspend fun InstalledToolEntity.skipToolUpdate(update: ToolUpdateEntity) {
  change {
    toolInfo.skippedToolUpdate()?.delete()
    SkippedToolUpdateEntity.new(toolInfo, update.updateInfo.versionName, update.updateInfo.buildNumber)
  }
}

/** An update request that names the skipped version as its target. */
suspend fun InstalledToolEntity.installSkippedTool(skippedUpdate: SkippedToolUpdateEntity) {
  change {
    ToolUpdateRequestEntity.new(toolInfo, ToolProgressEntity.new(trl("Updating…")), ToolUpdateRequestEntity.UpdateStatus.PENDING, skippedUpdate.versionName)
  }
}

/** An update request that names the older version as its target. */
suspend fun InstalledToolEntity.downgradeTool(downgrade: ToolDowngradeEntity) {
  change {
    ToolUpdateRequestEntity.new(toolInfo, ToolProgressEntity.new(trl("Updating…")), ToolUpdateRequestEntity.UpdateStatus.PENDING, downgrade.versionName)
  }
}

suspend fun InstalledToolEntity.quitTool() {
  change { ToolShutdownRequestEntity.request(toolInfo, forced = false) }
}

suspend fun InstalledToolEntity.forceQuitTool() {
  change { ToolShutdownRequestEntity.request(toolInfo, forced = true) }
}

suspend fun InstalledToolEntity.uninstallTool() {
  change { ToolUninstallRequestEntity.request(toolInfo) }
}
