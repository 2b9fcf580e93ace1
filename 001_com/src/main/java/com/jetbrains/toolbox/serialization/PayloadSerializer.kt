/*
 * Encodes and decodes an ItemList whose only element, index 0, is a list read through
 * Hj(LaunchConfigSerializer). serialize opens the structure, lets ItemList.write fill it and
 * closes it. deserialize reads index 0 in one call or in an index loop, then passes a presence bit
 * mask to ItemList's constructor. init decodes a five-entry string table before it builds the
 * descriptor from two of those entries.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj

object PayloadSerializer : HJ<ItemList> {
    override val descriptor: GB
    private val strings: Array<String>

    private inline fun decodeString(i: Int, stringKeyChars: CharArray): String {
        var d = i
        val n = stringKeyChars.size
        var i = 0
        while (n > i) {
            stringKeyChars[i] = stringKeyChars[i].code.xor(((d xor when(i % 7) {

                    0 -> 22

                    1 -> 127

                    2 -> 10

                    3 -> 111

                    4 -> 5

                    5 -> 66

                    else -> 106
                }))).toChar()

            i += 1
        }
        return String(stringKeyChars).intern()
    }

    private inline fun toKeyChars(s: String): CharArray {
        val stringKeyChars = s.toCharArray()
        if (stringKeyChars.size < 2) {
            stringKeyChars[0] = (stringKeyChars[0].code xor 106).toChar()
        }
        return stringKeyChars
    }

    /**
     * Returns one element serializer, matching the single element that init registers.
     */
    override fun a(): Array<Gj<*>> {
        val result = arrayOfNulls<Gj<*>>(1)
        var next = 0

        result[next] = Hj(LaunchConfigSerializer)
        return result as Array<Gj<*>>
    }

    /**
     * The structure from encoder.b must exist before ItemList.write runs, and output.a(descriptor)
     * closes it afterward.
     */
    override final  fun serialize(encoder: Hf, value: ItemList) {
        val  output = encoder.b(descriptor)
        ItemList.write(value, output, descriptor)
        output.a(descriptor)
    }

    override final fun deserialize(decoder: Hd): ItemList {
        val desc = descriptor
        var bitMask0 = 0
        val version = AppDescriptor.key
        var local0: List<*>? = null
        val input = decoder.e(desc)
        var finished = false
        // When input.b() is true, this reads the list in one call and sets every mask bit. The
        // loop is skipped only if AppDescriptor.key is non-null.
        if (input.b()) {
            local0 = input.a(desc, 0, Hj(LaunchConfigSerializer)) as List<*>?
            bitMask0 = Int.MAX_VALUE
            finished = version != null
        }
        if (!finished) {
            loop@ while (true) {
                // Index 0 reads the list, passing in any earlier value, and sets bit 1. A value of
                // -1 ends the loop, and any other index throws bo. With a null key, the loop stops
                // after the first element.
                when (val index = input.b(desc)) {
                    0 -> {
                        local0 = input.a(desc, 0, Hj(LaunchConfigSerializer), local0) as List<*>?
                        bitMask0 = bitMask0.or(1)
                        if (version == null) {
                            break@loop
                        }
                    }
                    -1 -> break@loop
                    else -> throw bo(index)
                }
            }
        }
        input.a(desc)
        // If index 0 never arrived, the mask is 0 and local0 is null.
        return ItemList(bitMask0, local0, null)
    }

    /**
     * Runs the same chunk-decoding loop as LaunchRecord, with this object's own keys and lengths.
     * descriptor is assigned last because building it uses strings[1] and strings[0].
     */
    init {
        strings = Array(5) { "" }
        var i = 0
        // The string table is stored as length-prefixed chunks in two blobs with different keys
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 5
        var pos = -1
        var key = 42
        var secondBlob = false
        while (true) {
            pos++
            strings[i++] = decodeString(key, toKeyChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < blobLength) {
                chunkLength = blob[pos].code
                continue
            }
            if (secondBlob) {
                break
            }
            secondBlob = true
            blob = ""
            blobLength = blob.length
            chunkLength = 7
            pos = -1
            key = 19
        }
        val builder = H5(strings[1], this@PayloadSerializer, 1)
        builder.a(strings[0], true)
        descriptor = builder
    }
}
