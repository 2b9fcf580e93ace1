/*
 * Builds two tool action menus as read-only lists of ActionItem entries. Each Item wraps an id
 * from ToolActionIds, and each Separator marks a group boundary. items is the full menu, and
 * detailsItems is a shorter list that shares several of its ids. Both functions have expression
 * bodies calling listOf, so every call returns a new list.
 */
package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionItem

/**
 * The object holds no state, because both functions depend only on ToolActionIds. The trailing
 * comma after forceQuit in detailsItems is valid Kotlin and adds no element.
 */
object ToolMenu {

    /**
     * List order is display order; Separators split settings, run, update/version, quit and
     * uninstall groups.
     */
    fun items(): List<ActionItem> = listOf(
        ActionItem.Item(ToolActionIds.settings),
        ActionItem.Item(ToolActionIds.downloadLocally),
        ActionItem.Item(ToolActionIds.showLogs),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.runAs),
        ActionItem.Item(ToolActionIds.toggleSplitMode),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.update),
        ActionItem.Item(ToolActionIds.skipUpdate),
        ActionItem.Item(ToolActionIds.installSkipped),
        ActionItem.Item(ToolActionIds.downgrade),
        ActionItem.Item(ToolActionIds.otherVersions),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.quit),
        ActionItem.Item(ToolActionIds.forceQuit),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.uninstall)
    )

    /**
     * Only this list holds SetupWizard; it omits Settings, ShowLogs, RunAs, ToggleSplitMode,
     * Update, OtherVersions and Uninstall.
     */
    fun detailsItems(): List<ActionItem> = listOf(
        ActionItem.Item(ToolActionIds.setupWizard),
        ActionItem.Item(ToolActionIds.downloadLocally),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.skipUpdate),
        ActionItem.Item(ToolActionIds.installSkipped),
        ActionItem.Item(ToolActionIds.downgrade),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.quit),
        ActionItem.Item(ToolActionIds.forceQuit),
    )
}
