/*
 * Models an image as empty, a readable resource, or separate light and dark ids.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource

sealed interface Image {
    object Empty: Image
    data class ResourceImage internal constructor(val imageResource: ImageResource): Image
    /**
     * Either id may be null here.
     */
    data class IdImage internal constructor(val lightImageId: ImageId?, val darkImageId: ImageId?): Image
}
