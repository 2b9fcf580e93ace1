/*
 * Draws a project's icon in one of two forms chosen by the type of its icon data: a generated
 * avatar built from the project name and seed, or an image from data. Both forms default to a
 * shared size, and the avatar's corner rounding is derived from that size.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * Shared default edge length for both icon forms, in the design system's grid units.
 */
private val DefaultProjectIconSize = 3.5.unit

/**
 * The avatarShape default is computed from size, so callers that pass a size get proportional
 * corners: a size of 35.dp gives 5.dp corners.
 */
@Composable
fun ProjectIcon(iconData: ProjectIconData,
                modifier: Modifier = Modifier,
                size: Dp = DefaultProjectIconSize,
                avatarFontFamily: FontFamily = monospaceFontFamily,
                avatarTextColor: Color = CrystalPalette.Grays.white100,
                avatarShape: Shape = RoundedCornerShape(size / 7)) {
    // Icon data of any other type falls through this when and draws nothing.
    when (iconData) {
        is ProjectAvatarIconData -> {
            // The avatar takes size as its own argument, while the image below applies it through
            // the modifier.
            Avatar(iconData.name, modifier, iconData.avatarSeed, avatarFontFamily,
                    avatarTextColor, size, shape = avatarShape)
        }
        is ProjectImageIconData -> {
            ImageFromData(iconData.image, modifier = modifier.size(size), contentDescription = null)
        }
    }

}
