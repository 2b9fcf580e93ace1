package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * The JetBrains Academy plugin's id on the plugin marketplace.
 */
val jetBrainsAcademyPluginId = PluginId("com.jetbrains.edu")

/**
 * A plugin a course needs: its id, the folder it unpacks to under the tool's plugins directory,
 * the lowest version that will do, the marketplace channel to take it from, and its display name
 * when known.
 */
data class PluginInfo(
    val pluginId: PluginId,
    val pluginDir: String,
    val minRequiredVersion: BuildNumber,
    val channel: String,
    val pluginName: String?,
)
