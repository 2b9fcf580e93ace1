/*
 * Converts Credentials to and from a structure of six string fields with indexes 0 to 5. The init
 * block builds a string table and then a descriptor that registers six element names taken from
 * it. serialize opens the output for the descriptor, hands field writing to Credentials.writeSelf,
 * and then calls output.a(desc). deserialize either reads all six fields in index order or takes
 * indexes one at a time from the input. It records each field it sees in a bit mask, which is
 * passed to the Credentials constructor along with the values.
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

object ItemSerializer : Ju<Credentials> {
    override val descriptor : Im
    private val strings: Array<String>

    /**
     * Blocks are read in turn. After each block, the next character, if any, gives the length of
     * the following one. When the first part ends, the second part is read with key 7 and a
     * starting block size of 7, and the loop stops at the end of that part.
     */
    init {
        // The string table is stored in two encoded parts, each with its own key
        var _tmp_str = ""
        var _tmp_len = _tmp_str.length
        var _tmp_xor_key = 71
        val _tmp_strings = Array(10) { "" }
        run {
            var _tmp_index = 0
            var _tmp_strings_index = 0
            var _tmp_block_size = 7
            var _tmp_second_part = false
            while(true) {
                // Each character is XORed with the part's key and with a value chosen by its
                // position in the block.
                _tmp_strings[_tmp_strings_index++] = String(stringToXorChars(_tmp_str.substring(_tmp_index, _tmp_index + _tmp_block_size)).mapIndexed { i, v -> (v.code xor _tmp_xor_key xor region(i)).toChar() }.toCharArray()).intern()
                _tmp_index += _tmp_block_size
                if (_tmp_index < _tmp_len) {
                    _tmp_block_size = _tmp_str[_tmp_index].code
                    _tmp_index++
                } else if (!_tmp_second_part) {
                    _tmp_second_part = true
                    _tmp_str = ""
                    _tmp_len = _tmp_str.length
                    _tmp_xor_key = 7
                    _tmp_block_size = 7
                    _tmp_index = 0
                } else {
                    break
                }
            }
        }
        strings = _tmp_strings
        // The 6 given to JQ matches the six a(...) calls below and the six indexes handled in
        // deserialize.
        descriptor = JQ(strings[5], this, 6).also {
                serialDesc -> with(serialDesc) {
            a(strings[2], false)
            a(strings[8], false)
            a(strings[6], false)
            a(strings[7], false)
            a(strings[9], false)
            a(strings[3], false)
        }
        }
    }
    /**
     * One entry per field, all the same J7.b, since all six fields are strings.
     */
    override fun a(): Array<H5<*>> = arrayOf(J7.b, J7.b, J7.b, J7.b, J7.b, J7.b)

    override fun serialize(encoder: I1, value: Credentials) {
        val desc = descriptor
        val output = encoder.b(desc)
        Credentials.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: IZ): Credentials {
        val desc = descriptor
        val input = decoder.e(desc)
        var productApiEndpoint: String? = null
        var productTimeoutSeconds: String? = null
        var productUserAgent: String? = null
        var productExtraHeaders: String? = null
        var productWebEndpoint: String? = null
        var productServiceKey: String? = null
        // Bit n is set when field n has been read. For example, if only indexes 0 and 4 arrive,
        // the mask ends as 0x01 or 0x10, which is 0x11, and the other four values stay null.
        var bitMask0 = 0
        // When input.b() returns true, every field is read in order without asking for indexes.
        if (input.b()) {
            productApiEndpoint = input.i(desc, 0)
            productTimeoutSeconds = input.i(desc, 1)
            productUserAgent = input.i(desc, 2)
            productExtraHeaders = input.i(desc, 3)
            productWebEndpoint = input.i(desc, 4)
            productServiceKey = input.i(desc, 5)
            // Int.MAX_VALUE sets every bit, including all six field bits, because every field was
            // read.
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Indexes can come in any order. A repeated index overwrites the earlier value and
                // sets the same bit again. -1 ends the loop, and any index outside 0 to 5 throws
                // bo.
                val index = input.b(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        productApiEndpoint = input.i(desc, 0)
                        bitMask0 = bitMask0 or 0x00000001
                    }
                    1 -> {
                        productTimeoutSeconds = input.i(desc, 1)
                        bitMask0 = bitMask0 or 0x00000002
                    }
                    2 -> {
                        productUserAgent = input.i(desc, 2)
                        bitMask0 = bitMask0 or 0x00000004
                    }
                    3 -> {
                        productExtraHeaders = input.i(desc, 3)
                        bitMask0 = bitMask0 or 0x00000008
                    }
                    4 -> {
                        productWebEndpoint = input.i(desc, 4)
                        bitMask0 = bitMask0 or 0x00000010
                    }
                    5 -> {
                        productServiceKey = input.i(desc, 5)
                        bitMask0 = bitMask0 or 0x00000020
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Called after all fields are read, on both paths, just as serialize calls output.a(desc)
        // after writing.
        input.a(desc)
        return Credentials(bitMask0, productApiEndpoint, productTimeoutSeconds, productUserAgent, productExtraHeaders, productWebEndpoint, productServiceKey, null)
    }

    /**
     * Only a one-character block is changed, XORed with a fixed value; longer blocks pass through
     * as they are.
     */
    private fun stringToXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x4e).toChar()
        }
        return cs
    }

    /**
     * Seven position values repeat cyclically, so position 8 uses the same value as position 1.
     */
    private fun region(i: Int): Int = when (i % 7) {
        0 -> 57
        1 -> 53
        2 -> 16
        3 -> 118
        4 -> 25
        5 -> 29
        else -> 78
    }
}
