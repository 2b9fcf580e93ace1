package com.jetbrains.toolbox.intellij.notifications

import kotlinx.serialization.Serializable

/**
 * Contains all data for the notification presented to the user
 */
@Serializable
data class NotificationPayload(
    val installedPlugins: Set<PluginInfo> = emptySet(),
    val disabledPlugins: Set<PluginInfo> = emptySet(),
    val vmOptionsChanged: Boolean = false,
    val update: Update? = null,
)
