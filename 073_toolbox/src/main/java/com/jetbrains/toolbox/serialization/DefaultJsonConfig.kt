/*
 * Supplies a Json builder block that parses leniently, skips unknown keys and writes compact
 * output.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

private object DefaultJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        this.configure(builder)
    }

    fun configure(builder: JsonBuilder) {
        // Properties still holding their default values are written out anyway.
        builder.encodeDefaults = true
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.prettyPrint = false
    }
}
