package ai.grazie.utils.json

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A JSON object as the client library passes it around (a JSON schema, say).
 */
@Serializable
@JvmInline
value class JSONObject(val json: JsonObject) {
  override fun toString(): String = json.toString()
}
