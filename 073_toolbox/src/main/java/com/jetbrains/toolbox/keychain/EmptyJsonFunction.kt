package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.function.Function

/**
 * A [java.util.function.Function] that always returns an empty [JsonObject].
 */
internal object EmptyJsonFunction : Function<String, JsonElement> {
    override fun apply(key: String): JsonElement = JsonObject(emptyMap())
}
