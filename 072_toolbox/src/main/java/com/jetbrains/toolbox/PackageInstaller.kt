/*
 * Handles updates for a channel and decides whether to pass its options on to the callback given
 * to the constructor. onUpdate stops when the channel data has no options. It also stops when
 * ProductManager lists another item with the same name on a different channel that is not yet
 * installed, passing a message to W9.i.b first. Otherwise it passes a second message and hands the
 * data and options to the callback. The handler name and the messages come from a string table
 * built once when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9

class PackageInstaller(
    private val manager: ProductManager, private val callback: (ChannelData, fR) -> Unit
) : AbstractItemHandler() {
    override val name
        get() = strings[0]

    override fun onUpdate(channelInfo: ChannelInfo) {
        val r = channelInfo.data
        val options = r.options
        // Null and empty options both return at once: no message is passed and the callback is
        // never called.
        if (options.isNullOrEmpty()) return
        for (i in manager.installed) {
            // All three must hold for one listed item: same name, different channelId and not
            // installed. An item on the same channel, or one already installed, does not stop the
            // update.
            if (i.name == channelInfo.name && i.channelId != channelInfo.channelId && !i.isInstalled) {
                W9.i.b(strings[2] + channelInfo.name)
                return
            }
        }
        // Reached only when no listed item met the test above, so the callback runs at most once
        // per update.
        W9.i.b(strings[3] + channelInfo.name + strings[4])
        callback(r, options)
    }

    companion object {
        // Strings are kept scrambled in packed blocks and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(7)
            var index = 0
            // each block: packed text, length of its first entry, block key
            for ((packed, firstLength, blockKey) in listOf(Triple("", 18, 105), Triple("", 6, 91))) {
                var entryLength = firstLength
                var position = -1
                while (true) {
                    position++
                    result[index++] = unscramble(blockKey, unmaskSingle(packed.substring(position, position + entryLength)))
                    position += entryLength
                    if (position >= packed.length) break
                    entryLength = packed[position].toInt()
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only entries of one char get this extra XOR with 0x73.
                chars[0] = (chars[0].toInt() xor 0x73).toChar()
            }
            return chars
        }

        private fun unscramble(blockKey: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 56
                    1 -> 3
                    2 -> 105
                    3 -> 115
                    4 -> 12
                    5 -> 10
                    else -> 115
                }
                // In the first block at position 1 the mask is 3, so each such char is XORed with
                // 105 xor 3, which is 106.
                chars[position] = (chars[position].toInt() xor (blockKey xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
