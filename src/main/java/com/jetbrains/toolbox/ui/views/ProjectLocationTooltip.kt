/*
 * Shows a small icon that tells where a recent project lives, wrapped in a tooltip. A null
 * environment icon selects the generic local icon under a "Local" tooltip. Otherwise the
 * environment's own icon appears under a tooltip of the project location, tinted with the primary
 * text colour and faded when the project is deleted.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun ProjectLocationTooltip(project: RecentProjectsState.Project, i18n: I18n) {
    // A project without an environment icon is a local one
    val isLocalProject = project.environmentIcon == null

    if (isLocalProject) {
        TooltipArea(i18n.tr("Local")) {
            Icon(key = GenericImageKeys.Local, contentDescription = project.name, modifier = Modifier.size(2.unit))
        }
    } else {
        // Show the environment icon, dimmed when the project is deleted
        TooltipArea(project.location) {
            // This branch runs only when environmentIcon is not null, because the null case takes
            // the local branch.
            Image(
                project.environmentIcon,
                contentDescription = project.name,
                modifier = Modifier
                    .size(2.unit)
                    .then(
                        if (project.deleted) {
                            // An alpha of 0.3 draws a deleted project's icon at 30% opacity, so it
                            // stays visible but faded.
                            Modifier.alpha(0.3f)
                        } else {
                            // A plain Modifier adds nothing to the chain, so the icon keeps full
                            // opacity.
                            Modifier
                        }
                    ),
                colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
            )
        }
    }
}
