/*
 * Converts ShowLogFileAction to and from a form with one nullable text element at index 0. Its
 * descriptor is built once, with names taken from a string table decoded during object
 * initialisation. Serialising delegates the fields to ShowLogFileAction.writeSelf between opening
 * and closing a structure. Deserialising reads the text either sequentially or through an index
 * loop, and passes a presence mask with it to the constructor. strings must be initialised before
 * DESCRIPTOR, which reads strings[0] and strings[3].
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object NullableTextPayloadSerializer : HJ<ShowLogFileAction> {
    /**
     * Every character of a block is XORed with that block's key combined with a mask that depends
     * on its position modulo 7.
     */
    private val strings: Array<String> =
            (fun(): Array<String> {
                // Each block packs its entries; every entry after the first is prefixed by its length.
                val blocks = arrayOf(Triple("", 11, 108), Triple("", 5, 126))
                val result = Array(5) { "" }
                var index = 0
                for ((stringData, firstLength, key) in blocks) {
                    var entryLength = firstLength
                    var offset = -1
                    while (true) {
                        // Moving from -1 to 0 starts the first entry; afterwards the increment
                        // skips the length prefix.
                        offset++
                        val charArrayOfStringData = stringData.substring(offset, offset + entryLength).toCharArray()
                        // A single-character entry is XORed once more before the positional pass.
                        if (charArrayOfStringData.size < 2) {
                            charArrayOfStringData[0] = (charArrayOfStringData[0].code xor 102).toChar()
                        }

                        for (x in charArrayOfStringData.indices) {
                            val mask = when (x % 7) {
                                0 -> 45
                                1 -> 122
                                2 -> 99
                                3 -> 23
                                4 -> 18
                                5 -> 121
                                else -> 102
                            }
                            charArrayOfStringData[x] = (charArrayOfStringData[x].code xor (key xor mask)).toChar()
                        }
                        result[index] = String(charArrayOfStringData).intern()
                        index++
                        offset += entryLength
                        if (offset >= stringData.length) break
                        // The next entry's length is stored as the char code at offset.
                        entryLength = stringData[offset].code
                    }
                }
                return result
            })()

    /**
     * The single element is registered under strings[3] with false passed to a.
     */
    private val DESCRIPTOR = H5(strings[0], NullableTextPayloadSerializer, 1).also { it.a(strings[3], false) }

    override val descriptor: GB
        get() = DESCRIPTOR

    override fun serialize(encoder: Hf, value: ShowLogFileAction) {
        val serialDesc = DESCRIPTOR
        val output = encoder.b(serialDesc)
        ShowLogFileAction.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    /**
     * A sequential read marks every field present by setting bits to Int.MAX_VALUE. The loop sets
     * only bit 0 when index 0 arrives, giving 1. With no index 0, bits is 0 and localText stays
     * null.
     */
    override fun deserialize(decoder: Hd): ShowLogFileAction {
        val decodedStrings = ApplicationStrings.decodedStrings
        var bits = 0
        val serialDesc = DESCRIPTOR
        val input = decoder.e(serialDesc)
        var localText: String? = null
        // decodedStrings decides whether the index loop runs after a sequential read and whether it stops after field 0.
        var sequentialOnly = false
        if (input.b()) {
            // The nullable read goes through Il.b and is cast, since the value may be null.
            localText = input.b(serialDesc, 0, Il.b) as String?
            bits = Int.MAX_VALUE
            sequentialOnly = decodedStrings == null
        }
        if (!sequentialOnly) {
            while (true) {
                val index = input.b(serialDesc)
                when (index) {
                    -1 -> break
                    0 -> {
                        bits = bits or 1
                        // Unlike the sequential read, this call also passes the current localText
                        // as a fourth argument.
                        localText = input.b(serialDesc, 0, Il.b, localText) as String?
                        if (decodedStrings != null) break
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Closing always follows the reads, whichever branch ran.
        input.a(serialDesc)
        return ShowLogFileAction(bits, localText, null)
    }

    override fun a(): Array<Gj<*>> {
        // Gx.a wraps Il.b, matching the nullable read in deserialize.
        return arrayOf(Gx.a(Il.b))
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
