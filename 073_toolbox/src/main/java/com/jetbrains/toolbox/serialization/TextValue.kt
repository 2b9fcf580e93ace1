/*
 * Holds a text with an optional hint, both with default values, and writes only the fields that
 * differ from those defaults through TextValueSerializer.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = TextValueSerializer::class)
data class TextValue(
    val text: String = "",
    val hint: String? = null,
) {
    // Builds an instance from the fields flagged in seen1; fields not flagged keep their defaults
    constructor(seen1: Int, text: String?, hint: String?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        text = if ((seen1 and 1) != 0) text ?: "" else "",
        hint = if ((seen1 and 2) != 0) hint else null,
    )

    /**
     * TextValueSerializer.serialize opens the structure, calls write, then closes the structure.
     */
    companion object {
        @JvmStatic
        fun write(value: TextValue, output: CompositeEncoder, descriptor: SerialDescriptor) {
            // A field equal to its default is skipped unless the format asks to encode defaults.
            // With default settings, TextValue() writes an empty structure, and that decodes back
            // to TextValue() because seen1 stays 0.
            if (value.text != "" || output.shouldEncodeElementDefault(descriptor, 0)) {
                output.encodeStringElement(descriptor, 0, value.text)
            }
            if (value.hint != null || output.shouldEncodeElementDefault(descriptor, 1)) {
                output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.hint)
            }
        }
    }
}
