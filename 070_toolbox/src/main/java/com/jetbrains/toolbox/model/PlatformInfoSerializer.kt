/*
 * Serializes PlatformInfo as a one-element structure whose only element, at index 0, is the
 * platform written through PlatformEnumSerializer. serialize delegates to PlatformInfo.writeSelf.
 * deserialize collects the element and a seen mask and hands both to PlatformInfo's secondary
 * constructor, which throws when element 0 is missing. The serial name and the element name come
 * from a five-slot string table decoded when the object initializes.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.BaseMessage
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object PlatformInfoSerializer : GeneratedSerializer<PlatformInfo> {
    /**
     * Must precede descriptor, whose initializer reads slots 1 and 4.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Declares one required element, and index 0 must match the element written by writeSelf.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 1).also {
        it.addElement(strings[4], false)
    }

    /**
     * The single entry matches descriptor index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(PlatformEnumSerializer)

    override fun serialize(encoder: Encoder, value: PlatformInfo) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf writes the element between beginStructure and endStructure.
        PlatformInfo.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): PlatformInfo {
        // Read once per call; whether it is null decides if the index loop runs to the end.
        val messages: Array<BaseMessage>? = PluginDescriptor.holder
        val s = descriptor
        var n = 0
        var platform: Platform2? = null
        val ha = decoder.beginStructure(s)
        val sequential = ha.decodeSequentially()
        if (sequential) {
            platform = ha.decodeSerializableElement(s, 0, PlatformEnumSerializer)
            // Sets every bit, so the constructor's missing-field check passes.
            n = Int.MAX_VALUE
        }
        // without a holder the sequential result is not trusted and the loop stops after the first element
        if (!sequential || messages == null) {
            while (true) {
                val n2 = ha.decodeElementIndex(s)
                when (n2) {
                    -1 -> break
                    0 -> {
                        // Passes any value from an earlier index 0 as previousValue.
                        platform = ha.decodeSerializableElement(s, 0, PlatformEnumSerializer, platform)
                        n = n or 1
                        // Without a holder, the loop stops after the first element instead of
                        // waiting for -1. If -1 comes first, n stays 0 and construction throws
                        // MissingFieldException; with a holder, a repeated index 0 is read again.
                        if (messages == null) {
                            break
                        }
                    }
                    else -> throw UnknownFieldException(n2)
                }
            }
        }
        // Closes the structure before the result is built.
        ha.endStructure(s)
        // The mask decides whether the constructor accepts platform or throws.
        return PlatformInfo(n, platform, null)
    }

    /**
     * Only a one-character string is changed, by XOR with 0x6E.
     */
    private fun toCharArrayKeyed(string: String): CharArray {
        val chars = string.toCharArray()
        val key = 0x6E
        if (chars.size < 2) chars[0] = (chars[0].code xor key).toChar()
        return chars
    }

    /**
     * Example: position 2 maps to 0x7b, and with key 0x4d the mask is 0x36.
     */
    private fun unscrambleString(key: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val newKey = when (pos % 7) {
                0 -> 0x3f
                1 -> 0x34
                2 -> 0x7b
                3 -> 0x7d
                4 -> 0x43
                5 -> 0x53
                else -> 0x6e
            }
            chars[pos] = (chars[pos].code xor (key xor newKey)).toChar()
        }
        return String(chars).intern()
    }

    // Two blocks of length-prefixed segments, each block with its own key
    private fun decodeStrings(): Array<String> {
        // Five slots; both blocks together must fit.
        val strings = Array(5) { "" }
        var stringI = 0
        var enc = ""
        var encLen = enc.length
        // First block: segment length 5, key 0x4d.
        var len = 0x05
        var key = 0x4d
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
                // Second block: first length 7, key 0x3e.
                len = 0x07
                key = 0x3e
                encI = -0x01
                secondBlock = true
            } else {
                // Returns once the second block runs out.
                return strings
            }
        }
    }
}
