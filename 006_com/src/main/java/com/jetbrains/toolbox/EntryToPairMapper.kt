/*
 * Turns a JSON map entry into its key paired with the string EmptyJson.stringify gives for its
 * value.
 */
package com.jetbrains.toolbox

import com.google.gson.JsonElement

internal object EntryToPairMapper : (Map.Entry<String, JsonElement>) -> Pair<String, String> {
    override fun invoke(entry: Map.Entry<String, JsonElement>): Pair<String, String> =
        entry.key to EmptyJson.stringify(entry.value)
}
