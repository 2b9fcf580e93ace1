/*
 * Resolves an image key through the composition's LocalImageResolver.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver

data class KeyUiImage(private val imageKey: ImageKey, private val noTint: Boolean) : UiImage {
  @Composable
  override fun resolveImage(): SourceImage {
    val image = LocalImageResolver.current.resolveImage(imageKey)
    // With noTint set, the resolved image is passed through noTint(); otherwise it is returned
    // unchanged.
    return if (noTint) image.noTint() else image
  }
}
