/*
 * Maps any string to a new empty JSON object, filling in absent service entries.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonElement
import c.b.e.JsonObject
import java.util.function.Function

internal object EmptyJsonFunction : Function<String, JsonElement> {
    override fun apply(t: String): JsonElement {
        return JsonObject(emptyMap())
    }
}
