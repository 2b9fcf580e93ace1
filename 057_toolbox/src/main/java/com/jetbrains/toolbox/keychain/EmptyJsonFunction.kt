package com.jetbrains.toolbox.keychain

import java.util.function.Function
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Provides an empty JSON object when no existing payload is available.
 */
internal object EmptyJsonFunction : Function<String, JsonElement> {
  override fun apply(param: String): JsonElement = JsonObject(emptyMap())
}
