/*
 * Fills a downgrade usage-statistics event with the captured id, tool, stage, source and target
 * builds, and result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionWithProgressFromTo

internal class ApplicationManagerImplLogDowngradeTool1(
	val id: Int,
	val tool: String,
	val stage: String,
	val fromBuild: String,
	val toBuild: String,
	val result: String?
) : (ToolActionWithProgressFromTo) -> Unit {
  override fun invoke(it: ToolActionWithProgressFromTo) {
    it.id = id
    it.product = tool
    it.stage = stage
    it.from = fromBuild
    it.to = toBuild
    // A null result is copied through unchanged.
    it.result = result
  }
}
