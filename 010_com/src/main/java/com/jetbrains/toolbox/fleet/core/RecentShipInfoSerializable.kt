/*
 * Describes one recent ship as plain strings and string maps for kotlinx.serialization.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The descriptor is encoded by a contextual serializer that must be registered at runtime; if the
 * field is missing from the input, it decodes as null.
 */
@Serializable
internal data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  @Contextual val shipBundleDescriptor: ShipDescriptor? = null,
  val meta: Map<String, String>,
)
