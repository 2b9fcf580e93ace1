/*
 * Serializable tool notifications holding an optional ideExpiration entry, null when absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class ToolNotifications(
        val ideExpiration: ToolNotification? = null,
)
