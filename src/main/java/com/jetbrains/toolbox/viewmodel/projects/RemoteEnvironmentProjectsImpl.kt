/*
 * Turns an environment's project list into widget rows: each new list state becomes a fresh row
 * list, and a row's open action launches that project with its default method in the given scope,
 * so the launch outlives the flow's collector. Visible content is reported only while rows are
 * collected.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectRow
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The widget's rows for an environment's projects, from the environment's project list; its content counts as visible while
 * the rows are collected.
 */
internal class RemoteEnvironmentProjectsImpl(
    private val projectViewManager: ProjectViewManager,
    private val environmentVisibilityManager: EnvironmentVisibilityManager,
    private val coroutineScope: CoroutineScope,
) : RemoteEnvironmentProjects {
    /**
     * Cold flow: each collection looks up the list and reports visibility anew.
     */
    override fun observeProjects(id: DevEnvironmentId): Flow<List<RemoteEnvironmentProjectRow>> = flow {
        val projectList = projectViewManager.remoteProjectList(id)
        // use closes the handle when collection ends for any reason, cancellation included.
        environmentVisibilityManager.notifyVisibleContent(id).use {
            // toolIcon is the first launch method's icon, or null when there are none.
            emitAll(projectList.state.map { state ->
                state.environmentViewProjects().map { project ->
                    RemoteEnvironmentProjectRow(
                        id = project.projectId.value,
                        name = project.name,
                        secondaryText = project.location,
                        icon = project.iconData.toWidgetIcon(),
                        toolIcon = project.launchMethods.firstOrNull()?.icon,
                        isOpening = project.projectId in state.currentlyOpening,
                        onOpen = { coroutineScope.launch { projectList.launchProjectWithDefaultMethod(project.projectId) } },
                    )
                }
            })
        }
    }
}
