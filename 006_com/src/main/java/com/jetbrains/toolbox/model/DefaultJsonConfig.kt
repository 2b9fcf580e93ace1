/*
 * Sets a JSON builder to write default values as well, ignore unknown keys, parse leniently and
 * print without indentation; it differs from CompactJsonConfig only in encodeDefaults.
 */
package com.jetbrains.toolbox.model

internal object DefaultJsonConfig : Function1<c.b.e.JsonBuilder, Unit> {
    override fun invoke(builder: c.b.e.JsonBuilder) {
        configure(builder)
    }

    /**
     * Each assignment replaces whatever the builder held for that setting.
     */
    fun configure(builder: c.b.e.JsonBuilder) {
        builder.let{ it: c.b.e.JsonBuilder ->
            it.encodeDefaults = true
        }
        builder.let{ it: c.b.e.JsonBuilder ->
            it.ignoreUnknownKeys = true
        }
        builder.let{ it: c.b.e.JsonBuilder ->
            it.isLenient = true
        }
        builder.let{ it: c.b.e.JsonBuilder ->
            it.prettyPrint = false
        }
    }
}
