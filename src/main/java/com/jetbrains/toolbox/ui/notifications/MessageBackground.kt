/*
 * Defines a message's background as a composable color provider: Fill takes any provider, Blur
 * fixes two colors, and DefaultFill reads the island color from the composition.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import org.jetbrains.crystal.LocalIslandColor as localIslandColor

sealed class MessageBackground(val colorProvider: @Composable () -> Color) {
  class Fill(colorProvider: @Composable () -> Color) : MessageBackground(colorProvider)

  /**
   * colorProvider returns color alone, without blending; callers that want the blend must call
   * mixedColor.
   */
  class Blur(private val color: Color, private val blendColor: Color) : MessageBackground({ color }) {
    // Base color composited over the blend color.
    @Composable
    fun mixedColor(): Color = color.compositeOver(blendColor)
  }

  /**
   * Reads the composition local's current value, then that value's own current property.
   */
  object DefaultFill : MessageBackground(@Composable { localIslandColor.current.current })
}
