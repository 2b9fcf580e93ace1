/*
 * Wraps a URL string as an inline serializable value, serialized through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class DataUrl(@Serializable(with = FeedInterningStringSerializer::class) val value: String)
