/*
 * Mirrors a ToolDescription's state into database entities inside a ChangeScope: either an
 * installed tool with its launch parameter and child tool entities, or an in-flight install,
 * update or uninstall request with a progress entity. Each sync function first looks up the
 * existing entity and updates it in place, creating one only when none is found, so repeated syncs
 * reuse the same entities. The install, update and uninstall syncs each delete the other two
 * request kinds for the same ToolInfoEntity. buildProgress is shared by the install and update
 * paths. collectProgress runs outside a transaction, opens one change per emitted value and routes
 * it to syncProgressValue.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.tools.entities.ChildToolEntity
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.IntelliJToolLaunchParamsEntity
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.WindowsToolLaunchParamEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolUninstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.tools.model.ToolDescription
import fleet.kernel.change

/**
 * Creates or updates the `InstalledToolEntity` for [toolInfo] from the current state of [tool],
 * then syncs its Windows "Run As" and IntelliJ split mode launch parameter entities and its child tools.
 *
 * @param toolInfo The `ToolInfoEntity` corresponding to the installed tool.
 * @param isToolbox Whether the tool is the Toolbox App itself; it is then never launchable, uninstallable
 * or offered other versions.
 * @param tool The `ToolDescription` containing the installed state data.
 * @param toolSettings The tool settings providing the launch parameters.
 */
context(_: ChangeScope)
fun syncInstalledTool(
    toolInfo: ToolInfoEntity,
    isToolbox: Boolean,
    tool: ToolDescription,
    toolSettings: CompactToolSettings?
) {
    // Updates are offered only while the tool is idle, so a ready change option is hidden while
    // another operation is running.
    val isIdle = tool.state is ToolDescription.State.Idle
    val launchable = !isToolbox && tool.state.isLaunchable
    val isUpdateAvailable = isIdle && tool.changeOptions.isReadyToApply
    val isUninstallable = !isToolbox && tool.supportsUpdateAndUninstall
    val isLocalToolMocked = tool.counterpartStatus == ToolDescription.LocalCounterpartStatus.Missing
    val isSettingsDialogNeeded = tool.reSharper != null
    // A non-null branch name in the revision info turns other versions off even when the
    // description reports them as available.
    val isOtherVersionAvailable = tool.otherVersionsAreAvailable &&
            !isToolbox && tool.revisionInfo?.branchName == null

    // An existing InstalledToolEntity for toolInfo has its flags rewritten in place; only when
    // installedTool() returns null is a new entity created.
    val toolEntity =
        toolInfo.installedTool()
            ?.also {
                it.update(
                    isUpdateAvailable,
                    isUninstallable,
                    launchable,
                    isLocalToolMocked,
                    isSettingsDialogNeeded,
                    isOtherVersionAvailable
                )
            } ?: InstalledToolEntity.new(
            toolInfo,
            isUpdateAvailable,
            isUninstallable,
            launchable,
            isLocalToolMocked,
            isSettingsDialogNeeded,
            isOtherVersionAvailable
        )
    // The launch parameter syncs receive the computed launchable flag, so a non-launchable tool,
    // including Toolbox itself, loses its Run As and split-mode entities. Child tools are synced
    // last because they copy isLaunchable from the entity set just above.
    syncWindowsRunAs(toolEntity, launchable, tool)
    syncIntelliJSplitMode(toolEntity, launchable, toolSettings)
    syncChildTools(toolEntity, toolInfo, tool)
}

