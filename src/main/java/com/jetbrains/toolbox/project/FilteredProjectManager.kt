package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * A view of this project manager whose model holds only the projects [predicate] accepts; launches go to this manager.
 */
fun ProjectManager.filteredBy(predicate: (Project) -> Boolean): ProjectManager = object : ProjectManager by this {
    override val state: StateFlow<ProjectManager.Model> =
        this@filteredBy.state.mapState { it.copy(projects = it.projects.filter(predicate)) }
}
