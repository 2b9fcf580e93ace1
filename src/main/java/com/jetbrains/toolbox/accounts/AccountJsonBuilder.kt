/*
 * Configures the JSON reader to skip unknown fields and accept loose syntax, and the writer to
 * always include default values.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.json.JsonBuilder

/**
 * Json settings used for stored accounts.
 */
object AccountJsonBuilder : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.encodeDefaults = true
    }
}
