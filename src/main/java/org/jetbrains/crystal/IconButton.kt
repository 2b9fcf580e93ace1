/*
 * Makes a clickable icon by giving the click handling to the icon's container rather than to the
 * image. The main overload picks its default container size and indication corner radius from
 * isLarge, and it dims the tint when the button is disabled. The shorter overload passes an icon
 * key, modifier, enabled flag and description to the main one and leaves every other parameter at
 * its default.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.DefaultIndicationCornerRadius
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Regular buttons use the standard indication radius, and large buttons use the 1.unit radius
 * below.
 */
private val DefaultIconButtonIndicationCornerRadius = DefaultIndicationCornerRadius

private val LargeIconButtonIndicationCornerRadius = 1.unit

/**
 * isLarge only picks default values, so an explicit size or indication overrides it, and imageSize
 * stays the same for both sizes.
 */
@Composable
/**
 * Displays an clickable [Icon]
 */
fun IconButton(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLarge: Boolean = false,
    size: Dp = if (isLarge) LargeIconContainerSize else DefaultIconContainerSize,
    imageSize: Dp = DefaultIconSize,
    contentDescription: String? = null,
    indication: Indication? = rememberDefaultIndication(
        if (isLarge) LargeIconButtonIndicationCornerRadius else DefaultIconButtonIndicationCornerRadius
    ),
    tint: Color = CrystalPalette.General.primaryIcon.current,
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    onClick: () -> Unit,
) {
    // The clickable modifier goes on the container, so the hit area and indication cover size
    // rather than imageSize. The alpha is replaced, not scaled, so a tint with 0.8 alpha is drawn
    // at 0.5 when the button is disabled.
    Icon(
        key = key,
        contentDescription = contentDescription,
        size = imageSize,
        modifier = imageModifier,
        // Disabled buttons are drawn with a half-transparent tint
        tint = if (enabled) tint else tint.copy(alpha = 0.5f),
        containerSize = size,
        containerModifier = modifier.clickable(
            enabled = enabled,
            indication = indication,
            interactionSource = interactionSource,
            onClick = onClick,
        )
    )
}

/**
 * The same button, for the screens that name the image `icon`.
 */
@Composable
fun IconButton(
    icon: ImageKey,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    onClick: () -> Unit,
) = IconButton(key = icon, modifier = modifier, enabled = enabled, contentDescription = contentDescription, onClick = onClick)
