/*
 * Renders a project's own name as an item title, packaged as a composable lambda that takes a
 * string argument.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.components.layout.ItemTitle

private class ProjectTitleItemContent(private val project: LocalProject, private val spaceInstanceDomains: List<String>) : @Composable (kotlin.String) -> kotlin.Unit {

    @Composable
    override operator fun invoke(it: String) {
        // The Space icon appears only when isClonedFromSpace returns true for this project against
        // the given instance domains.
        val isClonedFromSpace = project.isClonedFromSpace(spaceInstanceDomains)
        ItemTitle(project.name, showIcon = isClonedFromSpace, iconContent = titleSpaceIconContent)
    }

}
