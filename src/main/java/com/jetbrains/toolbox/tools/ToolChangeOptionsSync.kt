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

/** Creates, updates, or deletes [ToolUpdateEntity] based on tool change options. */
context(_: ChangeScope)
internal fun syncToolUpdate(toolInfo: ToolInfoEntity, entityChannelId: String, name: String, tool: ToolDescription) {
  // A pending update counts only for tools that support update and uninstall. Otherwise any stored
  // update entity is deleted.
  val update = tool.takeIf { it.supportsUpdateAndUninstall }?.changeOptions?.update

  if (update != null) {
    val buildInfo = ToolUpdateEntity.UpdateInfo(tool.changeOptions.isReadyToApply, update.version.name, update.build.id)
    val whatsNewInfo =
      if (tool.whatsNewAvailable) ToolUpdateEntity.WhatsNewInfo(tool.toolId, name, entityChannelId, null) else null
    val status =
      when (tool.changeOptions.status) {
        ChangeOptions.Status.Ok -> ToolUpdateEntity.UpdateStatus.OK
        ChangeOptions.Status.Postponed -> ToolUpdateEntity.UpdateStatus.Postponed
        ChangeOptions.Status.DirectoryIsNotWritable -> ToolUpdateEntity.UpdateStatus.Error.directoryNotWritable
        ChangeOptions.Status.DirectoryWritabilityUnverified -> ToolUpdateEntity.UpdateStatus.OK
      }
    // Null when no update failed, which clears a previously stored message on update.
    val errorMessage = tool.changeOptions.failedUpdate?.run { "Update to $buildNumber failed" }
    val existingUpdate = toolInfo.toolUpdate()

    // Updating in place keeps at most one update entity per tool.
    if (existingUpdate != null) {
      existingUpdate.update(buildInfo, whatsNewInfo, status, errorMessage)
    } else {
      ToolUpdateEntity.new(toolInfo, buildInfo, whatsNewInfo, status, errorMessage)
    }
  } else {
    toolInfo.toolUpdate()?.delete()
  }
}

context(_: ChangeScope)
internal fun syncDowngrade(toolInfo: ToolInfoEntity, tool: ToolDescription) {
  // Same gate as updates: unsupported tools lose any stored downgrade.
  val downgrade = tool.takeIf { it.supportsUpdateAndUninstall }?.changeOptions?.downgrade
  val existingDowngrade = toolInfo.toolDowngrade()

  if (downgrade != null) {
    if (existingDowngrade != null) {
      existingDowngrade.update(downgrade.version.name, downgrade.build.id)
    } else {
      ToolDowngradeEntity.new(toolInfo, downgrade.version.name, downgrade.build.id)
    }
  } else {
    existingDowngrade?.delete()
  }
}

context(_: ChangeScope)
internal fun syncSkippedUpdate(toolInfo: ToolInfoEntity, tool: ToolDescription) {
  // Unlike updates and downgrades, a skipped update is kept regardless of
  // supportsUpdateAndUninstall.
  val skippedUpdate = tool.changeOptions.skippedUpdate
  val existingSkipped = toolInfo.skippedToolUpdate()

  if (skippedUpdate != null) {
    if (existingSkipped != null) {
      existingSkipped.update(skippedUpdate.version.name, skippedUpdate.build.id)
    } else {
      SkippedToolUpdateEntity.new(toolInfo, skippedUpdate.version.name, skippedUpdate.build.id)
    }
  } else {
    existingSkipped?.delete()
  }
}
