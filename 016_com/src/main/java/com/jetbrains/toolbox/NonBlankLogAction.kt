/*
 * Runs a callback only for strings that validator.b accepts, then hands strings[0] followed by the
 * input to W8.i.c; a rejected string has no effect. strings[0] comes from a static table that the
 * companion initializer builds once.
 */
package com.jetbrains.toolbox

import kotlin.text.B4
import org.tinylog.a.W8

/**
 * 字符串匹配时执行操作并记录日志
 */
internal class NonBlankLogAction(
    private val validator: B4,
    private val action: () -> Unit
) : (String) -> Unit {
    /**
     * 检查字符串并在匹配时记录日志
     * @param text 要检查的字符串
     */
    override fun invoke(text: String) {
        logIfValid(text)
    }

    /**
     * 如果字符串匹配则执行操作并打印日志
     * @param text 要检查的字符串
     */
    fun logIfValid(text: String) {
        if (validator.b(text)) {
            // The action runs before the W8.i.c call, so it has already taken effect if that call
            // throws.
            action()
            W8.i.c(strings[0] + text)
        }
    }

    /**
     * 字符串数组
     */
    companion object {
        private val strings: Array<String>

        // 解码字符串表：每段之后的字符给出下一段的长度
        init {
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            var chunkLength = '-'.code
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(54, toXorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // There is one table only: the loop ends as soon as the offset reaches the end of
                // the packed string.
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x63; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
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
                    0 -> 58
                    1 -> 124
                    2 -> 20
                    3 -> 12
                    4 -> 44
                    5 -> 25
                    else -> 99
                }
                // Each char is XOR-ed with key xor the position mask. For example, index 0 with
                // key 54 uses 54 xor 58 = 12, and index 7 wraps back to mask 58.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
