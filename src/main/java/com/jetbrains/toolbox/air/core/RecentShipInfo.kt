/*
 * Groups a recent ship's type, parameters, state, optional descriptor and string metadata.
 */
package com.jetbrains.toolbox.air.core

data class RecentShipInfo(
    val shipType: ShipType,
    val shipParams: ShipParams,
    val shipState: ShipState,
    val shipBundleDescriptor: ShipDescriptor?,
    val meta: Map<String, String>,
)
