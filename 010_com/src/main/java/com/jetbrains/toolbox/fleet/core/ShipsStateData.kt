/*
 * Wraps the map of recent ships keyed by ship ID, encoding the keys and values through custom
 * serializers.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Serializable

@Serializable
internal data class ShipsStateData(
  val ships: Map<@Serializable(with = ShipIdSerializer::class) ShipId, @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>,
)
