/*
 * Serializable enterprise setting with a string value, a forced flag and an optional description.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSetting(
    val value: String,
    val forced: Boolean,
    private val description: String?
) {

    /**
     * The value string becomes a PluginId, and the plugin version, vendor, origin and channel keep
     * their defaults.
     */
    fun toEnterpriseSettingWithPluginInfo(): EnterpriseSettingWithPluginInfo =
        EnterpriseSettingWithPluginInfo(PluginId(value), forced, description)
}
