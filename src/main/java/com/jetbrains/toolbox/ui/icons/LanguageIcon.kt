/*
 * Draws a language's icon in Compose by looking it up by key through MediaTypeIconEntity and
 * passing it to the crystal Icon with the caller's sizes, modifiers and tint.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import org.jetbrains.crystal.Icon

@Composable
fun LanguageIcon(
    languageKey: String,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    containerModifier: Modifier = Modifier,
    tint: Color = Color.Unspecified
) {
    // When findIcon returns null for the key, nothing is drawn, not even the container.
    val dbIcon = MediaTypeIconEntity.findIcon(languageKey) ?: return
    // Width sets the icon size and height sets the container size, so swapping the two arguments
    // changes the layout.
    Icon(
        dbIcon,
        size = width,
        modifier = modifier,
        tint = tint,
        containerSize = height,
        containerModifier = containerModifier
    )
}
