/*
 * Yields a new empty JSON object for any key, the computeIfAbsent default for services not yet
 * stored.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonElement
import c.b.e.JsonObject
import java.util.function.Function

object EmptyJsonObjectFactory : Function<String, JsonElement> {
  override fun apply(outerKey: String): JsonElement {
    return JsonObject(mapOf())
  }
}
