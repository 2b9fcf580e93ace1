/*
 * Renders an autocomplete group's icon as a clickable image with the button role. A click runs
 * onClick, hovering shows a hand pointer, and the image is tinted with the theme's primary text
 * colour.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun AutocompleteGroupContent(
    icon: DataUri?,
    onClick: () -> Unit
) {
    // The interaction source is remembered, so the same press and hover state is kept across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = rememberDefaultIndication(0.5.unit)

    // Padding comes after clickable in the modifier chain, so the padded area around the 1.5-unit
    // icon also takes clicks and hover.
    ImageFromDataUrl(
        uri = icon,
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                role = Role.Button,
                onClick = onClick
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(0.5.unit)
            .size(1.5.unit),
        colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
    )
}
