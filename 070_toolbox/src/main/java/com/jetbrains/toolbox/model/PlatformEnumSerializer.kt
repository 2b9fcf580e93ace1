/*
 * Serializes Platform2 as an enum by ordinal, with a six-entry EnumDescriptor whose names come
 * from a ten-slot string table decoded when the object initializes. serialize writes
 * value.ordinal, and deserialize indexes Platform2.values() with the decoded ordinal. For that
 * reason, the order of the descriptor entries must match the declaration order of Platform2's
 * constants. The decoding helpers work as in the other serializers, with their own constants.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object PlatformEnumSerializer : GeneratedSerializer<Platform2> {
    /**
     * Must precede descriptor, which reads this table during its own initialization.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * addElement order sets the ordinals: slot 9 is ordinal 0 and slot 3 is ordinal 5.
     */
    override val descriptor: SerialDescriptor = EnumDescriptor(strings[2], 6).also {
        with(it) {
            with(it) {
                addElement(strings[9], false)
                addElement(strings[4], false)
                addElement(strings[8], false)
                addElement(strings[5], false)
                addElement(strings[1], false)
                addElement(strings[3], false)
            }
        }
    }

    /**
     * An enum has no child elements, so the array is empty.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>()

    /**
     * Reordering Platform2's constants changes the encoded numbers.
     */
    override fun serialize(encoder: Encoder, value: Platform2) = encoder.encodeEnum(descriptor, value.ordinal)

    /**
     * An ordinal outside the indices of values() throws from the array access.
     */
    override fun deserialize(decoder: Decoder) = Platform2.values()[decoder.decodeEnum(descriptor)]

    /**
     * Only a one-character string is altered, by XOR with 0x30.
     */
    private fun toCharArrayKeyed(string: String): CharArray {
        val chars = string.toCharArray()
        val key = 0x30
        if (chars.size < 2) chars[0] = (chars[0].code xor key).toChar()
        return chars
    }

    /**
     * Example: position 3 maps to 0x5c, and with the first block's key 0x47 the applied mask is
     * 0x1b.
     */
    private fun unscrambleString(key: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val newKey = when (pos % 7) {
                0 -> 0x27
                1 -> 0x5f
                2 -> 0x14
                3 -> 0x5c
                4 -> 0x2a
                5 -> 0x7b
                else -> 0x30
            }
            chars[pos] = (chars[pos].code xor (key xor newKey)).toChar()
        }
        return String(chars).intern()
    }

    // Two blocks of length-prefixed segments, each block with its own key
    private fun decodeStrings(): Array<String> {
        // Ten slots, filled in segment order across both blocks.
        val strings = Array(10) { "" }
        var stringI = 0
        var enc = ""
        var encLen = enc.length
        // First segment length 7, XOR key 0x47.
        var len = 0x07
        var key = 0x47
        var encI = -0x01
        var secondBlock = false
        while (true) {
            encI++
            strings[stringI++] = unscrambleString(key, toCharArrayKeyed(enc.substring(encI, encI + len)))
            encI += len
            if (encI < encLen) {
                len = enc[encI].code
            } else if (!secondBlock) {
                enc = ""
                encLen = enc.length
                // The second block starts with length 10 and key 0x42.
                len = 0x0a
                key = 0x42
                encI = -0x01
                secondBlock = true
            } else {
                return strings
            }
        }
    }
}
