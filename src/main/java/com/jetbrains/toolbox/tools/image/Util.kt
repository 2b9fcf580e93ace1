/*
 * Maps each image type to its file extension and media type, and resolves image ids through the
 * image manager registered in ImageManager.INSTANCE.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

/**
 * This when has no else branch, so adding an ImageType value makes compilation fail until it gets
 * a mapping here.
 */
val ImageType.fileExtension: FileExtension
    get() = when (this) {
        ImageType.SVG -> FileExtension("svg")
        ImageType.PNG -> FileExtension("png")
    }

val ImageType.mediaType: MediaType
    get() = when (this) {
        ImageType.SVG -> MediaTypes.Image.SVG
        ImageType.PNG -> MediaTypes.Image.PNG
    }

fun ImageId.resolve(): ImageData? {
    // Returns null when no manager has been set; otherwise the manager's resolve result is
    // returned as is.
    return ImageManager.INSTANCE?.resolve(this)
}
