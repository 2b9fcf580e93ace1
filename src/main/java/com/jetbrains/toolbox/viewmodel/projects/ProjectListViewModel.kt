package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectIndexer
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * The projects of one environment: their list, favorites and hiding, launching and log collection.
 */
interface ProjectListViewModel : ProjectLogCollector, SafeProjectLauncher {
    val state: StateFlow<ProjectListViewState>

    val projectIndexer: ProjectIndexer

    fun markFavorite(id: ProjectId, value: Boolean)

    fun markHidden(id: ProjectId, value: Boolean)
}
