/*
 * Holds the details of one loaded plugin as a kotlinx.serialization record, with the plugin id and
 * version encoded through their own serializers.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.PluginIdSerializer
import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so a missing vendor or channel becomes null
 * and a missing origin becomes Origin.UNKNOWN; pluginId and pluginVersion have no default and must
 * be present.
 */
@Serializable
data class LoadedPluginInfo(
    /**
     * Unique plugin id
     */
    @Serializable(with = PluginIdSerializer::class)
    val pluginId: PluginId,

    @Serializable(with = BuildNumberSerializer::class)
    val pluginVersion: BuildNumber,

    val vendor: String? = null,

    val origin: Origin = Origin.UNKNOWN,

    /**
     * Channel the plugin was installed from, null if none.
     */
    val channel: String? = null
)
