/*
 * Stores the given string on the node under strings[2], or for an empty string calls the node's g
 * with strings[0] instead. Both names come from a static table that the companion initializer
 * builds once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class WriteOptionalFieldAction(
    private val value: String
) : (fR) -> Unit {
    override fun invoke(node: fR) {
        writeField(node)
    }

    fun writeField(node: fR) {
        val traceLine = EnvUtils.getStrings()
        if (value.isEmpty()) {
            node.g(strings[0])
            // A non-null EnvUtils.getStrings() result skips this return, so an empty value then
            // gets both the g call and the write below.
            if (traceLine == null) {
                return
            }
        }
        node.a(strings[2], value)
    }

    companion object {
        private val strings: Array<String>

        // 解码字符串表：每段之后的字符给出下一段的长度
        init {
            val result = Array(3) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            var chunkLength = '\u000b'.code
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(76, toXorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // There is one table only: the loop stops once the offset reaches the end of the
                // packed string.
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets the extra XOR with 0x11.
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        // 按位置循环使用掩码对每个字符异或
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 43
                    1 -> 114
                    2 -> 99
                    3 -> 35
                    4 -> 59
                    5 -> 28
                    else -> 17
                }
                // At index 0, key 76 and mask 43 combine to 103, and positions 7, 14 and so on
                // reuse that mask.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
