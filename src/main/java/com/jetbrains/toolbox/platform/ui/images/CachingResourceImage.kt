/*
 * Wraps an image resource as a UiImage that reads and decodes the variant for the current Material
 * theme, keeping the last result in plain instance fields rather than Compose state.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

class CachingResourceImage(private val imageResource: ImageResource) : UiImage {
  private var cachedResult: SourceImage? = null
  private var cachedDark: Boolean = false

  // The decoded image is reused until the theme switches between light and dark.
  @Composable
  override fun resolveImage(): SourceImage {
    val isDark = !MaterialTheme.colors.isLight
    cachedResult?.let {
      if (cachedDark == isDark) {
        return it
      }
    }
    // Missing image data becomes SourceImage.Blank, which is cached like a decoded image.
    return (imageResource.readImageData(isDark)?.decode() ?: SourceImage.Blank).also {
      cachedResult = it
      cachedDark = isDark
    }
  }
}
