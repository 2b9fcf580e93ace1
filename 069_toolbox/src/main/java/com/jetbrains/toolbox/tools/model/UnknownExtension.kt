/*
 * Carries an unparsed JSON object as either a channel or a tool extension.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class UnknownExtension(val obj: JsonObject) : ChannelExtension, ToolExtension
