package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.tinylog.kotlin.Logger

/**
 * Reads the install commands given on the command line: base64-encoded JSON.
 */
class InstallCommandFactory {
  /** The commands, or null when [encodedCommands] is not a valid encoding of them. */
  fun create(encodedCommands: String): InstallCommands? = try {
    InstallCommands.decode(encodedCommands) { bytes ->
      @Suppress("UNCHECKED_CAST")
      toValue(Json.parseToJsonElement(bytes.decodeToString())) as? Map<String, Any?> ?: error("install commands are not a JSON object")
    }
  } catch (e: Exception) {
    Logger.warn(e, "Cannot read install commands")
    null
  }

  // JSON values as the command coders read them: objects as maps, arrays as lists, whole numbers
  // as Int (or Long when they do not fit), and strings and booleans as they are.
  private fun toValue(element: JsonElement): Any? = when (element) {
    JsonNull -> null
    is JsonObject -> element.mapValues { toValue(it.value) }
    is JsonArray -> element.map { toValue(it) }
    is JsonPrimitive -> when {
      element.isString -> element.content
      element.booleanOrNull != null -> element.booleanOrNull
      element.intOrNull != null -> element.intOrNull
      element.longOrNull != null -> element.longOrNull
      else -> element.content.toDouble()
    }
  }
}
