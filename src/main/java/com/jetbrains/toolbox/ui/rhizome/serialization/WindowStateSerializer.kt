/*
 * Converts the app's WindowState to and from a three-element structure of placement, position and
 * size. Each element is delegated to its own serializer, and positions go through
 * WindowPositionSerializer. deserialize accepts the elements in any order but requires all three.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.ui.rhizome.models.WindowState
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object WindowStateSerializer : KSerializer<WindowState> {
    /**
     * The indices are 0 placement, 1 position and 2 size, and they must match the literal indices
     * used in serialize and deserialize.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.toolbox.ui.rhizome.WindowState") {
        // None of these elements is marked optional, and deserialize also throws when any one of
        // them is absent.
        element("placement", WindowPlacementSerializer.descriptor)
        element("position", WindowPositionSerializer.descriptor)
        element("size", DpSizeSerializer.descriptor)
    }
    override fun serialize(encoder: Encoder, value: WindowState) = encoder.encodeStructure(descriptor) {
        encodeSerializableElement(descriptor, 0, WindowPlacementSerializer, value.placement)
        encodeSerializableElement(descriptor, 1, WindowPositionSerializer, value.position)
        encodeSerializableElement(descriptor, 2, DpSizeSerializer, value.size)
    }
    override fun deserialize(decoder: Decoder): WindowState = decoder.decodeStructure(descriptor) {
        var placement: WindowPlacement? = null
        var position: WindowPosition? = null
        var size: DpSize? = null
        // Elements are gathered until DECODE_DONE, so their order in the input is free. A
        // duplicate element replaces the earlier value, and an index beyond 2 throws.
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break
                0 -> placement = decodeSerializableElement(descriptor, index, WindowPlacementSerializer)
                1 -> position = decodeSerializableElement(descriptor, index, WindowPositionSerializer)
                2 -> size = decodeSerializableElement(descriptor, index, DpSizeSerializer)
                else -> error("Unexpected index: $index")
            }
        }
        // No default is substituted for a missing field. Each missing field throws an
        // IllegalStateException that names it, so a partial saved state fails instead of yielding
        // a half-built WindowState.
        WindowState(
            placement = placement ?: error("Missing 'placement'"),
            position = position ?: error("Missing 'position'"),
            size = size ?: error("Missing 'size'"),
        )
    }
}
