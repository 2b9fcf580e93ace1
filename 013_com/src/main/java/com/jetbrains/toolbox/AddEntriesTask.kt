/*
 * Rebuilds the item list of a SettingsStore from the items collection. The store is reset first,
 * then each element with a non-empty nested object adds one item built from two of its string
 * fields. The lookup keys come from a string table that the companion object decodes once, from
 * length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zgp

class AddEntriesTask internal constructor(
    private val owner: UpdateManager,
    private val items: Zgp,
    private val entries: String,
) : Function1<SettingsStore, Unit> {
    public override fun invoke(settings: SettingsStore) {
        addEntries(settings)
    }

    public fun addEntries(settings: SettingsStore) {
        // Runs before the loop, so the reset happens even when no element adds an item.
        settings.resetItems()
        for (element in items) {
            val item = asObjectOrEmpty(asObjectOrEmpty(element).Zc(strings[0]))
            // Elements whose nested object is missing or empty add nothing.
            if (!isNullOrEmpty(item)) {
                settings.addItem(getString(item.Zc(strings[1])), getString(item.Zc(strings[2])), true, entries)
            }
        }
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as two encoded blocks
        init {
            val decoded = Array(4) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\t'.code
            var key = 48
            var position = -1
            var secondPart = false
            while (true) {
                // Skips the length character. With a first chunk of 9, the read covers 0 to 9,
                // position lands on 9 where the next length sits, and this increment moves to 10.
                position++
                decoded[index++] = decrypt(key, mask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunk = '\u000e'.code
                key = 13
                position = -1
            }
            strings = decoded
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR.
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 28
                    1 -> 16
                    2 -> 15
                    3 -> 119
                    4 -> 5
                    5 -> 19
                    else -> 51
                }
                // Each character is XORed with key xor salt. The salt repeats every 7 positions,
                // so index 8 uses the salt for 8 % 7 = 1.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
