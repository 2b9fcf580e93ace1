/*
 * Configures a Json builder for single-line output that omits default-valued fields, ignores
 * unknown keys and parses leniently.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

internal object CompactJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.encodeDefaults = false
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.isLenient = true
        jsonBuilder.prettyPrint = false
    }
}
