/*
 * Draws rounded, translucent panels around caller content. Island paints a full-width Box with an
 * animated background color read from a composition local, an optional 1.dp border and inner
 * padding. SmallIsland and LargeIsland forward every argument to Island and fix only the corner
 * shape. The color flows from LocalIslandColor through animateColorAsState, so a change to that
 * state fades in rather than jumping.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit

/**
 * Both variants keep alpha 0.6, so whatever lies behind an island shows through.
 */
private val DefaultIslandColor = ThemeColor(Color.White.copy(alpha = 0.6f), Color(0xFF1C1A20).copy(alpha = 0.6f))
private val DefaultIslandPadding: PaddingValues = PaddingValues(1.unit)
private val SmallIslandShape = RoundedCornerShape(10.dp)
val LargeIslandShape = RoundedCornerShape(8.dp)
/**
 * The local holds a MutableState rather than a plain color, so a holder can swap the color in
 * place and readers recompose.
 */
private val LocalIslandColor = compositionLocalOf { mutableStateOf(DefaultIslandColor) }

@Composable
fun Island(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    shape: RoundedCornerShape = LargeIslandShape,
    borderColor: Color = Color.Unspecified,
    content: @Composable BoxScope.() -> Unit
) {
    // Reading value during composition subscribes to the state, and the animation then tweens from
    // the previous color to the new target.
    val color by animateColorAsState(LocalIslandColor.current.value.current, animationSpec = defaultTween())
    // The border is added only when a color is given, since Color.Unspecified means none; padding
    // follows background, so the painted shape covers the padded area and content sits inset.
    Box(
        (if (borderColor == Color.Unspecified) modifier else modifier.border(1.dp, borderColor, shape))
            .background(color, shape)
            .padding(paddingValues)
            .fillMaxWidth(),
        contentAlignment = contentAlignment
    ) {
        content()
    }
}

@Composable
fun SmallIsland(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    borderColor: Color = Color.Unspecified,
    content: @Composable BoxScope.() -> Unit
) {
    // Uses 10.dp corners instead of the 8.dp default shape.
    Island(
        modifier,
        paddingValues,
        contentAlignment,
        SmallIslandShape,
        borderColor,
        content = content
    )
}

@Composable
fun LargeIsland(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    borderColor: Color = Color.Unspecified,
    content: @Composable BoxScope.() -> Unit
) {
    Island(
        modifier,
        paddingValues,
        contentAlignment,
        LargeIslandShape,
        borderColor,
        content = content
    )
}
