/*
 * Renders a given display name as an item title, packaged as a composable lambda that takes the
 * name as its argument.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.components.layout.ItemTitle

private class ProjectNameItemContent(private val project: LocalProject, private val spaceInstanceDomains: List<String>) : @Composable (kotlin.String) -> kotlin.Unit {

    @Composable
    override operator fun invoke(name: String) {
        // The icon appears only when isClonedFromSpace returns true for this project against the
        // given Space instance domains.
        val isClonedFromSpace = project.isClonedFromSpace(spaceInstanceDomains)
        ItemTitle(name, showIcon = isClonedFromSpace, iconContent = titleSpaceIconContent)
    }

}
