package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.JsonHelper

/**
 * Simple boolean setting node.
 */
@Serializable
data class BooleanSetting(
  override val type: String,
  override var json: JsonObject = JsonHelper.getEmptyObject(),
  val enabled: Boolean = true
) : JsonSettings()
