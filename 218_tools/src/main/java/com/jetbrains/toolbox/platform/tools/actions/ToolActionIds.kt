package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Dotted strings group related ids, e.g. every update action starts with "tool.update"; ToolMenu
 * picks from these constants.
 */
object ToolActionIds {
    val Settings = ActionId("tool.settings")
    val DownloadLocally = ActionId("tool.download.local")
    val ShowLogs = ActionId("tool.logs.show")


    val SetupWizard = ActionId("tool.setupWizard")


    val RunAs = ActionId("tool.run.as")
    val ToggleSplitMode = ActionId("tool.run.splitMode.toggle")


    val Update = ActionId("tool.update")
    val SkipUpdate = ActionId("tool.update.skip")
    val InstallSkipped = ActionId("tool.update.installSkipped")

    val Downgrade = ActionId("tool.version.downgrade")
    val OtherVersions = ActionId("tool.version.other")

    val Quit = ActionId("tool.quit")
    val ForceQuit = ActionId("tool.quit.force")

    val Uninstall = ActionId("tool.uninstall")
}
