/*
 * Maps each ImageType to its file extension and media type, and resolves an ImageId through the
 * shared ImageManager.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

/**
 * The when has no else branch, so a new ImageType must be mapped here and in mediaType before the
 * code compiles.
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

/**
 * Gives null both when INSTANCE is unset and when the manager's resolve returns null.
 */
fun ImageId.resolve(): ImageData? = ImageManager.INSTANCE?.resolve(this)
