/*
 * Serializable EncodableBase holding two JSON objects, a config and a state.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class ConfigSnapshot(
  val config: JsonObject,
  val state: JsonObject
) : EncodableBase()
