/*
 * Holds two serializable tool-update preferences, stored under snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults: no automatic updates, dock restart enabled.
 */
@Serializable
data class ToolsSettings(
	@SerialName("update_all_automatically") var updateAllAutomatically: Boolean = false,
	@SerialName("restart_dock_when_updated") var restartDockWhenUpdated: Boolean = true
)
