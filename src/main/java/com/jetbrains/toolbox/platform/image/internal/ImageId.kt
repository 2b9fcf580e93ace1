/*
 * Wraps an image id string, inlined on the JVM and serialized as that string.
 */
package com.jetbrains.toolbox.platform.image.internal

import org.jetbrains.annotations.ApiStatus
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@ApiStatus.Internal
@JvmInline
@Serializable
value class ImageId(val id: String)
