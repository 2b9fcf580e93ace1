/*
 * Serializes and deserializes SaveInstallLocation as a structure with one required string element.
 * A five-entry name table built in init supplies the serial name from index 0 and the element name
 * from index 4, so descriptor is set before first use. Writing goes through
 * SaveInstallLocation.writeSelf. Reading returns the string together with a mask that shows
 * whether it was seen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object TokenSerializer : GeneratedSerializer<SaveInstallLocation> {
    private val names: Array<String>
    override val descriptor: SerialDescriptor

    // XORs every char with the key mixed with a constant chosen by the char's position
    private fun decodeString(key: Int, cs: CharArray): String {
        for ((index, ch) in cs.withIndex()) {
            // Index 7 wraps to position 0 and uses key xor 0x6b.
            val j = (index % 7)
            val mixedKey = when (j) {
                0 -> key xor 0x6b
                1 -> key xor 0x15
                2 -> key xor 0x3
                3 -> key xor 0x2c
                4 -> key xor 0x5d
                5 -> key xor 0x5d
                else -> key xor 0x14
            }
            cs[index] = (ch.code xor mixedKey).toChar()
        }
        // The chars are changed in place, and the interned String shares storage with equal names.
        return String(cs).intern()
    }

    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A single char is XORed with 0x14 first, then again at index 0; the input must hold at
        // least one char.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x14).toChar()
        }
        return cs
    }

    init {
        // The name table is stored in two encoded blocks; each chunk is prefixed by the length of the next one
        val decoded = Array(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first block opens with a 19-char chunk and key 30, and the second block uses 7 and
        // 125.
        var chunkLength = 19
        var idx = -1
        var key = 30
        var lastBlock = false
        while (true) {
            idx++
            decoded[count++] = decodeString(key, prepareChars(encoded.substring(idx, idx + chunkLength)))
            idx += chunkLength
            if (idx < length) {
                // The next chunk's length is read from the char code right after the chunk just
                // decoded, and the following idx++ skips that char.
                chunkLength = encoded[idx].code
            } else if (lastBlock) {
                break
            } else {
                encoded = ""
                length = encoded.length
                chunkLength = 7
                idx = -1
                key = 125
                lastBlock = true
            }
        }
        names = decoded
        // The element count 1 matches the single addElement call and the single childSerializers
        // entry.
        val desc = PluginGeneratedSerialDescriptor(names[0], this, 1)
        // Passing false makes the location element required.
        desc.addElement(names[4], false)
        descriptor = desc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: SaveInstallLocation) {
        this.let {
            val desc = it.descriptor
            encoder.beginStructure(desc).let {
                SaveInstallLocation.writeSelf(value, it, desc)
                it.endStructure(desc)
            }
        }
    }

    override fun deserialize(decoder: Decoder): SaveInstallLocation {
        val cache = Guard.getStringCache()
        val desc = descriptor
        var bitMask0 = 0
        var location: String? = null
        val input = decoder.beginStructure(desc)
        var readByIndex = true
        if (input.decodeSequentially()) {
            location = input.decodeStringElement(desc, 0)
            // A sequential read sets every bit, not just bit 0.
            bitMask0 = Integer.MAX_VALUE
            if (cache === null) readByIndex = false
        }
        if (readByIndex) {
            loop@ while (true) {
                // Only index 0 exists, so any index other than -1 or 0 is rejected with
                // UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        location = input.decodeStringElement(desc, 0)
                        bitMask0 = bitMask0 or 1
                        // With a non-null cache the loop ends after the one element, without
                        // waiting for the -1 end signal.
                        if (cache !== null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The mask is 1 after a by-index read and Integer.MAX_VALUE after a sequential one; the
        // trailing null fills the last constructor parameter.
        return SaveInstallLocation(bitMask0, location, null)
    }
}
