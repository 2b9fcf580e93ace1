/*
 * Converts VcsRoot to and from an encoder or decoder using a two-element descriptor: the remote
 * URL at index 0 and the kind at index 1. serialize gets an output from the encoder, lets
 * VcsRoot.write emit the fields, and then finishes the output. deserialize reads either both
 * elements in order or indexed elements in a loop. It records which were seen in a bitmask and
 * hands that to VcsRoot's bitmask constructor, which requires the URL and defaults the kind to
 * Git.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object VcsRootSerializer : HL<VcsRoot> {

    // Strings are stored encoded and decoded once when the object is initialized.
    private val strings: Array<String> = decodeStrings()

    override fun b(): Array<Gl<*>> = HM.a(this)

    /**
     * Element serializers in index order; Kind2Serializer handles the kind.
     */
    override fun a(): Array<Gl<*>> = arrayOf(
        In.b,
        Kind2Serializer)

    override val descriptor: GD

    /**
     * Initializers run in textual order, so strings is already filled when this block reads it.
     */
    init {
        val serialDescriptor = H7(strings[3], this, 2)
        // The flag is false for the URL, which the constructor requires, and true for the kind,
        // which has a default.
        serialDescriptor.a(strings[1], false)
        serialDescriptor.a(strings[2], true)
        descriptor = serialDescriptor
    }


    override fun serialize(encoder: Hh, value: VcsRoot) {

        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        VcsRoot.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hf): VcsRoot {

        val serialDesc = this.descriptor
        var seen = 0
        var remoteUrl: String? = null
        var type: Kind2? = null
        val beginStructure = decoder.e(serialDesc)
        // On this path both elements are read in order without index lookup. seen becomes all bits
        // set, so the constructor treats both as present.
        if (beginStructure.b()) {
            remoteUrl = beginStructure.i(serialDesc, 0)
            type = beginStructure.a(serialDesc, 1, Kind2Serializer) as Kind2?
            seen = Integer.MAX_VALUE
        } else {
            while (true) {
                // -1 ends the loop, and any index other than 0 or 1 throws bo with that index.
                val decodeElementIndex = beginStructure.b(serialDesc)
                if (decodeElementIndex == -1) {
                    break
                }
                if (decodeElementIndex != 0) {
                    if (decodeElementIndex != 1) {
                        throw bo(decodeElementIndex)
                    }
                    // A repeated element overwrites the earlier value, while the bits in seen only
                    // build up.
                    type = beginStructure.a(serialDesc, 1, Kind2Serializer, type) as Kind2?
                    seen = seen or 2
                } else {
                    remoteUrl = beginStructure.i(serialDesc, 0)
                    seen = seen or 1
                }
            }
        }
        // Called once after all elements are read and before the object is built.
        beginStructure.a(serialDesc)

        // If only the kind was read, seen is 2 and the constructor throws for the missing URL.
        return VcsRoot(seen, remoteUrl, type, null)
    }

    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        // Two blobs with different keys fill one 6-slot table, and the second continues where the
        // first stopped.
        val next = unpackStrings("", 7, 99, decoded, 0)
        unpackStrings("", 7, 57, decoded, next)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Each entry is preceded by its length; the first length is given separately.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength
        var offset = -1
        while (true) {
            offset++
            into[next++] = decodeString(key, prepareChars(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) {
                return next
            }
            length = blob[offset].code
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 48
                1 -> 66
                2 -> 50
                3 -> 28
                4 -> 112
                5 -> 27
                else -> 106
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
