/*
 * Converts a Compose WindowPosition to and from a structure made of a string "type" tag and
 * optional x, y and alignment elements. Dp values go through DpSerializer and alignments through
 * AlignmentSerializer. serialize writes the tag and only the elements that the variant carries.
 * deserialize collects elements in whatever order the decoder yields them into nullable locals. It
 * then chooses the variant by its tag and throws if a field that variant needs is absent.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object WindowPositionSerializer : KSerializer<WindowPosition> {
    /**
     * Element indices follow declaration order: 0 type, 1 x, 2 y, 3 alignment. serialize and
     * deserialize address elements by these numbers, so reordering the declarations breaks both.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("androidx.compose.ui.window.WindowPosition") {
        element("type", PrimitiveSerialDescriptor("type", PrimitiveKind.STRING))
        // x, y and alignment are optional because each variant writes only its own fields, for
        // example an aligned position has no x or y.
        element("x", DpSerializer.descriptor, isOptional = true)
        element("y", DpSerializer.descriptor, isOptional = true)
        element("alignment", AlignmentSerializer.descriptor, isOptional = true)
    }
    override fun serialize(encoder: Encoder, value: WindowPosition) = encoder.encodeStructure(descriptor) {
        when (value) {
            is WindowPosition.Absolute -> {
                encodeStringElement(descriptor, 0, "absolute")
                encodeSerializableElement(descriptor, 1, DpSerializer, value.x)
                encodeSerializableElement(descriptor, 2, DpSerializer, value.y)
            }

            is WindowPosition.Aligned -> {
                encodeStringElement(descriptor, 0, "aligned")
                encodeSerializableElement(descriptor, 3, AlignmentSerializer, value.alignment)
            }

            // PlatformDefault is a singleton object, so it is matched by equality and only its tag
            // is written.
            WindowPosition.PlatformDefault -> {
                encodeStringElement(descriptor, 0, "platformDefault")
            }
        }
    }
    override fun deserialize(decoder: Decoder): WindowPosition = decoder.decodeStructure(descriptor) {
        var type: String? = null
        var alignment: Alignment? = null
        var x: Dp? = null
        var y: Dp? = null
        // The loop reads until DECODE_DONE, so element order in the input does not matter. A
        // repeated element overwrites the earlier value.
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break
                0 -> {
                    type = decodeStringElement(descriptor, index)
                }

                1 -> {
                    x = decodeSerializableElement(descriptor, index, DpSerializer)
                }

                2 -> {
                    y = decodeSerializableElement(descriptor, index, DpSerializer)
                }

                3 -> {
                    alignment = decodeSerializableElement(descriptor, index, AlignmentSerializer)
                }

                else -> error("Unexpected index: $index")
            }
        }
        // The tag alone picks the variant, and elements that variant does not use are ignored. For
        // example, "aligned" with x set but no alignment throws the missing-alignment error. A
        // missing tag leaves type null and falls to the last branch.
        when (type) {
            "absolute" -> WindowPosition.Absolute(
                x = x ?: error("Missing 'x' for WindowPosition.Absolute"),
                y = y ?: error("Missing 'y' for WindowPosition.Absolute"),
            )

            "aligned" -> WindowPosition.Aligned(
                alignment = alignment ?: error("Missing 'alignment' for WindowPosition.Aligned")
            )

            "platformDefault" -> WindowPosition.PlatformDefault
            else -> error("Missing or unknown 'type' for WindowPosition: '$type'")
        }
    }
}
