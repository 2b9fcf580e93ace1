/*
 * Renders the recent projects screen: the wide layout shows ProjectsPage, and the regular layout
 * gets a recents model from ProjectViewManager for RecentsView.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.ProjectsPage

class ProjectsRenderer(private val projectViewManager: ProjectViewManager) :
    UiRenderer<Screen.Recents> {

    @Composable
    override fun renderWide(data: Screen.Recents) {
        ProjectsPage()
    }

    @Composable
    override fun render(data: Screen.Recents) {
        val coroutineScope = rememberCoroutineScope()
        // Not wrapped in remember, so recentProjects is called again on each recomposition.
        val model = projectViewManager.recentProjects(coroutineScope)
        RecentsView(data, model)
    }
}
