/*
 * Picks the tooltip for a recent project's environment badge: a project with an environment icon
 * shows its location over that icon, otherwise the translated "Local" appears over the generic
 * local icon.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.TooltipArea

/**
 * Checks the environment of the project and decides how to show the tooltip.
 */
internal class RecentProjectTooltipContent(
    private val project: RecentProjectsState.Project,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke() {
        // Only a null environment icon marks a project as local; no other field is checked.
        val isLocal = project.environmentIcon == null
        if (!isLocal) {
            TooltipArea(project.location) {
                EnvironmentIconImage(project)()
            }
        } else {
            TooltipArea(i18n.tr("Local")) {
                LocalIconContent(project)()
            }
        }
    }
}
