/*
 * Fills an install usage-statistics event with the captured id, tool, stage, build and result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionInstall

internal class ApplicationManagerImplLogInstallTool1(
  val id: Int,
  val tool: String,
  val stage: String,
  val build: String?,
  val result: String?
) : (ToolActionInstall) -> Unit {
  override fun invoke(it: ToolActionInstall) {
    it.id = id
    it.product = tool
    it.stage = stage
    // Build and result are nullable and copied as they are.
    it.build = build
    it.result = result
  }
}
