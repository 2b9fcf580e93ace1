/*
 * Saves the chosen tab in settings, logs it to statistics, and refreshes the project model only
 * when the Projects tab is picked.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.update

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ToolboxWindowContent].
 *
 */
suspend fun ToolboxUi.selectTab(tab: Tab) {
    // The flow update copies the settings and changes only the tab field.
    storageManager.storage.update { settings ->
        settings.copy(
            tab = tab
        )
    }

    statisticsManager.logger.log(Fus.States.UI.tabs, tab)

    if (tab == Tab.Projects) {
        projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
    }
}
