/*
 * Configures a kotlinx JSON builder to write default values, skip unknown keys, accept lenient
 * input and emit compact output.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

internal object JsonDefaultsConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        configure(builder)
    }

    fun configure(builder: JsonBuilder) {
        builder.encodeDefaults = true
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.prettyPrint = false
    }
}
