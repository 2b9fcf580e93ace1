package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

/** The media type of data URIs of this format. */
val ImageType.mediaType: MediaType
  get() = when (this) {
    ImageType.SVG -> MediaTypes.Image.SVG
    ImageType.PNG -> MediaTypes.Image.PNG
  }

/** The extension of files of this format. */
val ImageType.fileExt: FileExtension
  get() = when (this) {
    ImageType.SVG -> FileExtension("svg")
    ImageType.PNG -> FileExtension("png")
  }
