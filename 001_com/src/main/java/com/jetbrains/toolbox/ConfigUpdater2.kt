/*
 * Removes items from a ShellLaunchersKey using a FeedState's current version and channel id. One
 * of two decoded messages is passed along with them, chosen by whether the feed's channel is
 * locked. The messages are decoded once, in the companion object, before configure can run.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.ShellLaunchersKey

internal class ConfigUpdater2(
    private val source: FeedState,
) : (ShellLaunchersKey) -> Unit {
    override fun invoke(p1: ShellLaunchersKey) = configure(p1)

    fun configure(key: ShellLaunchersKey) {
        key.removeItems(source.currentVersion, source.channelId, if (source.isChannelLocked) messages[1] else messages[2])
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        private val messages: Array<String> = run {
            val results = arrayOfNulls<String>(3)
            var index = 0
            val blob = ""
            // Segments are read in order: the first has length 2, and each later length is the
            // code of the char just before that segment.
            var segmentLength = 2
            // Starting at -1 lets the increment land on 0, and later increments skip the length
            // char. For example, the first segment reads [0,2), its length is read from index 2,
            // and the next segment starts at 3.
            var offset = -1
            while (true) {
                offset++
                results[index++] = decode(61, unmask(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset >= blob.length) break
                segmentLength = blob[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            results as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char segments get this extra xor with 0x3b before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the char index. Each char becomes char xor
                // key xor mask, so applying the same step twice restores it.
                val mask = when (i % 7) {
                    0 -> 98
                    1 -> 57
                    2 -> 80
                    3 -> 117
                    4 -> 24
                    5 -> 23
                    else -> 59
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
