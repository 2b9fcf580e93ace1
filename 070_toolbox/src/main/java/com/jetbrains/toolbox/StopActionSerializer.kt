/*
 * Serializes StopAction as a single element at index 0 and reads it back. The descriptor's name is
 * drawn from a five-entry string table decoded at initialization. deserialize tracks the element
 * in bit 1 of seen and passes it, with the value, to the StopAction constructor.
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

object StopActionSerializer : HL<StopAction> {
    /**
     * Must precede descriptor, because descriptor's initializer indexes this table during object
     * setup.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The count 1 matches the single a call and the one entry returned by a().
     */
    override val descriptor: GD = H7(strings[3], this, 1).apply {
        a(strings[2], false)
    }

    override fun a(): Array<Gl<*>> =
        arrayOf(In.b)

    override fun serialize(encoder: Hh, obj: StopAction) {
        val output = encoder.b(descriptor)
        StopAction.write(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): StopAction {
        val descriptors = ConfigReader.descriptors
        var seen = 0
        var loadedPluginId: String? = null
        val input = decoder.e(descriptor)
        var readElements = true
        // This path reads index 0 directly and sets seen to Int.MAX_VALUE. The loop still runs
        // afterwards when descriptors is not null.
        if (input.b()) {
            loadedPluginId = input.i(descriptor, 0)
            seen = Int.MAX_VALUE
            if (descriptors == null) readElements = false
        }
        // Index -1 reaches the break after the when. With descriptors null, index 0 continues the
        // loop until -1 arrives; otherwise the loop stops right after index 0. Either way, seen
        // ends at 1.
        while (readElements) {
            val index = input.b(descriptor)
            when (index) {
                -1 -> {}
                0 -> {
                    loadedPluginId = input.i(descriptor, 0)
                    seen = seen or 1
                    if (descriptors == null) continue
                }
                else -> throw bo(index)
            }
            break
        }
        input.a(descriptor)
        return StopAction(seen, loadedPluginId, null)
    }

    override fun b(): Array<Gl<*>> =
        HM.a(this)

    // Decodes the string table from two blobs of length-prefixed segments.
    private fun decodeStrings(): Array<String> {
        // Five slots, filled in order by count across both passes. The cast at the end assumes all
        // of them are set.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var segmentLength = 7
        var position = -1
        var key = 20
        var lastBlob = false
        while (true) {
            position++
            val segment = blob.substring(position, position + segmentLength)
            decoded[count++] = decrypt(key, unmask(segment))
            position += segmentLength
            if (position < blobLength) {
                segmentLength = blob[position].code
                continue
            }
            if (lastBlob) break
            blob = ""
            blobLength = blob.length
            segmentLength = 10
            position = -1
            key = 88
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only a one-character segment is changed here.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x66).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 47
                1 -> 108
                2 -> 1
                3 -> 110
                4 -> 20
                5 -> 76
                else -> 102
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
