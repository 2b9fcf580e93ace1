/*
 * Converts PatchEntry to and from an encoded form with three indexed fields: a string at 0, a long
 * at 1, and at 2 a list whose elements go through PatchItemSerializer. A decoded string table
 * supplies the descriptor names in init. serialize hands field writing to PatchEntry.write.
 * deserialize gathers the fields together with a presence mask for PatchEntry's mask-taking
 * constructor.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.HY
import c.b.d.Hl
import c.b.d.In

object PatchEntrySerializer : HL<PatchEntry> {
    /**
     * Declared before the init block, so the table is already filled when the descriptor is built
     * from it.
     */
    private val strings: Array<String> = decodeStrings()
    override val descriptor: GD

    /**
     * The entries follow field indices 0, 1 and 2, and the list serializer wraps
     * PatchItemSerializer the same way the deserialize paths do.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf<Gl<*>>(
            In.b,
            HY.b,
            Hl(PatchItemSerializer)
        )
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun serialize(encoder: Hh, value: PatchEntry) {
        // The fields are written between getting this composite output and the final call on it
        // with the same descriptor.
        val compositeEncoder: Hd = encoder.b(descriptor)
        PatchEntry.write(value, compositeEncoder, descriptor)
        compositeEncoder.a(descriptor)
    }

    override fun deserialize(decoder: Hf): PatchEntry {
        var seen = 0
        var text: String? = null
        var number = 0L
        var items: List<*>? = null
        val compositeDecoder: Ha = decoder.e(descriptor)
        // When this check returns true, all three fields are read in index order, and
        // Int.MAX_VALUE marks every one as present.
        if (compositeDecoder.b()) {
            text = compositeDecoder.i(descriptor, 0)
            number = compositeDecoder.f(descriptor, 1)
            items = compositeDecoder.a(descriptor, 2, Hl(PatchItemSerializer)) as List<*>
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // Indices are handled until -1, and the bits are 1 for text, 2 for number and 4
                // for items. For example, input holding text and items gives seen = 1 or 4 = 5, so
                // bit 2 stays clear and number reaches PatchEntry as 0. Any other index throws bo.
                val index = compositeDecoder.b(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        text = compositeDecoder.i(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        number = compositeDecoder.f(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        // The items read so far are passed in, and a new list serializer is built
                        // on each read.
                        items = compositeDecoder.a(descriptor, 2, Hl(PatchItemSerializer), items) as List<*>
                        seen = seen or 4
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Ends reading with the same descriptor before the entry is constructed.
        compositeDecoder.a(descriptor)
        return PatchEntry(
            seen,
            text,
            number,
            items,
            null
        )
    }

    // Builds the string table from two encrypted blobs, each split into length-prefixed chunks with its own key
    private fun decodeStrings(): Array<String> {
        // Seven slots, one for each decoded chunk across both blobs.
        val result = arrayOfNulls<String>(7)
        var count = 0
        val blobs = arrayOf("", "")
        val firstChunkLengths = intArrayOf(7, 9)
        val keys = intArrayOf(117, 75)
        for (part in blobs.indices) {
            val blob = blobs[part]
            var chunkLength = firstChunkLengths[part]
            // For example, with a first length of 7 the chunk covers characters 0 to 6, the next
            // length sits at 7, and the next chunk starts at 8. The second blob starts with a
            // length of 9 instead.
            var position = -1
            while (true) {
                position++
                result[count++] = decrypt(keys[part], prepare(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    break
                }
                chunkLength = blob[position].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A single-character chunk gets an extra xor with 0x50 before the common step.
            chars[0] = (chars[0].code xor 0x50).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions and is combined with the key. For example, at
            // position 0, key 117 gives 117 xor 116 = 1 and key 75 gives 75 xor 116 = 63.
            val mask = when (index % 7) {
                0 -> 116
                1 -> 85
                2 -> 106
                3 -> 109
                4 -> 101
                5 -> 80
                else -> 80
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // The element count of 3 matches the three indices handled by deserialize, and strings[1]
        // supplies the first argument.
        val serialDescriptor = H7(
            strings[1], this, 3
        )
        // Names from strings[3], strings[2] and strings[5] are added in the order of indices 0, 1
        // and 2, and each passes false.
        serialDescriptor.a(strings[3], false)
        serialDescriptor.a(strings[2], false)
        serialDescriptor.a(strings[5], false)
        descriptor = serialDescriptor
    }
}
