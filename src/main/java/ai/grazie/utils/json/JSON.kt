/*
 * Wraps a kotlinx Json instance under two names for each direction; decodeFromString and
 * encodeToString forward to parse and string.
 */
package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * The JSON format of the client library: unknown keys are skipped and defaults are written.
 */
class JSON(val json: Json) {
  fun <T> parse(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)

  fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

  fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T = parse(deserializer, string)

  fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String = string(serializer, value)

  companion object {
    val Default: JSON = JSON(Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
      // Null properties are not written, and a missing nullable property reads as null.
      explicitNulls = false
    })
  }
}
