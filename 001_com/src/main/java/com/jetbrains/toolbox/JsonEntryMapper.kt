/*
 * Maps a JsonElement map entry to a key/string pair using jsonValueToString, whose result may be
 * null.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement

object JsonEntryMapper : (Map.Entry<String, JsonElement>) -> Pair<String, String?> {
  override fun invoke(entry: Map.Entry<String, JsonElement>): Pair<String, String?> {
    return entry.key to jsonValueToString(entry.value)
  }
}
