package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionItem

object ToolMenu {

    /**
     * List order is display order; Separators split settings, run, update/version, quit and
     * uninstall groups.
     */
    fun items(): List<ActionItem> = listOf(
        ActionItem.Item(ToolActionIds.Settings),
        ActionItem.Item(ToolActionIds.DownloadLocally),
        ActionItem.Item(ToolActionIds.ShowLogs),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.RunAs),
        ActionItem.Item(ToolActionIds.ToggleSplitMode),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.Update),
        ActionItem.Item(ToolActionIds.SkipUpdate),
        ActionItem.Item(ToolActionIds.InstallSkipped),
        ActionItem.Item(ToolActionIds.Downgrade),
        ActionItem.Item(ToolActionIds.OtherVersions),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.Quit),
        ActionItem.Item(ToolActionIds.ForceQuit),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.Uninstall)
    )

    /**
     * Only this list holds SetupWizard; it omits Settings, ShowLogs, RunAs, ToggleSplitMode,
     * Update, OtherVersions and Uninstall.
     */
    fun detailsItems(): List<ActionItem> = listOf(
        ActionItem.Item(ToolActionIds.SetupWizard),
        ActionItem.Item(ToolActionIds.DownloadLocally),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.SkipUpdate),
        ActionItem.Item(ToolActionIds.InstallSkipped),
        ActionItem.Item(ToolActionIds.Downgrade),
        ActionItem.Separator,
        ActionItem.Item(ToolActionIds.Quit),
        ActionItem.Item(ToolActionIds.ForceQuit),
    )
}
