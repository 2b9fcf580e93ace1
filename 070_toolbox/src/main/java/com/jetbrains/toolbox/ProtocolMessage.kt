package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import kotlinx.serialization.Serializable

@Serializable
sealed class ProtocolMessage {

    /**
     * Encodes this message as JSON with the shared serializer configuration.
     */
    fun toJson(): String {
        return ToolboxSettings.json.encodeToString(serializer(), this)
    }

}
