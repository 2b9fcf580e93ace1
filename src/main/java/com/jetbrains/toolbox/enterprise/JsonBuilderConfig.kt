/*
 * Configures a kotlinx JSON builder to accept unknown keys and lenient input while still encoding
 * default values.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.json.JsonBuilder

internal object JsonBuilderConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        with(builder) {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }
    }
}
