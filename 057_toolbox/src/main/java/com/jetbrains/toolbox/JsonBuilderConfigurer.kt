/*
 * Sets a JSON builder to skip unknown keys when reading, to write default-valued properties, and
 * to indent its output.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

internal object JsonBuilderConfigurer : (JsonBuilder) -> Unit {

    override fun invoke(builder: JsonBuilder) {
        configure(builder)
    }

    fun configure(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
        json.encodeDefaults = true
        json.prettyPrint = true
    }
}
