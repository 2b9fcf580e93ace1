/*
 * Wraps an image identifier string in an inline, serializable value class.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class ImageId(
    val id: String
)
