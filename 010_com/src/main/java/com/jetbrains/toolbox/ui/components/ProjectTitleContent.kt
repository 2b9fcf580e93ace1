/*
 * Renders a project's title through ItemTitle. The caller supplies the displayed name, not
 * project. The project's isFromSpace flag is passed as isSpaceProject, together with a translated
 * tooltip and titleSpaceIconContent.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import name.kropp.kotlinx.gettext.I18n

private class ProjectTitleContent(
    private val project: FileSystemProjectViewState,
    private val i18n: I18n,
) {
    @Composable
    operator fun invoke(name: String) {
        ItemTitle(
            titleText = name,
            isSpaceProject = project.isFromSpace,
            tooltipText = i18n.tr("Project from Space"),
            spaceIconContent = titleSpaceIconContent
        )
    }
}
