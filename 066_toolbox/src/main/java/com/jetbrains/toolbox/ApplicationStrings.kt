package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings
import kotlinx.serialization.Serializable

@Serializable
sealed class ApplicationStrings {
    // Encodes this instance with the serializer of the sealed base class.
    fun serialize(): String {
        return ToolboxSettings.json.encodeToString(serializer(), this)
    }
}
