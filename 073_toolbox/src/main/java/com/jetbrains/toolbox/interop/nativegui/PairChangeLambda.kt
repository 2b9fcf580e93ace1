/*
 * Forwards a settings change, received as an old and new pair, to onSettingsChanged on a
 * ChannelRegistry. The companion builds a two-entry string table once, at class initialization. It
 * uses the same length-prefixed split and XOR unmasking as the other lambdas in this package.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ChannelRegistry
import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class PairChangeLambda(private val pairHandler: ChannelRegistry) {
    suspend operator fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings>) {
        // Destructuring keeps pair order: the first component goes out as the old settings and the
        // second as the new, so swapping them would reverse the reported change.
        val (old, new) = pair
        pairHandler.onSettingsChanged(old, new)
    }
    companion object {
        // Encoded string table: parts are split by length-prefix characters, then unmasked per character
        private val messages: Array<String> = run {
            val decoded = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var partLength = '\n'.code
            var position = -1
            while (true) {
                // Steps over the prefix character before taking the next part. On the first pass
                // it moves from -1 to 0 instead.
                position++
                decoded[count++] = decodeChars(11, maskedChars(encoded.substring(position, position + partLength)))
                position += partLength
                if (position >= length) {
                    break
                }
                partLength = encoded[position].code
            }
            decoded
        }

        private fun maskedChars(part: String): CharArray {
            val chars = part.toCharArray()
            // Only a one-character part gets this extra XOR with 0x46, and decodeChars then
            // applies its cyclic key as well.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val extra = when (index % 7) {
                    0 -> 101
                    1 -> 3
                    2 -> 74
                    3 -> 51
                    4 -> 95
                    5 -> 53
                    else -> 70
                }
                // With seed 11, index 0 gets key 11 xor 101 = 110. XOR undoes itself, so the same
                // key both masks and unmasks.
                val key = seed xor extra
                chars[index] = (chars[index].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
