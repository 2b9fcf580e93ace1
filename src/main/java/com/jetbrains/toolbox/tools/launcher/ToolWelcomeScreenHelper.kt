package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.InstalledTool

interface ToolWelcomeScreenHelper {
  /**
   * Whether the helper is applicable to the provided tool.
   */
  fun isApplicable(tool: InstalledTool): Boolean

  /**
   * Handle request to show a tool's welcome screen dialog.
   */
  suspend fun showWelcomeScreenDialog(productCode: String, dialog: WelcomeScreenDialog)

  /**
   * Represents the dialog to open on a tool's welcome screen when it is launched.
   */
  enum class WelcomeScreenDialog {
    NewProject,
    OpenProject,
    VcsCheckout,
    Settings,
    Plugins
  }

  companion object {
    /**
     * No-op default: it applies to no tool, and showing a dialog does nothing.
     */
    val nullHelper: ToolWelcomeScreenHelper = object : ToolWelcomeScreenHelper {
      override fun isApplicable(tool: InstalledTool): Boolean = false
      override suspend fun showWelcomeScreenDialog(productCode: String, dialog: WelcomeScreenDialog) = Unit
    }
  }
}
