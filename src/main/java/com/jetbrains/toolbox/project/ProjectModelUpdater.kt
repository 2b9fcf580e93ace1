/*
 * A stage that maps one flow of project manager models to another, carrying an integer order.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.Flow

interface ProjectModelUpdater {
    val order: Int

    fun updateProjectModel(
        model: Flow<ProjectManager.Model>,
    ): Flow<ProjectManager.Model>
}
