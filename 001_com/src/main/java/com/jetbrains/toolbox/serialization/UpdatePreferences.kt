/*
 * Holds two update flags, serialized under snake_case names.
 */
package com.jetbrains.toolbox.serialization

@kotlinx.serialization.Serializable
public data class UpdatePreferences public constructor(@kotlinx.serialization.SerialName("update_all_automatically") public val updateAllAutomatically: Boolean = false, @kotlinx.serialization.SerialName("restart_dock_when_updated") public val restartDockWhenUpdated: Boolean = true)
