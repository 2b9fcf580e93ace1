/*
 * Stores a Compose Alignment as the string name of one of its nine presets and reads it back from
 * that name. One name-to-alignment table drives both directions: decoding looks names up in it and
 * encoding uses its inverse, so one new entry covers both.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.Alignment
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A serializer for [Alignment] that only uses the public presets as input. Support for custom alignments is not provided.
 */
object AlignmentSerializer : KSerializer<Alignment> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("androidx.compose.ui.Alignment", PrimitiveKind.STRING)

    private val nameToAlignment: Map<String, Alignment> = mapOf(
        "TopStart" to Alignment.TopStart,
        "TopCenter" to Alignment.TopCenter,
        "TopEnd" to Alignment.TopEnd,
        "CenterStart" to Alignment.CenterStart,
        "Center" to Alignment.Center,
        "CenterEnd" to Alignment.CenterEnd,
        "BottomStart" to Alignment.BottomStart,
        "BottomCenter" to Alignment.BottomCenter,
        "BottomEnd" to Alignment.BottomEnd,
    )

    /**
     * The inverse is built once from the table, so any Alignment not equal to one of the nine keys
     * has no name here.
     */
    private val alignmentToName: Map<Alignment, String> = nameToAlignment.entries.associate { (name, alignment) -> alignment to name }

    override fun serialize(encoder: Encoder, value: Alignment) {
        // Custom alignments fail here, so nothing is written that deserialize could not read back.
        val name = alignmentToName[value]
            ?: error("Unsupported Alignment instance: $value. Use one of the standard Alignment constants.")
        encoder.encodeString(name)
    }

    override fun deserialize(decoder: Decoder): Alignment {
        val name = decoder.decodeString()
        // Matching is exact and case-sensitive, so "center" or an empty string throws and lists
        // the accepted names.
        return nameToAlignment[name]
            ?: error("Unknown Alignment: '$name'. Expected one of ${nameToAlignment.keys}.")
    }
}
