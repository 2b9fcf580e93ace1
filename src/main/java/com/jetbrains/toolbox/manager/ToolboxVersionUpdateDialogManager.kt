package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the version update dialog that the presenter shows or hides, for the provider's readers.
 */
class ToolboxVersionUpdateDialogManager : ToolboxVersionUpdateDialogProvider, ToolboxVersionUpdateDialogPresenter {
  override val dialog = MutableStateFlow<ToolboxVersionUpdateDialog?>(null)

  override fun showDialog(dialog: ToolboxVersionUpdateDialog) {
    this.dialog.value = dialog
  }

  override fun hideDialog() {
    dialog.value = null
  }
}
