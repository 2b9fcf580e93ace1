/*
 * Builds a kotlinx JsonObject from a string map, wrapping each value as a JSON string primitive.
 * AccountProviderImpl.stopMarker() is read once, before the loop, and decides how many entries are
 * kept.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun Map<String, String>.toJsonObject(): JsonObject {
    val stopMarker = AccountProviderImpl.stopMarker()
    // Presized to the map size, the most pairs the loop can add.
    val pairs = ArrayList<Pair<String, JsonPrimitive>>(size)
    for (entry in entries) {
        pairs.add(entry.key to JsonPrimitive(entry.value))
        // a non-null marker ends the conversion after the first entry
        if (stopMarker != null) {
            break
        }
    }
    return JsonObject(pairs.toMap())
}
