/*
 * Fills a reinstall usage-statistics event with the captured id, tool, stage, old and new builds,
 * update-all flag and result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionReinstall

internal class ApplicationManagerImplLogUpdateLocalTool1(
	val id: Int,
	val tool: String,
	val stage: String,
	val oldBuild: String,
	val newBuild: String?,
	val isUpdateAll: Boolean,
	val result: String?
) : (ToolActionReinstall) -> Unit {
  override fun invoke(it: ToolActionReinstall) {
    it.id = id
    it.product = tool
    it.stage = stage
    it.old = oldBuild
    // A null new build is stored as null.
    it.new = newBuild
    it.isUpdateAll = isUpdateAll
    it.result = result
  }
}
