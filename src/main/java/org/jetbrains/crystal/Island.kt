/*
 * Draws rounded "island" containers: a Box whose background follows the color provided through
 * LocalIslandColor, animating toward it whenever that color changes, with an optional outline.
 * Shared constants fix the corner radius, shape, border width and default paddings. The
 * contentPadding overload and SectionIsland both forward to the main Island, SectionIsland with
 * more vertical padding by default.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

val IslandCornerRadius = 1.25.unit

val IslandShape = RoundedCornerShape(IslandCornerRadius)

private val IslandBorderWidth = 1.dp

val DefaultIslandPadding = PaddingValues(1.unit)

private val SectionIslandPadding = PaddingValues(1.unit, 1.5.unit)

/**
 * Islands fall back to the palette's island background when no enclosing composition provides a
 * color.
 */
val LocalIslandColor = compositionLocalOf<ThemeColor> { CrystalPalette.General.islandBackground }

@Composable
fun Island(modifier: Modifier = Modifier,
           padding: PaddingValues = DefaultIslandPadding,
           contentAlignment: Alignment = Alignment.TopStart,
           shape: RoundedCornerShape = IslandShape,
           borderColor: Color = Color.Unspecified,
           content: @Composable BoxScope.() -> Unit) {
    val islandColor = LocalIslandColor.current
    // Animating the provided color makes a change of color fade over defaultTween instead of
    // jumping.
    val animatedIslandColor by animateColorAsState(islandColor.current, defaultTween())
    // Border and background come before padding, so the padding lies inside the colored shape.
    Box(modifier = modifier
        .run {
            // Color.Unspecified means no border, and the modifier passes through unchanged.
            if (borderColor != Color.Unspecified) {
                border(IslandBorderWidth, borderColor, shape)
            } else this
        }
        .background(animatedIslandColor, shape)
        .padding(padding)
        .fillMaxWidth(),
        contentAlignment = contentAlignment,
        content = content)
}

/**
 * The same island, for the screens that name its inner padding `contentPadding`.
 */
@Composable
fun Island(modifier: Modifier = Modifier,
           contentPadding: PaddingValues,
           content: @Composable BoxScope.() -> Unit) = Island(modifier = modifier, padding = contentPadding, content = content)

@Composable
fun SectionIsland(modifier: Modifier = Modifier,
                  padding: PaddingValues = SectionIslandPadding,
                  content: @Composable () -> Unit) {
    // The content ignores BoxScope, and alignment stays at the default TopStart.
    Island(modifier = modifier, padding = padding) {
        content()
    }
}
