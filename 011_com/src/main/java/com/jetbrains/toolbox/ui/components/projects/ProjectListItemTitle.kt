/*
 * Draws a project's list title through ItemTitle: the name comes from each invoke call, while the
 * from-Space flag is read from the view state held at construction, with a translated Space
 * description and the shared titleSpaceIconContent.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import name.kropp.kotlinx.gettext.I18n

class ProjectListItemTitle(
    private val viewState: FileSystemProjectViewState,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(name: String) {
        ItemTitle(
            text = name,
            isFromSpace = viewState.isFromSpace,
            spaceDescription = i18n.tr("Project from Space"),
            spaceIconContent = titleSpaceIconContent
        )
    }
}
