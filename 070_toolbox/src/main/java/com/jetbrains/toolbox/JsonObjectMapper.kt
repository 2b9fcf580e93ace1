package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccessToken2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Maps every entry to a JSON object member under its key.
 */
fun Map<String, AccessToken2>.toJsonObject(): JsonObject {
    return buildJsonObject {
        for ((key, value) in this@toJsonObject) {
            put(key, JsonUtils.json.encodeToJsonElement(AccessToken2.serializer(), value))
        }
    }
}
