package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.emptyObject

/**
 * Setting message with a boolean flag.
 *
 * @param type -- Name of setting.
 * @param payload -- Setting JSON payload.
 * @param isEnabled -- Flag value, true by default.
 */
@Serializable
data class BoolSetting(
    override val type: String,
    override var payload: JsonObject = emptyObject,
    val isEnabled: Boolean = true
) : JsonMessage()
