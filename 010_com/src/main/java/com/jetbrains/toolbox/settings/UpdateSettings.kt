package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the configuration settings for application updates.
 *
 * @property filter A filter defining the criteria for selecting updates.
 * @property installAutomatically A flag indicating whether updates should be installed
 * automatically.
 */
@Serializable
data class UpdateSettings(
    val filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically")
    val installAutomatically: Boolean = true
)
