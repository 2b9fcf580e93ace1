/*
 * Reads and decodes the theme-matching variant of an image resource, memoized in composition.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

data class ResourceUiImage(private val imageResource: ImageResource) : UiImage {
  @Composable
  override fun resolveImage(): SourceImage {
    val isDark = !MaterialTheme.colors.isLight
    // Keyed on this and isDark, so decoding reruns only when the resource (compared by data-class
    // equality) or the theme changes.
    return remember(this, isDark) { imageResource.readImageData(isDark)?.decode() ?: SourceImage.Blank }
  }
}
