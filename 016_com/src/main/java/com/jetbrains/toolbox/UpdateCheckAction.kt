/*
 * Gets update data and passes it to a callback. The source depends on scheduler.store.check(true):
 * true calls updater.check with BEFORE_DOWNLOAD, and false calls updater.fetch. Each branch first
 * passes its own string from a static table to W8.i.b.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class UpdateCheckAction(
    private val scheduler: UpdateScheduler2,
    private val callback: (EntryCollection?) -> Unit
) : () -> Unit {
    override fun invoke() {
        fetchUpdate()
    }

    fun fetchUpdate() {
        try {
            val manifest = if (scheduler.store.check(true)) {
                W8.i.b(strings[2])
                scheduler.updater.check(FeedEvent.BEFORE_DOWNLOAD)
            } else {
                W8.i.b(strings[0])
                scheduler.updater.fetch()
            }
            // The callback call is inside the try, so if it throws, the catch handles that error
            // and the callback runs a second time with null.
            callback(manifest)
        } catch (error: Throwable) {
            // Any Throwable, errors included, goes to W8.i.d with strings[1] plus its message and
            // reaches the callback as null.
            W8.i.d(error, strings[1] + error.message)
            callback(null)
        }
    }

    companion object {
        private val strings: Array<String>

        // 解码字符串表：每段之后的字符给出下一段的长度
        init {
            val result = Array(3) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            var chunkLength = '4'.code
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(104, toXorChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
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
                // Only a one-character chunk gets the extra XOR with 0xa.
                chars[0] = (chars[0].code xor 0xa).toChar()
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
                    0 -> 46
                    1 -> 10
                    2 -> 122
                    3 -> 93
                    4 -> 118
                    5 -> 6
                    else -> 10
                }
                // With key 104, index 2 uses mask 122, so chars there are XOR-ed with 104 xor 122
                // = 18.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
