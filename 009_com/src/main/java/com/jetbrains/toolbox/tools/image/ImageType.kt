package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.MediaType

/**
 * Pairs each supported image format with its media type and file extension.
 */
enum class ImageType(val mediaType: MediaType, val fileExtension: FileExtension) {
    SVG(MediaType.SVG, FileExtension("svg")),
    PNG(MediaType.PNG, FileExtension("png"))
}
