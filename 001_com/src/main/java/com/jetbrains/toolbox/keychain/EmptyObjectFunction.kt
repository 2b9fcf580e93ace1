package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import java.util.function.Function

// Supplies an empty object for a service that has no stored accounts yet.
internal object EmptyObjectFunction : Function<String, JsonElement> {
    override fun apply(t: String): JsonElement {
        return JsonObject(mapOf())
    }
}
