/*
 * Builds a JsonObject from a map of AuthSession values, encoding each value with the shared json
 * instance under its original key.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.JsonObjectBuilder
import com.jetbrains.toolbox.serialization.AuthSession

fun Map<String, AuthSession>.toJsonObject(): JsonObject {
    val builder = JsonObjectBuilder()
    for ((key, value) in this) {
        builder.put(key, json.encodeToJsonElement(AuthSession.Companion.serializer(), value))
    }
    return builder.build()
}
