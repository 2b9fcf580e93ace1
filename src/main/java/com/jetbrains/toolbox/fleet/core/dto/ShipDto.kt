package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

/**
 * A ship the Fleet Dock reports; [shipState] is missing while the ship runs no workspace.
 */
@Serializable
data class ShipDto(val shipState: ShipStateDto? = null)

/**
 * The workspace a ship runs, and where it listens.
 */
@Serializable
data class ShipStateDto(val workspaceId: String, val workspaceHost: String, val workspacePort: Int)
