package com.jetbrains.toolbox.air.core

import kotlinx.serialization.Serializable

/**
 * Air's recent ships. Map keys and values are encoded by ShipIdSerializer and RecentShipInfoSerializer respectively.
 */
@Serializable
internal data class ShipsStateData(
  val ships: Map<@Serializable(with = ShipIdSerializer::class) ShipId, @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>,
)
