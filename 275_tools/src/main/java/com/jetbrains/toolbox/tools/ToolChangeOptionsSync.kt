/*
 * Mirrors a tool description's change options into database entities attached to a ToolInfoEntity,
 * and must be called inside a ChangeScope. Each of the three functions follows the same pattern:
 * if the option is present, it updates the existing entity or creates a new one, and if the option
 * is absent, it deletes the entity. Because of this, calling a function again with the same
 * description leaves the database unchanged.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolDowngradeEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.skippedToolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolDowngrade
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ToolDescription

context(changeScope: ChangeScope)
fun syncToolUpdate(
    toolInfo: ToolInfoEntity,
    entityChannelId: String,
    name: String,
    tool: ToolDescription,
) {
    // An update is only offered when the tool supports update and uninstall. Otherwise this is
    // null, and the else branch removes any stored update entity.
    val updateOption = tool.takeIf { it.supportsUpdateAndUninstall }?.changeOptions?.update

    if (updateOption != null) {
        val updateInfo = ToolUpdateEntity.UpdateInfo(
            readyToApply = tool.changeOptions.isReadyToApply,
            version = updateOption.versionName,
            build = updateOption.buildNumber,
        )
        // The whatsNew text itself is not copied. Its presence only decides whether a WhatsNewInfo
        // record with null text is stored.
        val whatsNewInfo = if (updateOption.whatsNew != null) {
            ToolUpdateEntity.WhatsNewInfo(
                toolId = tool.toolId,
                toolName = name,
                channelId = entityChannelId,
                text = null,
            )
        } else {
            null
        }

        // Only DirectoryIsNotWritable maps to an error status. An unverified directory is treated
        // the same as Ok.
        val status = when (tool.changeOptions.status) {
            ChangeOptions.Status.Ok -> ToolUpdateEntity.UpdateStatus.OK
            ChangeOptions.Status.Postponed -> ToolUpdateEntity.UpdateStatus.Postponed
            ChangeOptions.Status.DirectoryIsNotWritable -> ToolUpdateEntity.UpdateStatus.Error.directoryNotWritable
            ChangeOptions.Status.DirectoryWritabilityUnverified -> ToolUpdateEntity.UpdateStatus.OK
        }
        // For a failed update with build number 241.5 this gives "Update to 241.5 failed". With no
        // failed update the tooltip is null.
        val tooltip = tool.changeOptions.failedUpdate?.let { "Update to ${it.buildNumber} failed" }

        val existingToolUpdate = toolInfo.toolUpdate
        // Reusing the existing entity means repeated syncs update a single update record per
        // ToolInfoEntity rather than adding new ones.
        if (existingToolUpdate != null) {
            existingToolUpdate.update(changeScope, updateInfo, whatsNewInfo, status, tooltip)
        } else {
            ToolUpdateEntity.new(changeScope, toolInfo, updateInfo, whatsNewInfo, status, tooltip)
        }
    } else {
        toolInfo.toolUpdate?.let { delete(it) }
    }
}

context(changeScope: ChangeScope)
fun syncDowngrade(
    toolInfo: ToolInfoEntity,
    tool: ToolDescription,
) {
    // Uses the same supportsUpdateAndUninstall gate as syncToolUpdate, so unsupported tools lose
    // any stored downgrade.
    val downgradeOption = tool.takeIf { it.supportsUpdateAndUninstall }?.changeOptions?.downgrade
    val existingDowngrade = toolInfo.toolDowngrade
    if (downgradeOption != null) {
        if (existingDowngrade != null) {
            existingDowngrade.update(changeScope, downgradeOption.versionName, downgradeOption.buildNumber)
        } else {
            ToolDowngradeEntity.new(changeScope, toolInfo, downgradeOption.versionName, downgradeOption.buildNumber)
        }
    } else {
        existingDowngrade?.let { delete(it) }
    }
}

context(changeScope: ChangeScope)
fun syncSkippedUpdate(
    toolInfo: ToolInfoEntity,
    tool: ToolDescription,
) {
    // Unlike update and downgrade, a skipped update is not gated on supportsUpdateAndUninstall, so
    // it is stored even for tools without that support.
    val skippedUpdateOption = tool.changeOptions.skippedUpdate
    val existingSkippedUpdate = toolInfo.skippedToolUpdate

    if (skippedUpdateOption != null) {
        if (existingSkippedUpdate != null) {
            existingSkippedUpdate.update(changeScope, skippedUpdateOption.versionName, skippedUpdateOption.buildNumber)
        } else {
            SkippedToolUpdateEntity.new(changeScope, toolInfo, skippedUpdateOption.versionName, skippedUpdateOption.buildNumber)
        }
    } else {
        existingSkippedUpdate?.let { delete(it) }
    }
}
