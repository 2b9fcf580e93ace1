package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import kotlinx.serialization.Serializable

@Serializable
sealed class ConfigBase {


    fun encode(): String = ToolboxSettings.json.encodeToString(serializer(), this)
}
