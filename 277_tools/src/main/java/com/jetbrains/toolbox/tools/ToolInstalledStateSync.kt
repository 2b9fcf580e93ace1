/*
 * Writes a tool's current state into database entities inside a ChangeScope, following one pattern
 * throughout: look up the existing entity, update it in place, or create it when absent. Installed
 * tools get an InstalledToolEntity plus optional Windows run-as and IntelliJ split-mode parameter
 * entities. An installing tool deletes its installed marker and update request, and an updating
 * tool deletes its install request. Both request kinds share buildProgress, and collectProgress
 * later streams raw values into the same progress entity, trying the update request before the
 * install request.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.IntelliJToolLaunchParamsEntity
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.WindowsToolLaunchParamEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import fleet.kernel.change

/**
 * Materializes an installed tool's state: creates or updates the [InstalledToolEntity]
 * for this tool, then syncs its Windows run-as mode and IntelliJ split-mode launch parameters.
 */
internal fun syncInstalledTool(scope: ChangeScope, toolInfo: ToolInfoEntity, isToolbox: Boolean, tool: ToolDescription, toolSettings: CompactToolSettings?) {
  // Update is offered only when the tool is Idle and its pending change options are ready;
  // uninstall and run are never offered for Toolbox itself.
  val isUpdateAllowed = tool.state is ToolDescription.State.Idle && tool.changeOptions.isReadyToApply
  val isUninstallAllowed = !isToolbox && tool.supportsUpdateAndUninstall
  val isRunAllowed = !isToolbox && tool.state.isLaunchable

  // Reusing the existing entity keeps its identity, so launch-parameter entities found by
  // installed tool below still attach to it.
  val installedTool = installedTool(toolInfo)?.apply {
    update(
      scope, isUpdateAllowed, isUninstallAllowed, isRunAllowed
    )
  } ?: InstalledToolEntity.new(
    scope, toolInfo, isUpdateAllowed, isUninstallAllowed, isRunAllowed
  )

  // Windows run-as modes
  syncWindowsRunAs(scope, installedTool, isRunAllowed, tool)
  // IntelliJ split-mode launch settings
  syncIntelliJSplitMode(scope, installedTool, isRunAllowed, toolSettings)
}

internal fun syncWindowsRunAs(scope: ChangeScope, installedTool: InstalledToolEntity, isRunAllowed: Boolean, tool: ToolDescription) {
  // A null mode, either because run is not allowed or because the tool has no runAsMode, leads to
  // the parameter entity being deleted below.
  val runAsMenuMode: String? = if (isRunAllowed) {
    tool.runAsMode?.name
  } else null

  val windowsToolLaunchParams = WindowsToolLaunchParamEntity.findByInstalledTool(installedTool)

  // With a mode set, existing params are updated or new ones are created; with no mode, any
  // existing params are removed, so a stale setting never outlives a disallowed run.
  if (runAsMenuMode != null) {
    windowsToolLaunchParams?.setRunAsMenuMode(scope, runAsMenuMode)
      ?: with(scope) { WindowsToolLaunchParamEntity.new(installedTool, runAsMenuMode) }
  } else {
    windowsToolLaunchParams?.let { scope.delete(it) }
  }
}

internal fun syncIntelliJSplitMode(scope: ChangeScope, installedTool: InstalledToolEntity, isRunAllowed: Boolean, toolSettings: CompactToolSettings?) {
  // Same three-way rule as the Windows run-as sync: missing settings or a missing runInSplitMode
  // clears the params.
  val runInSplitMode: Boolean? = if (isRunAllowed) toolSettings?.runInSplitMode else null
  val params = IntelliJToolLaunchParamsEntity.findByInstalledTool(installedTool)
  if (runInSplitMode != null) {
    params?.setRunInSplitMode(scope, runInSplitMode)
      ?: IntelliJToolLaunchParamsEntity.new(scope, installedTool, runInSplitMode)
  } else {
    params?.let { scope.delete(it) }
  }
}

/**
 * Materializes an updating tool's state: applies changes (if any) and creates (if not exists)
 * the corresponding update request.
 */
internal fun syncUpdatingTool(scope: ChangeScope, toolInfo: ToolInfoEntity, state: ToolDescription.State.Updating) {
  val updateRequest = toolUpdateRequest(toolInfo)
  // The progress entity of an existing request is passed in so it is updated in place rather than
  // replaced.
  val progress = buildProgress(scope, state, updateRequest?.progress)

  // The status is always IN_PROGRESS here; the title is stored as its string form.
  updateRequest?.update(scope, progress, ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS, state.title.toString())
    ?: ToolUpdateRequestEntity.new(scope, toolInfo, progress, ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS, state.title.toString())

  // cleanup install request if any
  toolInstallRequest(toolInfo)?.let { scope.delete(it) }
}

/**
 * Materializes an installing tool's state: applies changes (if any) and creates (if not exists)
 * the corresponding install request.
 *
 * Also removes the installed-tool marker and any update request.
 */
internal fun syncInstallingTool(scope: ChangeScope, toolInfo: ToolInfoEntity, state: ToolDescription.State.Updating) {
  val installRequest = toolInstallRequest(toolInfo)
  val progress = buildProgress(scope, state, installRequest?.progress)

  // Only progress is refreshed on an existing install request; creation happens just once per
  // tool.
  installRequest?.setProgress(scope, progress)
    ?: ToolInstallRequestEntity.new(scope, toolInfo, progress)

  // cleanup installed tool marker
  installedTool(toolInfo)?.let { scope.delete(it) }
  // cleanup update request if any
  toolUpdateRequest(toolInfo)?.let { scope.delete(it) }
}

internal fun buildProgress(scope: ChangeScope, state: ToolDescription.State.Updating, progress: ToolProgressEntity?): ToolProgressEntity {
  // A missing progressState yields 0 and a null type, which then maps to Indefinite.
  val progressValue = state.progressState?.value?.value?.toFloat() ?: 0F
  val progressValueType = state.progressState?.state?.value?.type

  // Only NORMAL gives a Definite value, e.g. NORMAL with 0.4 gives Definite(0.4); any other type
  // or a null type gives Indefinite, and the number is dropped.
  val progressValueEntity = when (progressValueType) {
    Progress.ProgressType.NORMAL -> ProgressValue.Definite(progressValue)
    else -> ProgressValue.Indefinite
  }

  return progress?.apply {
    update(scope, state.title, isCancelable = state.isCancelable, value = progressValueEntity)
  } ?: ToolProgressEntity.new(scope, state.title, isCancelable = state.isCancelable, value = progressValueEntity)
}

internal suspend fun collectProgress(progressState: Progress, entityChannelId: ChannelId) {
  // Suspends for as long as the flow emits, running one separate change transaction per value.
  progressState.value.collect { progressValue ->
    change {
      // The tool may have been removed since collection began; that value is then skipped.
      val toolInfo = ToolInfoEntity.findByChannel(entityChannelId) ?: return@change
      syncProgressValue(this, toolInfo, progressValue)
    }
  }
}

internal fun syncProgressValue(scope: ChangeScope, toolInfo: ToolInfoEntity, progressValue: Float) {
  // Update-request progress takes precedence; with neither request present the value is ignored.
  val progress = (toolUpdateRequest(toolInfo)?.progress ?: toolInstallRequest(toolInfo)?.progress) ?: return
  // Indefinite progress is left as is, so raw values never turn it Definite.
  if (progress.value is ProgressValue.Definite) {
    progress.updateValue(scope, ProgressValue.Definite(progressValue))
  }
}