context(_: ChangeScope)
private fun syncChildTools(
    parent: InstalledToolEntity,
    parentInfo: ToolInfoEntity,
    toolDescription: ToolDescription
) {
    // A null childTools list becomes an empty map, and the loop below then deletes every existing
    // child. If two children share a title, associateBy keeps the last one, so only one child per
    // title survives.
    val desired = toolDescription.childTools.orEmpty().associateBy { info ->
        childInstallationId(parentInfo, info.title)
    }

    // This pass removes children whose installation id is no longer wanted. It deletes the child's
    // ToolInfoEntity rather than the ChildToolEntity mapping itself.
    for (child in ChildToolEntity.findAllByParent(parent)) {
        val childId = child.tool.toolInfo.toolInstallationId
        if (childId !in desired.keys) {
            delete(child.tool.toolInfo)
        }
    }

    for ((installationId, childTool) in desired) {
        // Only id-based images are stored. A missing icon, or an icon of any other image kind,
        // becomes null.
        val image = childTool.icon?.image as? Image.IdImage
        // The child's ToolInfoEntity is found by its derived id and copies toolId, version, build
        // number and vendor from the parent, so a child always shows the parent's release data.
        val childToolInfo =
            ToolInfoEntity.findByChannel(installationId)?.also {
                it.update(
                    parentInfo.toolId,
                    childTool.title,
                    parentInfo.version,
                    parentInfo.buildNumber,
                    image,
                    parentInfo.vendor
                )
            } ?: ToolInfoEntity.new(
                installationId,
                parentInfo.toolId,
                childTool.title,
                parentInfo.version,
                parentInfo.buildNumber,
                image,
                parentInfo.vendor
            )

        // Children are never updatable, uninstallable, mocked, wizard-backed or offered other
        // versions. Only their launchability varies, following the parent's.
        val childInstalled =
            childToolInfo.installedTool()?.also {
                it.update(
                    canBeUpdated = false,
                    isUninstallationAllowed = false,
                    isLaunchable = parent.isLaunchable,
                    localCounterpartMissing = false,
                    hasSetupWizard = false,
                    otherVersionsAreAvailable = false
                )
            } ?: InstalledToolEntity.new(
                toolInfo = childToolInfo,
                canBeUpdated = false,
                isUninstallationAllowed = false,
                isLaunchable = parent.isLaunchable,
                localCounterpartMissing = false,
                hasSetupWizard = false,
                otherVersionsAreAvailable = false
            )

        // The mapping links a child's installed entity to its parent and holds the launch command.
        // On later syncs only the executable and arguments are rewritten, not the parent link.
        val existingMapping = ChildToolEntity.findByTool(childInstalled)
        if (existingMapping == null) {
            ChildToolEntity.new(
                parent = parent,
                tool = childInstalled,
                executable = childTool.executable.toString(),
                arguments = childTool.arguments
            )
        } else {
            existingMapping.update(
                executable = childTool.executable.toString(),
                arguments = childTool.arguments
            )
        }
    }
}

private fun childInstallationId(
    parentInfo: ToolInfoEntity,
    title: String
): ToolInstallationId {
    // Example: a parent id value of "abc" and a title of "Run" give the id "abc#Run".
    return ToolInstallationId("${parentInfo.toolInstallationId.value}#$title")
}

/**
 * Updates, creates, or deletes the `WindowsToolLaunchParamEntity` based on the tool's "Run As" mode.
 *
 * The entity is kept only while the tool is launchable and has a "Run As" mode.
 */
context(_: ChangeScope)
fun syncWindowsRunAs(
    installedTool: InstalledToolEntity,
    canRun: Boolean,
    tool: ToolDescription
) {
    // The enum constant's name is what gets stored. A non-launchable tool or a missing mode yields
    // null, which takes the delete branch.
    val toolRight = if (canRun) tool.runAsMode?.name else null
    val existingParams = WindowsToolLaunchParamEntity.findByInstalledTool(installedTool)

    // There is no else branch: when there is no mode and no existing entity, nothing changes.
    when {
        toolRight != null -> {
            if (existingParams != null) {
                existingParams.setRunAsMenuMode(toolRight)
            } else {
                WindowsToolLaunchParamEntity.new(installedTool, toolRight)
            }
        }

        existingParams != null -> {
            delete(existingParams)
        }
    }
}


/**
 * Updates, creates, or deletes the `IntelliJToolLaunchParamsEntity` based on the "Run in Split Mode" setting provided.
 *
 * The entity is kept only while the tool is launchable and the setting is present.
 */
context(_: ChangeScope)
fun syncIntelliJSplitMode(
    installedTool: InstalledToolEntity,
    canRun: Boolean,
    toolSettings: CompactToolSettings?,
) {
    // A false setting is still non-null, so the entity is kept with false. Only a missing setting,
    // or a tool that cannot run, removes it.
    val runInSplitMode = if (canRun) toolSettings?.runInSplitMode else null
    val existingParams = IntelliJToolLaunchParamsEntity.findByInstalledTool(installedTool)

    when {
        runInSplitMode != null -> {
            if (existingParams != null) {
                existingParams.setRunInSplitMode(runInSplitMode)
            } else {
                IntelliJToolLaunchParamsEntity.new(installedTool, runInSplitMode)
            }
        }
        existingParams != null -> {
            delete(existingParams)
        }
    }
}

context(_: ChangeScope)
fun syncUpdatingTool(
    toolInfo: ToolInfoEntity,
    state: ToolDescription.State.Updating,
) {
    // The existing request's progress entity is passed on so that buildProgress updates it in
    // place instead of replacing it.
    val currentUpdateRequest = toolInfo.toolUpdateRequest()
    val progressFlow = buildProgress(state, currentUpdateRequest?.progress)

    if (currentUpdateRequest != null) {
        currentUpdateRequest.update(
            progressFlow,
            ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS,
            state.title.toString()
        )
    } else {
        ToolUpdateRequestEntity.new(
            toolInfo,
            progressFlow,
            ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS,
            state.title.toString()
        )
    }
    // Any pending install or uninstall request is cleared, which leaves update as the only active
    // request for this tool.
    toolInfo.toolInstallRequest()?.let { delete(it) }
    toolInfo.toolUninstallRequest()?.let { delete(it) }
}

