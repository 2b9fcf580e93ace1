/*
 * Pairs two required strings and always writes both, at element indices 0 and 1, for
 * TextPairSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
data class TextPair(val first: String, val second: String) {
    companion object {
    @JvmStatic fun write(self: TextPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        output.encodeStringElement(serialDesc, 0, self.first)
        output.encodeStringElement(serialDesc, 1, self.second)
    }
}
}
