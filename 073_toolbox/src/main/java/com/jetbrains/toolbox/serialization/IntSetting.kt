package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.JsonHelper

/**
 * Simple integer setting node.
 */
@Serializable
data class IntSetting(
  override val type: String,
  override var json: JsonObject = JsonHelper.getEmptyObject(),
  val value: Int = 1
) : JsonSettings()
