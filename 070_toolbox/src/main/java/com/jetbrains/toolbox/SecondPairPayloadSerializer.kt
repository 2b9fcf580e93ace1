/*
 * Reads and writes SecondPairPayload values as a structure of two elements at indices 0 and 1,
 * under one descriptor whose names come from a string table. decodeStrings builds that table once,
 * passing each segment through unmask and then decrypt. serialize hands the object to
 * SecondPairPayload.write between two calls on the output. deserialize gathers both values and a
 * bitmask of which ones arrived, then passes them to the SecondPairPayload constructor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object SecondPairPayloadSerializer : HL<SecondPairPayload> {
    /**
     * This must stay declared above descriptor. Kotlin runs property initializers in order, so
     * descriptor would otherwise index a null table.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The count 2 matches the two a calls below and the two entries that a() returns.
     */
    override val descriptor: GD = H7(strings[4], this, 2).apply {
        a(strings[0], false)
        a(strings[5], false)
    }

    override fun a(): Array<Gl<*>> =
        arrayOf(In.b, In.b)

    override fun serialize(encoder: Hh, obj: SecondPairPayload) {
        val output = encoder.b(descriptor)
        SecondPairPayload.write(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): SecondPairPayload {
        // Bit 1 marks index 0 as read and bit 2 marks index 1, so reading indices 0, 1 and then -1
        // gives seen = 3. The early path instead sets seen to Int.MAX_VALUE.
        var seen = 0
        val descriptors = ConfigReader.descriptors
        var loadedPluginId: String? = null
        var loadedVersion: String? = null
        val input = decoder.e(descriptor)
        var readElements = true
        if (input.b()) {
            loadedPluginId = input.i(descriptor, 0)
            loadedVersion = input.i(descriptor, 1)
            seen = Int.MAX_VALUE
            if (descriptors == null) readElements = false
        }
        // With descriptors null, the loop reads until index -1. Otherwise an index of 0 falls
        // through to read index 1 as well, and the loop ends once index 1 is read.
        loop@ while (readElements) {
            val index = input.b(descriptor)
            when (index) {
                -1 -> break@loop
                0 -> {
                    loadedPluginId = input.i(descriptor, 0)
                    seen = seen or 1
                    if (descriptors == null) continue@loop
                }
                1 -> {}
                else -> throw bo(index)
            }
            loadedVersion = input.i(descriptor, 1)
            seen = seen or 2
            if (descriptors != null) break@loop
        }
        input.a(descriptor)
        return SecondPairPayload(seen, loadedPluginId, loadedVersion, null)
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    // Decodes the string table from two blobs of length-prefixed segments.
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var segmentLength = 7
        var position = -1
        var key = 103
        var lastBlob = false
        while (true) {
            position++
            val segment = blob.substring(position, position + segmentLength)
            decoded[count++] = decrypt(key, unmask(segment))
            position += segmentLength
            // The char right after a segment gives the length of the next one. When no chars
            // remain, the second pass starts with its own key and first length, and the loop ends
            // after that pass.
            if (position < blobLength) {
                segmentLength = blob[position].code
                continue
            }
            if (lastBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 20
            position = -1
            key = 27
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 98
                1 -> 45
                2 -> 38
                3 -> 24
                4 -> 31
                5 -> 83
                else -> 47
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
