/*
 * Opens a welcome-screen dialog in an IntelliJ-based tool by launching the tool on the given
 * channel with a showDialog argument followed by the dialog's name. isApplicable limits this
 * helper to tools that carry an IntelliJ extension. showWelcomeScreenDialog maps the dialog to its
 * name and passes it to the launcher.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper.WelcomeScreenDialog
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool

class IntelliJWelcomeScreenHelper(private val launcher: ToolLauncher) : ToolWelcomeScreenHelper {

	private val buildsWithWelcomeScreenVersionCutoff = BuildNumber("241.13181")

	override fun isApplicable(tool: InstalledTool): Boolean = (tool as EphemeralTool).intellijExtension != null

	override suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog) {
		// For example, Plugins produces the launch arguments showDialog, plugins.
		val dialogName = getDialogName(dialog)
		// Only the channel and the arguments are passed; the remaining launch options keep their defaults
		launcher.launchTool(ChannelId(channel), launchArguments = listOf("showDialog", dialogName))
	}

	/**
	 * The expression-bodied when must cover every enum value, so a new dialog value fails
	 * compilation until it is given a name here.
	 */
	private fun getDialogName(dialog: WelcomeScreenDialog) = when (dialog) {
		WelcomeScreenDialog.NewProject -> "newProject"
		WelcomeScreenDialog.OpenProject -> "openProject"
		WelcomeScreenDialog.VcsCheckout -> "vcsCheckout"
		WelcomeScreenDialog.Settings -> "settings"
		WelcomeScreenDialog.Plugins -> "plugins"
	}
}
