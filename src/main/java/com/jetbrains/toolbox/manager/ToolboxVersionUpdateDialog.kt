package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant

/**
 * The dialog that asks the user to update the app because its version is no longer accepted:
 * [UnsupportedVersion] blocks work at once, [RestrictedVersion] may be postponed until [RestrictedVersion.deadline].
 */
sealed interface ToolboxVersionUpdateDialog {
  data object UnsupportedVersion : ToolboxVersionUpdateDialog

  data class RestrictedVersion(val deadline: Instant, val message: String?) : ToolboxVersionUpdateDialog
}

/**
 * The version update dialog to show now, or null when none is due.
 */
interface ToolboxVersionUpdateDialogProvider {
  val dialog: StateFlow<ToolboxVersionUpdateDialog?>
}

/**
 * Shows and hides the version update dialog.
 */
interface ToolboxVersionUpdateDialogPresenter {
  fun showDialog(dialog: ToolboxVersionUpdateDialog)

  fun hideDialog()
}
