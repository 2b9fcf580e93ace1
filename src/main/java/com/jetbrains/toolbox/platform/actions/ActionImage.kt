package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.internal.ImageId

/**
 * Icon reference for an action, given either as an [Id] or as a [Key].
 */
sealed interface ActionImage {
    /** Icon referenced by image id. */
    data class Id(val imageId: ImageId) : ActionImage

    /** Icon referenced by image key. */
    data class Key(val imageKey: ImageKey) : ActionImage
}
