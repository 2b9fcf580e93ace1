package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

@Serializable
data class IconSet(
  val light: ImageData?,
  val dark: ImageData?
) {
  // Prefers the icon matching the theme, falling back to the other one
  fun getDefault(isDark: Boolean): ImageData? =
    when (isDark) {
      true -> dark ?: light
      false -> light ?: dark
    }

  companion object {
    /**
     * With both variants null, getDefault returns null whichever theme is asked for.
     */
    val EMPTY = IconSet(
      light = null,
      dark = null
    )
  }
}
