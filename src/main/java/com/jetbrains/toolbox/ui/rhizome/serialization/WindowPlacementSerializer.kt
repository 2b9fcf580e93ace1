/*
 * Maps each WindowPlacement constant to its own name as a string and back, so a stored placement
 * reads back as the same constant.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.window.WindowPlacement
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object WindowPlacementSerializer : KSerializer<WindowPlacement> {
    override val descriptor = PrimitiveSerialDescriptor("androidx.compose.ui.window.WindowPlacement", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: WindowPlacement) {
        // This when covers every WindowPlacement constant without an else, so a new constant would
        // stop this from compiling until it gets a name.
        val placement = when (value) {
            WindowPlacement.Floating -> "Floating"
            WindowPlacement.Maximized -> "Maximized"
            WindowPlacement.Fullscreen -> "Fullscreen"
        }
        encoder.encodeString(placement)
    }

    /**
     * Names are case-sensitive, so any other string, such as "maximized", throws.
     */
    override fun deserialize(decoder: Decoder): WindowPlacement =
        when (val name = decoder.decodeString()) {
            "Floating" -> WindowPlacement.Floating
            "Maximized" -> WindowPlacement.Maximized
            "Fullscreen" -> WindowPlacement.Fullscreen
            else -> error("Unknown WindowPlacement: '$name'. Expected one of [Floating, Maximized, Fullscreen].")
        }
}
