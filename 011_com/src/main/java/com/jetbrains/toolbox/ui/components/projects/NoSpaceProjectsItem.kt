/*
 * Wraps NoSpaceProjects in a class whose invoke takes only a modifier, holding the instance view
 * state and domain from construction and passing both through unchanged.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState

class NoSpaceProjectsItem(
    private val instanceViewState: SpaceInstanceViewState,
    private val domain: String
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        NoSpaceProjects(instanceViewState, domain, modifier)
    }
}
