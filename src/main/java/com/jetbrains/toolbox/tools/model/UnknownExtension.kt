package com.jetbrains.toolbox.tools.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents an unknown extension.
 *
 * @property obj The JSON object containing the unknown extension data.
 */
@Serializable
@JvmInline
value class UnknownExtension(
  val obj: JsonObject,
) : ChannelExtension, ToolExtension
