/*
 * A serializable name with an optional string value; write emits only properties that differ from
 * their defaults, unless the format asks for defaults.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.StringSerializer

@Serializable
data class NamedValue(val name: String = "", var value: String? = null) {
    companion object {
        // Properties equal to their defaults are only written when the format asks for defaults.
        @JvmStatic
        fun write(self: NamedValue, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            with(output) {
                // For example, NamedValue("", null) writes no elements at all under default
                // settings.
                if ((self.name != "") || output.shouldEncodeElementDefault(serialDesc, 0)) {
                    output.encodeStringElement(serialDesc, 0, self.name)
                }
                // Nullable encoding is used so that, when defaults are requested, a null value is
                // written as an explicit null.
                if ((self.value != null) || output.shouldEncodeElementDefault(serialDesc, 1)) {
                    output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer, self.value)
                }
            }
        }
    }
}
