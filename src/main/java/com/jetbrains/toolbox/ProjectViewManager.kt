/*
 * Declares how callers obtain project-list view models, either local or for one remote development
 * environment, plus a view model of recent projects.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the view model for the list of local projects.
 */
interface ProjectViewManager {
    fun localProjectList(): ProjectListViewModel
    fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel
    /**
     * The caller supplies the UI coroutine scope, so the recents view model is tied to that scope.
     */
    fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel
}
