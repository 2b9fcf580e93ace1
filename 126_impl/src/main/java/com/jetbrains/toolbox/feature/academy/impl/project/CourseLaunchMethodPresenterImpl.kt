package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresentation
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach

class CourseLaunchMethodPresenterImpl(
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager
) : CourseLaunchMethodPresenter {
    override fun presentation(
        courseProjectData: CourseProjectData
    ): Flow<CourseLaunchMethodPresentation> {
        // Emits only after both sources have emitted once, then whenever either changes.
        // distinctUntilChanged limits presentationChanged to new values, and the callback runs
        // separately for every collector.
        return projectManager.state.combine(
            toolManager.model
        ) { projects, tools ->
            combinePresentation(courseProjectData, projects, tools)
        }
            .distinctUntilChanged()
            .onEach { courseProjectData.presentationChanged(it) }
    }

}
