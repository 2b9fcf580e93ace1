/*
 * Encodes a DpSize as a structure with width and height elements, and DpSerializer writes each
 * element as a string. Decoding takes the two elements in any order and builds the size only after
 * the decoder reports the end of the structure.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure

internal object DpSizeSerializer : KSerializer<DpSize> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("DpSize") {
        element("width", DpSerializer.descriptor)
        element("height", DpSerializer.descriptor)
    }

    override fun serialize(encoder: Encoder, value: DpSize) {
        encoder.beginStructure(descriptor).apply {
            encodeSerializableElement(descriptor, 0, DpSerializer, value.width)
            encodeSerializableElement(descriptor, 1, DpSerializer, value.height)
            endStructure(descriptor)
        }
    }

    override fun deserialize(decoder: Decoder): DpSize =
        decoder.decodeStructure(descriptor) {
            var width: Dp? = null
            var height: Dp? = null
            // The loop reads element indices until DECODE_DONE, so field order in the input does
            // not matter, and a repeated field keeps its last value.
            loop@ while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> width = decodeSerializableElement(descriptor, 0, DpSerializer)
                    1 -> height = decodeSerializableElement(descriptor, 1, DpSerializer)
                    else -> error("Unexpected index: $index")
                }
            }
            // A missing width or height throws instead of taking a default. For example, input
            // with only width fails with "Missing 'height'".
            DpSize(width = width ?: error("Missing 'width'"), height = height ?: error("Missing 'height'"))
        }
}
