/*
 * Defines the saveSettings request; settings has no default, so decoding fails when it is missing.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("saveSettings")
class SaveSettingsRequest(
        val settings: AppSettings
) : SerializableBase()
