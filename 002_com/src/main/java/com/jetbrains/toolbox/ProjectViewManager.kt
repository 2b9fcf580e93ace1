package com.jetbrains.toolbox

import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

/**
 * Supplies the view model for the list of local projects.
 */
interface ProjectViewManager {
    fun localProjectList(): ProjectListViewModel
}
