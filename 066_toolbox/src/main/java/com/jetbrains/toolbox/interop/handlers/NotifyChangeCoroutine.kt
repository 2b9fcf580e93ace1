/*
 * Relays a settings change to EventBus2: run unpacks a pair of ToolboxSettings and calls
 * notifyChanged with the first as the old value and the second as the new one. The companion
 * object decodes its own private string table when the class is first loaded, in the same
 * length-prefixed way as the other handlers here.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.EventBus2
import com.jetbrains.toolbox.serialization.ToolboxSettings

class NotifyChangeCoroutine(private val handler: EventBus2) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as length-prefixed parts
        init {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var partLength = '\n'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(54, prepare(data.substring(index, index + partLength)))
                index += partLength
                if (index >= length) {
                    break
                }
                partLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character part gets this extra XOR with 0x64 before decode runs; longer
            // parts go to decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (k in chars.indices) {
                // The mask repeats every seven characters, so character 9 uses 9 % 7 = 2, mask 59,
                // and is XORed with 54 xor 59.
                val mask = when (k % 7) {
                    0 -> 25
                    1 -> 96
                    2 -> 59
                    3 -> 38
                    4 -> 113
                    5 -> 16
                    else -> 100
                }
                chars[k] = (chars[k].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun run(pair: Pair<ToolboxSettings, ToolboxSettings>) {
        val (old, new) = pair
        handler.notifyChanged(old, new)
    }
}
