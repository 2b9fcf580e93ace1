/*
 * Writes a string value into a target object under a key from a message table built once in the
 * companion. An empty value first triggers a one-argument Za call with a second key. Outside
 * release builds the call stops there; in a release build the empty value is still written under
 * the first key.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

internal class ValueWriter(private val value: String) : Lambda<Unit>(1), Function1<Zga, Unit> {
    companion object {
        // Decodes the obfuscated message table.
        private val messages: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 11
            var index = -1
            while (true) {
                index++
                result[count++] = decode(82, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks are altered, by xor with 0x3e.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask repeating every 7 positions; with key 82,
         * position 3 uses 82 xor 109 = 63. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 8
                    2 -> 18
                    3 -> 109
                    4 -> 5
                    5 -> 97
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }

    override operator fun invoke(target: Zga) {
        val releaseBuild = InstalledTool.isRelease()

        // Example: an empty value in a non-release build produces only target.Za(messages[1]). A
        // value such as abc skips this block and is written under messages[0].
        if (this.value.length == 0) {
            target.Za(messages[1])
            if (!releaseBuild) {
                return
            }
        }

        target.Za(messages[0], this.value)
    }
}
