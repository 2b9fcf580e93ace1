/*
 * Turns off a project flag for each item whose channel has an expiry instant earlier than the
 * item's install time. Items are checked in list order, and items without a matching expiry are
 * left as they are. The flag's middle argument is the first entry of a string table that the
 * companion decodes once, with the same chunk-and-XOR scheme but its own key and mask.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2
import java.time.Instant

internal class ExpiredItemsAction(
    private val entries: List<ToolboxItem>,
    private val expiry: Map<String, Instant>
) : (ProjectSettings2) -> Unit {
    fun applyExpired(projectSettings: ProjectSettings2) {
        for (item in entries) {
            val channel = item.channel
            // Channels that have no expiry entry are skipped entirely.
            if (expiry.containsKey(channel)) {
                // The Instant.MAX fallback never sorts before an install time, so a null value
                // leaves the flag unchanged.
                val instant = expiry[channel] ?: Instant.MAX
                // For example, an expiry one second before the install time gives true and
                // disables the flag, while equal instants change nothing.
                if (instant < item.installedAt) {
                    projectSettings.putProjectFlag(channel, strings[0]!!, false)
                }
            }
        }
    }

    override fun invoke(p1: ProjectSettings2) {
        applyExpired(p1)
    }

    companion object {
        // The packed literal holds the encoded strings; every chunk after the first is preceded by its length.
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            // The first chunk's length is fixed here, and each later length is read from the
            // literal itself.
            var chunkLength = 6
            var position = -1
            while (true) {
                position++
                result[index++] = decode(89, unmask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = packed[position].code
            }
            result
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get the extra XOR, and longer chunks are returned
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, and each position XORs the key with its
                // own value.
                val shift = when (i % 7) {
                    0 -> 86
                    1 -> 107
                    2 -> 85
                    3 -> 72
                    4 -> 9
                    5 -> 84
                    else -> 115
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
