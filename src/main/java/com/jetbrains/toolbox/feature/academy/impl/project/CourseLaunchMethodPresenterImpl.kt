/*
 * Turns a course's project and launch data into flows describing how the UI should present
 * launching that course. For an existing course project, it joins the project manager's state with
 * the tool manager's channel model, maps the project's launch method to an installed tool, and
 * emits that tool's name and icon. For a course not yet opened, it looks up the latest stable
 * build of each supported tool and emits one open request per tool found. The class keeps no state
 * of its own beyond its three injected sources.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresentation
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.feature.academy.entity.LaunchInfo
import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.feature.academy.project.OpenCourseInToolPresentation
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach

class CourseLaunchMethodPresenterImpl(
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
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
            .filterNotNull()
            .distinctUntilChanged()
            .onEach { courseProjectData.presentationChanged(it) }
    }

    // The tool of the project's launch method (an installed tool's channel), while both are known.
    private fun combinePresentation(
        data: CourseProjectData,
        projects: ProjectManager.Model,
        tools: Map<ChannelId, ChannelState>
    ): CourseLaunchMethodPresentation? {
        // Null when the launch method id is missing from the projects, isn't an installed-tool
        // project, or its channel has no tool. filterNotNull then drops that step, so collectors
        // keep the last tool shown.
        val tool = (projects[data.launchMethodId] as? InstalledToolOpenProject)?.let { tools[it.channelId]?.tool } ?: return null
        return CourseLaunchMethodPresentation(tool.toolName, tool.icon?.image)
    }

    /**
     * Only logs. As the onEach hook, it runs once for each distinct presentation, separately for
     * each collector.
     */
    private fun CourseProjectData.presentationChanged(presentation: CourseLaunchMethodPresentation) {
        Logger.debug { "Course project $projectId is shown as created in ${presentation.name}" }
    }

    // One entry per supported tool the feed knows, each asking to open the course in that tool.
    override fun openCourseRequestPresentation(launchInfo: LaunchInfo, courseId: String): Flow<List<OpenCourseInToolPresentation>> = flow {
        // Tools with no latest stable build are dropped by mapNotNull, so the list may be shorter
        // than supportedTools or empty. The flow emits this single list and completes, so it
        // doesn't follow later build changes. Each request names only its own tool and carries the
        // course's minimum tool and plugin versions.
        emit(launchInfo.supportedTools.mapNotNull { toolId ->
            availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(toolId))?.let { build ->
                OpenCourseInToolPresentation(
                    build.tool.name,
                    build.version.icon?.image,
                    OpenCourseRequest(courseId, "marketplace", listOf(toolId), launchInfo.minToolVersion, launchInfo.minPluginVersion, "stable", emptyMap())
                )
            }
        })
    }

}
