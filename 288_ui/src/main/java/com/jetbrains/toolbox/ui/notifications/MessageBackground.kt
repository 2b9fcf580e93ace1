/*
 * Models a message background as a closed set of choices, each supplying its color through a
 * composable lambda so it can read composition locals.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.LocalIslandColor

sealed class MessageBackground(val colorProvider: @Composable () -> Color) {
  object DefaultFill : MessageBackground(
    colorProvider = { LocalIslandColor.current.current }
  )

  class Fill : MessageBackground(
    colorProvider = { Color.Unspecified }
  )

  /**
   * The provider returns only color; blendColor is kept on the instance for callers.
   */
  class Blur(val color: Color, val blendColor: Color) : MessageBackground(
    colorProvider = { color }
  )
}
