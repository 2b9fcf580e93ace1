/*
 * Wraps a raw JSON object as an inline-serialized extension for both channels and tools.
 */
package com.jetbrains.toolbox.tools.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class UnknownExtension(
    val obj: JsonObject,
) : ChannelExtension, ToolExtension
