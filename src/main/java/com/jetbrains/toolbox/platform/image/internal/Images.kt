package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType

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

/**
 * An icon embedded as a data: URL (a child tool's): SVG when its media type says so, PNG otherwise.
 */
internal val DataUrl.image: Image
    get() = Image.ResourceImage(object : ImageResource {
        override fun readImageData(isDark: Boolean) =
            ImageData(rawData(), if ("svg" in mediaType) ImageType.SVG else ImageType.PNG)
    })
