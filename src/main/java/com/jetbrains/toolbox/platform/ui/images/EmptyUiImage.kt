package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

/**
 * Empty image to be used as a placeholder.
 */
object EmptyUiImage : UiImage {
  /**
   * Returns the same blank image in both light and dark themes.
   */
  @Composable
  override fun resolveImage(): SourceImage = SourceImage.Blank
}
