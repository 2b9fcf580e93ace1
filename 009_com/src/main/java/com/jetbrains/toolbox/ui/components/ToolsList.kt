/*
 * Declares composition locals for the viewport's size and scroll state, a composable that draws a
 * tool icon at a square size, and a null-or-empty string fallback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.tools.image.ImageData
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT

/**
 * Reading this local without a provider above it throws, so callers must sit inside a provider.
 */
val LocalViewportSize = compositionLocalOf<IntSize> {
    error("Missing viewport size")
}

val LocalViewportScrollState = compositionLocalOf<ScrollState> {
    error("Missing viewport scroll state")
}

private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

@Composable
fun ToolIcon(icon: ImageData?, size: Dp) {
    ImageFromData(
        icon,
        null,
        Modifier.size(size),
    )
}

/**
 * For example, null or "" returns default, while " " is returned as it is, since only emptiness is
 * tested.
 */
fun String?.ifNullOrEmpty(default: String): String {
    return if (this.isNullOrEmpty()) default else this
}
