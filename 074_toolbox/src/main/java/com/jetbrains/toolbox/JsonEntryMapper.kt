/*
 * Turns a map entry into a key-to-text pair through jsonToString; one shared instance serves every
 * caller.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement

internal class JsonEntryMapper : (Map.Entry<String, JsonElement>) -> Pair<String, String> {
  override fun invoke(entry: Map.Entry<String, JsonElement>): Pair<String, String> {
    return entry.key to entry.value.jsonToString()
  }

  companion object {
    val instance = JsonEntryMapper()
  }
}
