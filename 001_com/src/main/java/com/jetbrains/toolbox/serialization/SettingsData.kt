/*
 * Serializable settings with defaults for every field; value is stored under the key
 * default_open_item.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SettingsData(val enabled: Boolean = false, val name: String = "", @SerialName("default_open_item") var value: OpenItem? = null)
