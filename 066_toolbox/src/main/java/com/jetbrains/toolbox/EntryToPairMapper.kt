/*
 * Turns a JSON map entry into a pair of its key and the string JsonCodec.stringValue gives for its
 * value.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement

object EntryToPairMapper : Function1<Map.Entry<String, JsonElement>, Pair<String, String>> {
    override fun invoke(entry: Map.Entry<String, JsonElement>) = entry.key to JsonCodec.stringValue(entry.value)
}
