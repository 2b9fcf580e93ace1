package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON config to serialize in a way which is good for a person to read
 */
internal object PrettyJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.encodeDefaults = false
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.isLenient = true
        jsonBuilder.prettyPrint = true
    }
}
