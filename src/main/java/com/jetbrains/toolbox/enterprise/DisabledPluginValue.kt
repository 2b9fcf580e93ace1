/*
 * Serializable holder for a disabled plugin's identifier.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
internal data class DisabledPluginValue(val pluginId: String)
