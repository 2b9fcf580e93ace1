package com.jetbrains.toolbox.platform.image

import kotlinx.serialization.Serializable

/** The image formats the application reads. */
@Serializable
enum class ImageType {
  SVG,
  PNG,
}
