/*
 * Declares a check of whether an installed tool is handled and a suspending call that opens one of
 * five welcome-screen dialogs for a channel name.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.InstalledTool

interface ToolWelcomeScreenHelper {

  fun isApplicable(tool: InstalledTool): Boolean

  suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog)

  enum class WelcomeScreenDialog {
    NewProject, OpenProject, VcsCheckout, Settings, Plugins
  }

  companion object {
    /**
     * Fallback that accepts no tool and does nothing when asked to show a dialog.
     */
    val nullHelper = object : ToolWelcomeScreenHelper {
      override fun isApplicable(tool: InstalledTool) = false

      override suspend fun showWelcomeScreenDialog(
        channel: String,
        dialog: WelcomeScreenDialog,
      ) = Unit
    }
  }
}
