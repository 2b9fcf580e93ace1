/*
 * Turns one JSON object entry into a pair of its key and the string that JsonUtils.getStringOr
 * derives from its value.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement

internal object JsonEntryToPair : kotlin.jvm.functions.Function1<Map.Entry<String, JsonElement>, kotlin.Pair<String, String>> {
    override fun invoke(entry: Map.Entry<String, JsonElement>): kotlin.Pair<String, String> {
        return kotlin.Pair<String, String>(entry.key, JsonUtils.getStringOr(entry.value))
    }
}
