/*
 * Opens a chosen welcome-screen dialog in an IntelliJ-based tool by launching the tool through the
 * ToolLauncher with the showDialog argument followed by the dialog's name. Only tools that carry
 * an IntelliJ extension are accepted.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.InstalledTool

class IntelliJWelcomeScreenHelper(
    private val launcher: ToolLauncher
) : ToolWelcomeScreenHelper {
    private val buildsWithWelcomeScreenVersionCutoff = BuildNumber("241.13181")
    /**
     * Any installed tool whose IntelliJ extension is null is rejected.
     */
    override fun isApplicable(tool: InstalledTool) = tool.intellijExtension != null

    override suspend fun showWelcomeScreenDialog(
        toolId: String,
        dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog
    ) {
        // For example, the Settings dialog launches the tool with the arguments [showDialog,
        // settings], and the call waits on the launch result before returning.
        launcher.launchTool(
            toolId,
            arguments = listOf("showDialog", getDialogName(dialog))
        ).await()
    }

    private fun getDialogName(dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog): String {
        // The when is used as an expression with no else branch, so it must stay exhaustive: a new
        // dialog value will not compile until it is given a name here.
        return when (dialog) {
            ToolWelcomeScreenHelper.WelcomeScreenDialog.NewProject -> "newProject"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.OpenProject -> "openProject"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.VcsCheckout -> "vcsCheckout"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.Settings -> "settings"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.Plugins -> "plugins"
        }
    }
}
