package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.emptyObject

/**
 * Setting message with an integer priority.
 *
 * @param type -- Name of setting.
 * @param payload -- Setting JSON payload.
 * @param priority -- Priority, 1 by default.
 */
@Serializable
data class IntSetting(
    override val type: String,
    override var payload: JsonObject = emptyObject,
    val priority: Int = 1
) : JsonMessage()
