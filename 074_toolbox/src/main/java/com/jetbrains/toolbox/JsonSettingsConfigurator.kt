/*
 * Configures a JSON builder to ignore unknown keys, encode default values and pretty-print its
 * output.
 */
package com.jetbrains.toolbox

import c.b.e.JsonBuilder

object JsonSettingsConfigurator : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        builder.prettyPrint = true
    }
}
