/*
 * Converts a map of accounts into a JSON object, encoding each account with the shared JSON
 * configuration under its map key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Account
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal fun Map<String, Account>.toJsonObject(): JsonObject {
  val jsonElements = buildJsonObject {
    for ((key, value) in this@toJsonObject) {
      put(key, JsonValues.json().encodeToJsonElement(Account.serializer(), value))
    }
  }
  return jsonElements
}
