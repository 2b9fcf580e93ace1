/*
 * Stores a Tab as its enum name string and reads it back by exact name match. An unknown name
 * falls back to the default tab instead of failing.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TabSerializer : KSerializer<Tab> {
    override val descriptor = PrimitiveSerialDescriptor("Tab", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Tab) = encoder.encodeString(value.name)
    /**
     * Matching is case-sensitive, so "projects" is unknown and decodes to Tools.
     */
    override fun deserialize(decoder: Decoder): Tab =
        decoder.decodeString().let { value -> Tab.entries.find { it.name == value } }
            ?: DEFAULT_MAIN_PAGE_TAB
}
