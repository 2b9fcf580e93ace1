/*
 * Pairs an SSLSocketFactory with a PromptingTrustManager as a data class, so equality and copying
 * cover both values. toString is overridden to join the two values with labels from a small string
 * table. The table is built once by the companion initializer, which decodes two parts block by
 * block.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

data class TlsSettings(val socketFactory: SSLSocketFactory, val options: PromptingTrustManager) {
    /**
     * Table entries 3 and 1 are placed before the socket factory and the trust manager, replacing
     * the text the data class would generate.
     */
    override fun toString(): String =
        strings[3] + socketFactory + strings[1] + options + ""

    companion object {
        private val strings: Array<String>

        /**
         * The first part starts with a block size of 13 and key 58. After each block, the next
         * character, if any, gives the next block's length. When the first part ends, the second
         * part starts with block size 12 and key 67, and the loop stops when that part ends.
         */
        init {
            // The string table is stored in two encoded parts, each with its own key
            var _tmp_str = ""
            var _tmp_len = _tmp_str.length
            var _tmp_xor_key = 58
            val _tmp_strings = Array(4) { "" }
            run {
                var _tmp_index = 0
                var _tmp_strings_index = 0
                var _tmp_block_size = 13
                var _tmp_second_part = false
                while(true) {
                    // Every character is XORed with the current key and with a position-based
                    // value from region.
                    _tmp_strings[_tmp_strings_index++] = String(stringToXorChars(_tmp_str.substring(_tmp_index, _tmp_index + _tmp_block_size)).mapIndexed { i, v -> (v.code xor _tmp_xor_key xor region(i)).toChar() }.toCharArray()).intern()
                    _tmp_index += _tmp_block_size
                    if (_tmp_index < _tmp_len) {
                        _tmp_block_size = _tmp_str[_tmp_index].code
                        _tmp_index++
                    } else if (!_tmp_second_part) {
                        _tmp_second_part = true
                        _tmp_str = ""
                        _tmp_len = _tmp_str.length
                        _tmp_xor_key = 67
                        _tmp_block_size = 12
                        _tmp_index = 0
                    } else {
                        break
                    }
                }
            }
            strings = _tmp_strings
        }

        /**
         * A block of exactly one character has that character XORed with a fixed value; longer
         * blocks are left unchanged.
         */
        private fun stringToXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x5f).toChar()
            }
            return cs
        }

        /**
         * Positions cycle through seven values, so position 7 gets the same value as position 0.
         */
        private fun region(i: Int): Int = when (i % 7) {
            0 -> 51
            1 -> 127
            2 -> 35
            3 -> 72
            4 -> 73
            5 -> 36
            else -> 95
        }
    }
}
