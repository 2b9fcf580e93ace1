/*
 * Maps a string to a set made from the absolute install directory paths of the source's feed
 * items. Items with no install info or no install dir add nothing. The companion holds one string,
 * set up at class load with a per-char XOR scheme.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UpdateItemState
import java.util.function.Function
import kotlin.b.l

internal class InstallPathCollector<T, R>(private val source: UpdateItemState) : Function<String, Set<String>> {
    override fun apply(t: String): Set<String> {
        // mapNotNull drops feed items whose installInfo or installDir is null rather than failing
        // on them.
        val collect = source.feedItems.mapNotNull { it.baseItem.installInfo?.installDir?.absolutePath }
        return collect.l()
    }

    companion object {
        // Stored encoded and decoded once when the class is loaded.
        private val argName: String = decrypt(61, xorChars(""))

        private fun xorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven chars; at index 0 with key 61 each char is XORed with 61
         * xor 73 = 116.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 73
                    1 -> 41
                    2 -> 17
                    3 -> 1
                    4 -> 79
                    5 -> 74
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
