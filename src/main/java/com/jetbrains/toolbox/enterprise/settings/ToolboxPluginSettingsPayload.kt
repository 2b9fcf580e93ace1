/*
 * Serializable pair of a setting value and whether it is forced.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
data class ToolboxPluginSettingsPayload(val value: String, val forced: Boolean)
