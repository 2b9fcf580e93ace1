/*
 * Pairs raw image bytes with their type; ImageDataSerializer handles serialization.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.Serializable

@Serializable(with = ImageDataSerializer::class)
class ImageData(
    val content: ByteArray,
    val type: ImageType
)
