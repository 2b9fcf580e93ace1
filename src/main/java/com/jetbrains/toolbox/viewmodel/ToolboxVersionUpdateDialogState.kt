package com.jetbrains.toolbox.viewmodel

/**
 * What the version update dialog shows: its texts and which actions it offers.
 */
data class ToolboxVersionUpdateDialogState(
  val header: String,
  val text: String,
  val postponeText: String?,
  val hasUpdateAction: Boolean,
  val updateActionExclusive: Boolean,
  val hasPostponeAction: Boolean,
) {
  companion object {
    /**
     * The id the "outdated" notification of this dialog is shown under.
     */
    const val glossaryId = "toolboxVersionUpdate"
  }
}
