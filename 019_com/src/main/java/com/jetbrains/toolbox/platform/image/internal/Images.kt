package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource

internal val ImageResource.image: Image
    get() = Image.ResourceImage(this)

/**
 * Same id used for light and dark.
 */
internal val ImageId.image: Image
    get() = Image.IdImage(this, this)

internal fun image(lightImageId: ImageId?, darkImageId: ImageId?): Image =
    if (lightImageId == null && darkImageId == null) {
        Image.Empty
    } else {
        Image.IdImage(lightImageId, darkImageId)
    }
