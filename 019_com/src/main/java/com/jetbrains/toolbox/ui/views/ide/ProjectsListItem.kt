/*
 * Renders one lazy-list row: index picks a project from values, and ProjectItem receives a click
 * action built from model.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

internal class ProjectsListItem(val values: List<FileSystemProject>, private val model: WelcomeScreenModel) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = this@ProjectsListItem.values[index]
        val model = model
        // Keyed on model, so recomposition reuses one action until model changes.
        val remember = remember(model, {
            ProjectsListItemAction(model)
        })
        ProjectItem(item, onClick = remember)
    }
}
