/*
 * A required key and value pair. write encodes both strings unconditionally as elements 0 and 1,
 * since neither field has a default to skip.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder

@Serializable
data class NamedValue(
    val key: String,
    val value: String
) {
    companion object {
        @JvmStatic
        internal fun write(self: NamedValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.key)
            output.encodeStringElement(serialDesc, 1, self.value)
        }
    }
}
