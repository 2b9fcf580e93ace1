/*
 * Holds two update preferences under snake_case keys: automatic updating defaults off, and
 * restarting defaults on.
 */
package com.jetbrains.toolbox.model

import c.b.SerialName
import c.b.Serializable

@Serializable
data class UpdateSettings(@SerialName(value = "update_all_automatically") val updateAllAutomatically: Boolean = false,

                              @SerialName(value = "restart_dock_when_updated") val restartDockWhenUpdated: Boolean = true)
