/*
 * Fills a rollback usage-statistics event with the captured tool, result and source and target
 * builds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class ApplicationManagerImplLogRollbackTool1(
	val tool: String,
	val result: String?,
	val fromBuild: String,
	val toBuild: String
) : (ToolActionFromTo) -> Unit {
  override fun invoke(it: ToolActionFromTo) {
    // No id or stage is set on rollback events.
    it.product = tool
    it.result = result
    it.from = fromBuild
    it.to = toBuild
  }
}
