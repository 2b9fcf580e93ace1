package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginId

/**
 * Wraps a plugin ID in double quotes.
 */
private val QuotedPluginIdTransform: (PluginId) -> CharSequence = { "\"$it\"" }
