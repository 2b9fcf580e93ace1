package com.jetbrains.keychain

import com.jetbrains.toolbox.common.jsonx
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The JSON format of the secure settings file: the program's own.
 */
internal val Jsonx get() = jsonx

/**
 * The element as an object; null for a primitive or an array.
 */
internal fun JsonElement.toObject(): JsonObject? = this as? JsonObject
