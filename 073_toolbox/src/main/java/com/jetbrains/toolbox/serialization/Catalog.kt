/*
 * Holds a named list of Profile entries. Its write method fills an already opened structure and
 * leaves out fields that still hold their defaults unless the encoder asks for them.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer

@Serializable
data class Catalog(
    val name: String = "",
    val entries: List<Profile>? = null,
) {
    companion object {
        @JvmStatic
        internal fun write(self: Catalog, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Element indices 0 and 1 must match the order in which CatalogSerializer adds the
            // elements to its descriptor.
            if (self.name != "" || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeStringElement(serialDesc, 0, self.name)
            }
            if (self.entries != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    1,
                    ArrayListSerializer(ProfileSerializer),
                    self.entries
                )
            }
        }
    }
}
