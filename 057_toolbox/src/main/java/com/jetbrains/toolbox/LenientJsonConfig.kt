/*
 * Configures a kotlinx JSON builder to ignore unknown keys and accept lenient input, leaving other
 * settings unchanged.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonBuilder

internal object LenientJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        configure(builder)
    }

    fun configure(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
