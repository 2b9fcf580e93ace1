/*
 * Picks how a project is pictured. With no image data it draws an Avatar from the name, seed,
 * font, text color, size, initials ratio and shape. With image data it draws that image at the
 * given size, and the font, colors, ratio and shape are not used.
 */
package com.jetbrains.toolbox.ui.components.gateway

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

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.theme.monospaceFontFamily as monospaceFont
import org.jetbrains.crystal.geometry.unit

/**
 * Displays a project icon.
 *
 * When [icon] is provided, renders the actual image.
 * Otherwise, falls back to an avatar with initials.
 */
@Composable
fun ProjectIcon(
    name: String,
    seed: String,
    modifier: Modifier = Modifier,
    icon: ImageData? = null,
    fontFamily: FontFamily = monospaceFont,
    textColor: Color = Color.White,
    size: Dp = 3.5.unit,
    initialsRatio: Float = 0.68f,
    shape: Shape = RoundedCornerShape(0.75.unit),
) {
    if (icon == null) {
        Avatar(
            name = name,
            modifier = modifier,
            seed = seed,
            fontFamily = fontFamily,
            textColor = textColor,
            size = size,
            initialsRatio = initialsRatio,
            shape = shape,
        )
    } else {
        // Only the size is added to the caller's modifier, and the shape is not passed on. The
        // null content description gives the image no accessibility label.
        ImageFromData(
            imageData = icon,
            contentDescription = null,
            modifier = modifier.size(size),
        )
    }
}
