/*
 * Draws the "more" image at 2.unit inside a 3.unit container, shows it in a tooltip area when a
 * tooltip is given, and attaches optional accessibility text through semantics.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The container size is shared by both icon branches below.
 */
val MORE_ICON_SIZE = 3.unit

@Composable
fun MoreIcon(tooltip: String?, accessibleContent: String? = tooltip, tint: Color = CrystalPalette.General.primaryIcon.current) {
    // The accessibility text defaults to the tooltip, so a call with only a tooltip exposes the
    // same text; when it is null, the plain Modifier is used instead.
    val modifier = accessibleContent?.let {
        Modifier.semantics {
            this.text = AnnotatedString(accessibleContent)
        }
    }

    val iconModifier = modifier?: Modifier
    val imageKey = GenericImageKeys.More

    // Without a tooltip the icon gets no content description; with one, the tooltip string also
    // serves as the description.
    if (tooltip == null) {
        Icon(imageKey, contentDescription = null,  size = 2.unit, modifier = iconModifier, tint = tint, containerSize = MORE_ICON_SIZE)
    } else {
        TooltipArea(
            text = tooltip
        ) {
            Icon(
                key = imageKey,
                contentDescription = tooltip,
                size = 2.unit,
                modifier = iconModifier,
                tint = tint,
                containerSize = MORE_ICON_SIZE
            )
        }
    }

}
