/*
 * Converts RequestData to and from its encoded form using two indexed elements. serialize passes
 * the whole value to RequestData.writeSelf, between encoder.b and output.a calls on the same
 * descriptor. deserialize reads element 0 through RecordSerializer2 and element 1 as text, and
 * records in a bit mask which elements arrived. Kotlin runs init blocks and property initializers
 * in source order, so strings is filled before descriptor reads entries 2, 3 and 4 from it.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object DataSerializer2 : Ju<RequestData> {
    private val strings: Array<String>

    // Decodes the obfuscated string table; every entry after the first of a segment is preceded by its length.
    init {
        val table = Array(6) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 5
        var index = -1
        var key = 16
        var lastSegment = false
        while (true) {
            index++
            table[count++] = decode(key, unmask(data.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = data[index].code
                continue
            }
            // When the first segment runs out, the loop runs once more over the second data, with
            // its own first chunk length and key, and then stops. count keeps rising, so the
            // second segment's entries follow the first's in the table.
            if (lastSegment) {
                break
            }
            data = ""
            length = data.length
            chunk = 24
            index = -1
            key = 90
            lastSegment = true
        }
        strings = table
    }

    override val descriptor: Im = JQ(strings[4], this, 2).also { j: JQ ->
        j.a(strings[2], false)
        j.a(strings[3], false)
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    override fun serialize(encoder: I1, value: RequestData) {
        val saveable = this.descriptor
        val output = encoder.b(saveable)
        RequestData.writeSelf(value, output, saveable)
        output.a(saveable)
    }

    override fun deserialize(decoder: IZ): RequestData {
        val saveable = this.descriptor
        // i is a presence mask: 1 is set once element 0 is read and 2 once element 1 is read.
        // Reading only element 1 gives 2, and reading both gives 3.
        var i = 0
        var saveablesNames2: ConfigState? = null
        var string2: String? = null
        val input = decoder.e(saveable)
        // When input.b() is true, both elements are read in index order without the index loop,
        // and i becomes Int.MAX_VALUE so that every bit counts as present.
        if (input.b()) {
            saveablesNames2 = input.a(saveable, 0, RecordSerializer2) as ConfigState
            string2 = input.i(saveable, 1)
            i = Int.MAX_VALUE
        } else {
            label87@ while (true) {
                // -1 ends the loop. Indices 0 and 1 may arrive in any order or repeat, and any
                // other index is thrown as bo.
                val labelName = input.b(saveable)
                when (labelName) {
                    -1 -> break@label87
                    0 -> {
                        // When element 0 appears again, the value read so far is passed in; it is
                        // null the first time.
                        saveablesNames2 = input.a(
                            saveable,
                            0,
                            RecordSerializer2,
                            saveablesNames2
                        ) as ConfigState
                        i = i or 1
                    }
                    1 -> {
                        string2 = input.i(saveable, 1)
                        i = i or 2
                    }
                    else -> throw bo(labelName)
                }
            }
        }
        input.a(saveable)
        // An element that never appeared stays null and keeps its bit clear; the last argument is
        // always null here.
        return RequestData(i, saveablesNames2, string2, null)
    }

    /**
     * The order must match the indices deserialize uses: RecordSerializer2 for 0, then J7.b for 1.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf(RecordSerializer2 as H5<*>, J7.b as H5<*>)
    }

    /**
     * Only a one-character chunk is changed, by XOR with 0x2b; longer chunks pass through
     * unchanged.
     */
    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key combined with a mask that repeats every 7 positions. Interning
     * lets equal results share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 48
                1 -> 31
                2 -> 97
                3 -> 12
                4 -> 46
                5 -> 62
                else -> 43
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
