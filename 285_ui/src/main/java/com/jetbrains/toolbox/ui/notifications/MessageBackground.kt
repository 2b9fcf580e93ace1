package com.jetbrains.toolbox.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.LocalIslandColor as localIslandColor

/**
 * Describes the background of a notification surface.
 */
sealed class MessageBackground(
    /** Supplies the surface color. */
    val colorProvider: @Composable () -> Color,
) {
    /** Fills with the current island color. */
    object DefaultFill : MessageBackground({ localIslandColor.current.current })

    /** Fills with the given color. */
    class Fill(color: Color) : MessageBackground({ color })

    /** Provides [color] as its surface color and keeps [blendColor] for blending. */
    class Blur(
        val color: Color,
        val blendColor: Color,
    ) : MessageBackground({ color })
}
