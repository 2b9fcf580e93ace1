/*
 * Fills an update usage-statistics event with the captured id, tool, stage, builds, update-all and
 * auto-update flags, result and patch.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUpdate

internal class ApplicationManagerImplLogUpdateTool1(
	val id: Int,
	val tool: String,
	val stage: String,
	val fromBuild: String,
	val toBuild: String?,
	val isUpdateAll: Boolean,
	val isAutoUpdate: Boolean,
	val result: String?,
	val patch: String?
) : (ToolActionUpdate) -> Unit {
  override fun invoke(it: ToolActionUpdate) {
    it.id = id
    it.product = tool
    it.stage = stage
    it.from = fromBuild
    // The target build, result and patch may all be null.
    it.to = toBuild
    it.isUpdateAll = isUpdateAll
    it.isAutoUpdate = isAutoUpdate
    it.result = result
    // The patch text lands in the event's patchDetails field.
    it.patchDetails = patch
  }
}
