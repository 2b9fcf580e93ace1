package com.jetbrains.toolbox.air.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * How Air stores a recent ship. When shipBundleDescriptor is missing from input, it decodes as null.
 */
@Serializable
internal data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  val shipBundleDescriptor: JsonElement? = null,
  val meta: Map<String, String>,
)
