package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage

/** Turns the id of a cached image into the image to draw. */
interface ImageIdResolver {
  fun resolveImage(imageId: ImageId): SourceImage
}

val LocalImageIdResolver = staticCompositionLocalOf<ImageIdResolver> { error("No ImageIdResolver is provided") }
