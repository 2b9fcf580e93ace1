/*
 * Draws a rounded, full-width box filled with a theme color read from a composition local, then
 * lays the caller's content inside it with padding and alignment. Island reads that local,
 * animates the color and builds the box. SmallIsland and LargeIsland only pick the corner shape.
 * The private values below provide every default.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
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

@Composable
fun Island(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    shape: RoundedCornerShape = LargeShape,
    content: @Composable BoxScope.() -> Unit,
) {
    // Unless an ancestor provides another value, this is the local's default: a mutable state
    // holding DefaultIslandColor. Reading .value during composition makes this call recompose when
    // that state is reassigned.
    val islandColor = LocalIslandColor.current

    // A change of color fades in over defaultTween instead of switching at once.
    val animatedIslandColor by animateColorAsState(
        islandColor.value.current,
        animationSpec = defaultTween()
    )

    // Background comes before padding, so the fill covers the padded area as well as the content.
    Box(
        modifier.background(animatedIslandColor, shape)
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
    content: @Composable BoxScope.() -> Unit,
) {
    // Same as Island except that the shape is always SmallShape, with 10dp corners.
    Island(
        modifier,
        paddingValues = paddingValues,
        contentAlignment = contentAlignment,
        shape = SmallShape, content = content
    )
}

@Composable
fun LargeIsland(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit,
) {
    Island(
        modifier,
        paddingValues = paddingValues,
        contentAlignment = contentAlignment,
        shape = LargeShape, content = content
    )
}

/**
 * Both variants are at 60% alpha, so whatever lies behind the island shows through.
 */
private val DefaultIslandColor = ThemeColor(Color.White.copy(alpha = .6f), Color(0xFF1C1A20).copy(alpha = .6f))

private val DefaultIslandPadding = PaddingValues(1.unit)

private val SmallShape = RoundedCornerShape(10.dp)

private val LargeShape = RoundedCornerShape(8.dp)

/**
 * Readers of this local recompose when a different state object is provided for it.
 */
private val LocalIslandColor = compositionLocalOf { mutableStateOf(DefaultIslandColor) }
