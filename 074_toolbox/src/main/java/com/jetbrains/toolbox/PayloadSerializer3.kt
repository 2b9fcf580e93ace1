/*
 * Implements the Ju serializer contract for ResultEvent over a two-element descriptor whose names
 * come from a decoded string table. serialize opens a structure on the encoder, lets ResultEvent.a
 * write the fields and then ends the structure. deserialize reads a boolean at index 0 and a
 * string at index 1, records in a bit mask which ones were read, and passes that mask to the
 * ResultEvent constructor. strings is declared before descriptor, so the table exists before the
 * descriptor reads it.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Jo
import c.b.d.Ju

object PayloadSerializer3 : Ju<ResultEvent> {
    private val strings: Array<String> = decodeStrings()
    /**
     * JQ receives the name strings[2] and the element count 2. The two a calls then register
     * elements 0 and 1 under strings[0] and strings[1], each with false.
     */
    override val descriptor: Im = JQ(strings[2], this, 2).apply {
        a(strings[0], false)
        a(strings[1], false)
    }

    override fun serialize(encoder: I1, value: ResultEvent): Unit = with(encoder.b(descriptor)) {
        ResultEvent.a(value, this, descriptor)
        a(descriptor)
    }

    override fun deserialize(decoder: IZ): ResultEvent {
        var flag3 = false
        var string: String? = null
        var bitMask2: Int = 0
        val flag: Int = BuildFlags.flag
        with(decoder.e(descriptor)) {
            run decoding@{
                // When b() returns true, both elements are read by fixed index and the mask
                // becomes Int.MAX_VALUE. With BuildFlags.flag 0, the indexed loop below is then
                // skipped.
                if (b()) {
                    flag3 = a(descriptor, 0)
                    string = i(descriptor, 1)
                    bitMask2 = Int.MAX_VALUE
                    if (flag == 0) return@decoding
                }
                while (true) {
                    // Each pass asks the decoder for the next element index. -1 ends the loop, and
                    // any index other than 0 or 1 throws bo.
                    val b2: Int = b(descriptor)
                    when (b2) {
                        -1 -> break
                        // Reading the boolean sets bit 1. With flag 0 the loop moves to the next
                        // index; otherwise control falls through and the string is read as well.
                        0 -> {
                            flag3 = a(descriptor, 0)
                            bitMask2 = bitMask2 or 1
                            if (flag == 0) continue
                        }

                        // Index 1 has no branch work of its own and falls out of the when to the
                        // string read below.
                        1 -> {}

                        else -> throw bo(b2)
                    }
                    // Reading the string sets bit 2, so a decode that sees index 0 and then index
                    // 1 ends with mask 3. A nonzero flag leaves the loop right after this read.
                    string = i(descriptor, 1)
                    bitMask2 = bitMask2 or 2
                    if (flag != 0) break
                }
            }
            // The structure is ended on every path that did not throw, before the event is built
            // with null as its fourth argument.
            a(descriptor)
            return ResultEvent(bitMask2, flag3, string, null)
        }
    }

    override fun a(): Array<H5<*>> = arrayOf(Jo.b, J7.b)

    /**
     * Only a one-char input is changed: its char is XOR-ed with 4.
     */
    private fun toXorChars(value: String): CharArray {
        val chars: CharArray = value.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 4).toChar()
        return chars
    }

    // decodes the packed string table: length-prefixed chunks, each XOR-ed with a rotating key
    private fun decodeStrings(): Array<String> {
        // stringIndex starts at -1, so the first chunks take the else branch. Each chunk fills the
        // next slot of the six-slot array, and tempCharIndex then lands on the next length char.
        // When values runs out, the else branch loads a second source with chunk length 7; lines
        // below then switch the key from 16 to 95 and set stringIndex 0. The 0 branch returns the
        // array once that source is exhausted.
        val strings2: Array<String?> = arrayOfNulls(6)
        var i3: Int = 0
        var values: String = ""
        var charIndex: Int = values.length
        var charIndex2: Int = 7
        var tempCharIndex: Int = -1
        var operation: Int = 16
        var param: String = values.substring(++tempCharIndex, tempCharIndex + charIndex2)
        var stringIndex: Int = -1
        while (true) {
            val nextValue: String = decodeString(operation, toXorChars(param))
            when (stringIndex) {
                0 -> {
                    strings2[i3++] = nextValue
                    tempCharIndex += charIndex2
                    if (tempCharIndex >= charIndex) {
                        @Suppress("UNCHECKED_CAST")
                        return strings2 as Array<String>
                    }
                    charIndex2 = values[tempCharIndex].code
                }

                else -> {
                    strings2[i3++] = nextValue
                    tempCharIndex += charIndex2
                    if (tempCharIndex < charIndex) {
                        charIndex2 = values[tempCharIndex].code
                        param = values.substring(++tempCharIndex, tempCharIndex + charIndex2)
                        continue
                    }
                    values = ""
                    charIndex = "".length
                    charIndex2 = 7
                    tempCharIndex = -1
                }
            }
            operation = 95
            param = values.substring(++tempCharIndex, tempCharIndex + charIndex2)
            stringIndex = 0
        }
    }

    /**
     * The key depends on position: for example, position 9 gives 9 % 7 = 2, so the char is XOR-ed
     * with i xor 61. The result is interned.
     */
    private fun decodeString(i: Int, cs: CharArray): String {
        var i3: Int = cs.size
        var i2: Int = 0
        while (i3 > i2) {
            cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                0 -> 30
                1 -> 71
                2 -> 61
                3 -> 51
                4 -> 100
                5 -> 64
                else -> 4
            })).toChar()
            i2++
        }
        return String(cs).intern()
    }
}
