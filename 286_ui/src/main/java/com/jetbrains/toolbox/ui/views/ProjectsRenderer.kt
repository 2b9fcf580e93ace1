/*
 * Renders the recent-projects screen. The wide layout shows ProjectsPage with no inputs, while the
 * standard layout fetches recent projects tied to the composition's coroutine scope and hands them
 * to RecentsView.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.ProjectsPage

class ProjectsRenderer(private val projectViewManager: ProjectViewManager) : UiRenderer<Screen.Recents> {

    @Composable
    override fun renderWide(data: Screen.Recents) {
        ProjectsPage()
    }

    @Composable
    override fun render(data: Screen.Recents) {
        val scope = rememberCoroutineScope()
        // This call is not wrapped in remember, so it runs again on every recomposition of render.
        val recentProjects = projectViewManager.recentProjects(scope)
        RecentsView(data, recentProjects)
    }
}
