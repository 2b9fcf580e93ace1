package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * Version 1 of the enabled plugin options data.
 *
 * @param autoInstalledPlugins A list of [PluginInstallDataV1]s for the auto-installed plugins.
 */
@Serializable
class EnabledPluginOptionsV1(
    val autoInstalledPlugins: List<PluginInstallDataV1> = emptyList()
) {
    override fun toString(): String =
        "EnabledPluginOptionsV1(autoInstalledPlugins=$autoInstalledPlugins)"

    /**
     * Delegating to the list keeps the hash consistent with equals, which compares only this list.
     */
    override fun hashCode(): Int = autoInstalledPlugins.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnabledPluginOptionsV1) return false
        // Entry order matters, so the same plugins reordered are not equal.
        if (autoInstalledPlugins != other.autoInstalledPlugins) return false
        return true
    }
}
