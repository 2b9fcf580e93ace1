/*
 * Serializable Channel subtype carrying a name, mutable JSON params and an enabled flag.
 */
package com.jetbrains.toolbox.model

import c.b.Serializable
import c.b.e.JsonObject
import com.jetbrains.toolbox.emptyObject

/**
 * Params default to an empty JSON object and enabled defaults to true.
 */
@Serializable
data class BooleanSetting(override val name: String, override var params: JsonObject = emptyObject(), val enabled: Boolean = true) : Channel()
