/*
 * Serializable enterprise setting that holds a plugin identifier with optional plugin metadata,
 * and converts back to the plain EnterpriseSetting form.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSettingWithPluginInfo(
    @SerialName("value") @Serializable(PluginIdSerializer::class) val pluginId: PluginId,
    val forced: Boolean,
    private val description: String?,
    @Serializable(BuildNumberSerializer::class)
    val pluginVersion: BuildNumber? = null,
    val vendor: String? = null,
    val origin: Origin = Origin.UNKNOWN,
    val channel: String? = null,
) {
    /**
     * The conversion drops pluginVersion, vendor, origin and channel, so only the id string,
     * forced flag and description carry over.
     */
    fun toEnterpriseSetting(): EnterpriseSetting = EnterpriseSetting(pluginId.id, forced, description)
}
