/*
 * Lists the supported image formats, SVG and PNG, each paired with its media type and file
 * extension.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

enum class ImageType(val mediaType: MediaType, val fileExtension: FileExtension) {
    SVG(MediaTypes.Image.SVG, FileExtension("svg")),
    PNG(MediaTypes.Image.PNG, FileExtension("png"))
}
