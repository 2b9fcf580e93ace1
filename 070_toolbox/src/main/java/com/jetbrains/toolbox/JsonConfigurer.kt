/*
 * Builder block for a kotlinx Json instance that ignores unknown keys, writes properties that hold
 * default values, and produces indented output.
 */
package com.jetbrains.toolbox

internal object JsonConfigurer : kotlin.jvm.functions.Function1<kotlinx.serialization.json.JsonBuilder, kotlin.Unit> {
    override fun invoke(builder: kotlinx.serialization.json.JsonBuilder): kotlin.Unit {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        builder.prettyPrint = true
        return kotlin.Unit.INSTANCE
    }
}
