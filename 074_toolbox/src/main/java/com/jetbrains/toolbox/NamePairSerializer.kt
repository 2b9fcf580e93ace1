/*
 * Converts UpdateLocalApplicationAction values to and from an encoded form that holds two string
 * fields, at indexes 0 and 1. The string table is declared before descriptor, so it is already
 * filled when descriptor reads it. serialize places UpdateLocalApplicationAction.writeSelf between
 * an opening call and a closing call. deserialize collects both fields and a bit mask of which
 * ones arrived, then passes them to the constructor.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

object NamePairSerializer : Ju<UpdateLocalApplicationAction> {
    // String table, decoded chunk by chunk from two encoded blocks
    private val decodedStrings: Array<String> = run {
        val result = Array<String>(6) {
            ""
        }
        var i = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 7
        var offset = -1
        var key = 44
        var secondBlock = false
        while (true) {
            // The pre-increment skips the length character in front of each chunk: a first chunk
            // of 7 starts at offset 0, the next length character sits at offset 7, and that chunk
            // starts at offset 8.
            offset++
            result[i++] = decodeString(key, data.substring(offset, offset + chunkLength).prepareChars())
            offset += chunkLength
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            if (secondBlock) {
                break
            }
            // When the first block runs out, the loop restarts once on the second block with its
            // own first-chunk length and key.
            data = ""
            dataLength = data.length
            chunkLength = 22
            offset = -1
            key = 24
            secondBlock = true
        }
        result
    }

    override val descriptor: Im = JQ(decodedStrings[4], this, 2).apply {
        a(decodedStrings[1], false)
        a(decodedStrings[0], false)
    }

    override fun serialize(encoder: I1, value: UpdateLocalApplicationAction) {
        val output = encoder.b(descriptor)
        UpdateLocalApplicationAction.writeSelf(value, output, this.descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: IZ): UpdateLocalApplicationAction {
        var transforming = true
        var firstValue: String? = null
        var secondValue: String? = null
        var seenMask = 0
        val input: IU = decoder.e(descriptor)
        // On this branch both fields are read in index order and the mask becomes Int.MAX_VALUE,
        // which marks every field as seen, so the index loop is skipped.
        if (input.b()) {
            firstValue = input.i(descriptor, 0)
            secondValue = input.i(descriptor, 1)
            seenMask = Int.MAX_VALUE
            transforming = false
        }
        while (transforming) {
            // An index of -1 ends the loop, and a repeated index overwrites the field that was
            // read earlier.
            when (val i = input.b(descriptor)) {
                -1 -> transforming = false
                0 -> {
                    firstValue = input.i(descriptor, 0)
                    seenMask = seenMask or 1
                    transforming = true
                }

                1 -> {
                    secondValue = input.i(descriptor, 1)
                    seenMask = seenMask or 2
                    transforming = true
                }

                else -> throw bo(i)
            }
        }
        input.a(descriptor)
        return UpdateLocalApplicationAction(seenMask, firstValue, secondValue, null)
    }

    override fun a(): Array<H5<*>> = arrayOf(
        J7.b,
        J7.b
    )

    private fun decodeString(key: Int, stringChars: CharArray): String {
        val count = stringChars.size
        var position = 0
        while (position < count) {
            val mask = when (position % 7) {
                0 -> 110
                1 -> 66
                2 -> 33
                3 -> 75
                4 -> 81
                5 -> 18
                else -> 120
            }
            // The mask repeats every 7 positions. With key 44 at position 9, 9 % 7 = 2 picks 33,
            // so the character is XORed with 44 xor 33 = 13.
            stringChars[position] = (stringChars[position].code xor (key xor mask)).toChar()
            position++
        }
        val result = String(stringChars)
        return result.intern()
    }

    private fun String.prepareChars(): CharArray {
        val result = this.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 0x78).toChar()
        }
        return result
    }
}
