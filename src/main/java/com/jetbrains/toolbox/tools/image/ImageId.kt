/*
 * Wraps an image identifier string as a serializable inline value.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class ImageId(private val id: String)