context(_: ChangeScope)
/**
 * Installing reuses the Updating state type. A tool being installed has its InstalledToolEntity
 * removed, so it no longer appears as installed while the install runs.
 */
fun syncInstallingTool(
    toolInfo: ToolInfoEntity,
    state: ToolDescription.State.Updating,
) {
    val currentInstallRequest = toolInfo.toolInstallRequest()
    val progressFlow = buildProgress(state, currentInstallRequest?.progress)
    if (currentInstallRequest != null) {
        currentInstallRequest.setProgress(progressFlow)
    } else {
        ToolInstallRequestEntity.new(toolInfo, progressFlow)
    }
    toolInfo.installedTool()?.let { delete(it) }
    toolInfo.toolUpdateRequest()?.let { delete(it) }
    toolInfo.toolUninstallRequest()?.let { delete(it) }
}

context(_: ChangeScope)
fun syncUninstallingTool(
    toolInfo: ToolInfoEntity,
    state: ToolDescription.State.Uninstalling,
) {
    val currentUninstallRequest = toolInfo.toolUninstallRequest()
    // This path does not use buildProgress. Only the message and cancel flag are refreshed, and
    // the existing progress value is left as it was.
    val progressFlow = currentUninstallRequest?.progress
    if (progressFlow != null) {
        progressFlow.update(
            progressMessage = state.title,
            isCancelEnabled = state.isCancelable
        )
        currentUninstallRequest.updateStatus(ToolUninstallRequestEntity.Status.IN_PROGRESS)
    } else {
        // A new request is created through request(), and its progress is then filled in the same
        // way as in the branch above.
        ToolUninstallRequestEntity.request(toolInfo).also { newRequest ->
            newRequest.progress.update(
                progressMessage = state.title,
                isCancelEnabled = state.isCancelable
            )

            newRequest.updateStatus(ToolUninstallRequestEntity.Status.IN_PROGRESS)
        }
    }

    toolInfo.toolInstallRequest()?.let { delete(it) }
    toolInfo.toolUpdateRequest()?.let { delete(it) }
}

context(_: ChangeScope)
fun buildProgress(
    state: ToolDescription.State.Updating,
    existing: ToolProgressEntity?
): ToolProgressEntity {
    // A missing progress state or a missing value defaults to 0. Only the NORMAL type gives a
    // definite value; for example, NORMAL with 0.4 gives Definite(0.4), while any other type, or
    // none, gives Indefinite and drops the number.
    val progressState = state.progressState
    val progressValueValue = progressState?.value?.value ?: 0f
    val progressValue =
        if (progressState?.state?.value?.type == Progress.ProgressType.NORMAL) {
            ProgressValue.Definite(progressValueValue.toFloat())
        } else {
            ProgressValue.Indefinite
        }
    // Returning the same updated entity keeps the identity that the request already refers to.
    return if (existing != null) {
        existing.update(
            progressMessage = state.title,
            isCancelEnabled = state.isCancelable,
            progressValue = progressValue,
        )
        existing
    } else {
        ToolProgressEntity.new(
            progressMessage = state.title,
            isCancelEnabled = state.isCancelable,
            progressValue = progressValue,
        )
    }
}

/**
 * Suspends for as long as the flow keeps emitting. Each value runs in its own change block and
 * looks the tool up again by channel id, so values that arrive after the tool entity is gone are
 * skipped.
 */
suspend fun collectProgress(progressState: Progress, entityChannelId: ToolInstallationId) {
    progressState.value.collect { progressValue ->
        change {
            val toolInfo = ToolInfoEntity.findByChannel(entityChannelId)
            if (toolInfo != null) {
                syncProgressValue(toolInfo, progressValue)
            }
        }
    }
}

/**
 * Updates the progress value of an existing ToolProgressEntity if its value is definite.
 */
context(_: ChangeScope)
fun syncProgressValue(
    toolInfo: ToolInfoEntity,
    progressValue: Float
) {
    // An update request's progress takes precedence over an install request's progress, and
    // uninstall progress is never touched here. A value emitted while the progress is indefinite
    // is dropped, not stored.
    val progress = toolInfo.toolUpdateRequest()?.progress
        ?: toolInfo.toolInstallRequest()?.progress

    progress?.let { p ->
        if (p.value is ProgressValue.Definite) {
            p.updateValue(ProgressValue.Definite(progressValue))
        }
    }
}
