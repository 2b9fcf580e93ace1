package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.buildJsonObject
import com.jetbrains.toolbox.serialization.Session

/**
 * Encodes every session of the map into a JSON object, under the session's key.
 *
 * @receiver the sessions to encode.
 * @return the JSON object holding the encoded sessions.
 */
fun Map<String, Session>.toJsonObject(): JsonObject {
    return buildJsonObject {
        forEach { (k, v) ->
            put(k, JsonSupport.json().encodeToJsonElement(Session.serializer(), v))
        }
    }
}
