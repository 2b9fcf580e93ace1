/*
 * Extension properties wrapping keys, images and resources in UiImage implementations; every
 * access builds a new wrapper.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.Image

val ImageKey.uiImage: UiImage get() = KeyUiImage(this, false)
/**
 * Differs from uiImage only in setting noTint.
 */
val ImageKey.colorUiImage: UiImage get() = KeyUiImage(this, true)
val Image.uiImage: UiImage
  get() = when (this) {
    is Image.IdImage -> IdUiImage(lightImageId, darkImageId)
    is Image.ResourceImage -> imageResource.uiImage
    else -> EmptyUiImage
  }
val ImageResource.uiImage: UiImage get() = ResourceUiImage(this)
/**
 * Each access starts with an empty cache, so the wrapper must be kept to reuse it.
 */
val ImageResource.cachingUiImage: UiImage get() = CachingResourceImage(this)
