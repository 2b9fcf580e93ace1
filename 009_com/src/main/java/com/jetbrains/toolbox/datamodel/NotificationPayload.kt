/*
 * Serializable summary of plugin, VM option and update changes for a notification, which can also
 * be built from an enterprise payload plus an update.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
    val installedPlugins: Set<PluginInfo> = emptySet(),
    val disabledPlugins: Set<PluginInfo> = emptySet(),
    val vmOptionsChanged: Boolean = false,
    val update: Update? = null
) {
    /**
     * True only when every field still holds its default value.
     */
    val isEmpty: Boolean
        get() = installedPlugins.isEmpty() && disabledPlugins.isEmpty() && !vmOptionsChanged && update == null

    /**
     * A null enterprise payload gives empty sets and false, so only the update can make the result
     * non-empty.
     */
    constructor(
        enterprisePayload: EnterpriseNotificationPayload?,
        update: Update?
    ) : this(
        installedPlugins = enterprisePayload?.installedPlugins ?: emptySet(),
        disabledPlugins = enterprisePayload?.disabledPlugins ?: emptySet(),
        vmOptionsChanged = enterprisePayload?.vmOptionsChanged ?: false,
        update = update
    )
}
