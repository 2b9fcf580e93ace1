/*
 * Configures a Json builder for single-line output that writes every field, defaults included,
 * ignores unknown keys and parses leniently.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

internal object DefaultJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.encodeDefaults = true
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.isLenient = true
        jsonBuilder.prettyPrint = false
    }
}
