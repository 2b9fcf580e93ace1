/*
 * Renders a project's icon: when image data is present it draws that image at the requested size,
 * and otherwise it shows a generated avatar built from the name and seed. The metadata overload
 * only unpacks the project's icon, name and avatar seed into the general overload.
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
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconMetadata
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * Used only when a caller of the general overload passes no size.
 */
private val DefaultProjectIconSize = 3.5.unit
/**
 * Passes no modifier, so the default Modifier and the default avatar styling apply.
 */
@Composable
fun ProjectIcon(project: ProjectIconMetadata, size: Dp) = ProjectIcon(
    icon = project.icon,
    avatarName = project.name,
    avatarSeed = project.avatarSeed,
    size = size,
)

@Composable
fun ProjectIcon(
    icon: ImageData?,
    avatarName: String,
    avatarSeed: String,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily? = monospaceFontFamily,
    avatarTextColor: Color = CrystalPalette.Grays.white100,
    avatarShape: Shape? = RoundedCornerShape(0.5.unit),
) {
    // A null icon selects the avatar path, and only that path uses the font, text colour and shape
    // arguments.
    if (icon == null) {
        Avatar(
            avatarName,
            modifier,
            avatarSeed,
            avatarFontFamily,
            avatarTextColor,
            size,
            avatarShape
        )
    } else {
        // The size is applied through the modifier here, while Avatar takes it as a separate
        // argument.
        ImageFromData(icon, modifier.size(size), null)
    }
}
