/*
 * Refreshes the project model, giving the Projects-tab-opened reason for the update.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason

suspend fun ToolboxUi.refreshProjectsOnTabOpened() {
    projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
}
