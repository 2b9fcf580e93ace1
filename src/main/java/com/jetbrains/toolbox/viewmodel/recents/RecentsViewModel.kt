package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlinx.coroutines.flow.StateFlow

/**
 * The recent projects of every environment, open ones first; launches go through the project launcher (the views
 * pass the view model on as one).
 */
interface RecentsViewModel : SafeProjectLauncher {
    val state: StateFlow<RecentProjectsState>

    fun markHidden(id: ProjectId, value: Boolean)
}
