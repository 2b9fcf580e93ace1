package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Corresponds to a single VSC setting.
 */
@Serializable
data class VscSetting(val content: JsonObject)
