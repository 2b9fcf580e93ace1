/*
 * Holds one ActionId per tool action in a singleton object. ToolMenu builds both of its item lists
 * by referring to these properties, so a changed id string shows up in every menu that uses it.
 */
package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Dotted strings group related ids, e.g. every update action starts with "tool.update"; ToolMenu
 * picks from these constants.
 */
object ToolActionIds {
    val settings = ActionId("tool.settings")
    val downloadLocally = ActionId("tool.download.local")
    val showLogs = ActionId("tool.logs.show")


    /**
     * Only ToolMenu.detailsItems refers to this id.
     */
    val setupWizard = ActionId("tool.setupWizard")


    val runAs = ActionId("tool.run.as")
    val toggleSplitMode = ActionId("tool.run.splitMode.toggle")


    val update = ActionId("tool.update")
    val skipUpdate = ActionId("tool.update.skip")
    val installSkipped = ActionId("tool.update.installSkipped")

    /**
     * These ids use the tool.version prefix rather than tool.update, yet ToolMenu places them in
     * the same group as the update actions.
     */
    val downgrade = ActionId("tool.version.downgrade")
    val otherVersions = ActionId("tool.version.other")

    val quit = ActionId("tool.quit")
    val forceQuit = ActionId("tool.quit.force")

    val uninstall = ActionId("tool.uninstall")
}
