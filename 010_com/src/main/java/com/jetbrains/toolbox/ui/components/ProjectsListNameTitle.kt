/*
 * Shows a project's title through ItemTitle, adding a Space icon with a translated tooltip when
 * the project comes from Space.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import name.kropp.kotlinx.gettext.I18n

internal class ProjectsListNameTitle(
    private val project: FileSystemProjectViewState,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(name: String) {
        // The shown text is the caller's argument; only the Space flag is read from the project.
        ItemTitle(
            name,
            isSpaceProject = project.isFromSpace,
            spaceIconTooltip = i18n.tr("Project from Space"),
            spaceIconContent = titleSpaceIconContent
        )
    }
}
