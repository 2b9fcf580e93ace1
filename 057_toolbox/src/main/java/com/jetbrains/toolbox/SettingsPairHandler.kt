/*
 * Reacts to a settings change given as an old/new pair. It first posts a decoded message with the
 * current channel value, then compares appearance fields one at a time and calls a different
 * SelfApi method for each one that changed. Theme, language and scale are checked independently,
 * so one update can trigger several calls in this fixed order. The message strings come from the
 * same length-prefixed, XOR-decoded chunk scheme as the other handlers, using key 107 and this
 * class's mask table.
 */
package com.jetbrains.toolbox

class SettingsPairHandler(private val selfApi: SelfApi) {
    companion object {
        private val decryptedStrings: Array<String> = initStrings()

        // Splits the encoded block into length-prefixed chunks and decodes each one
        @Suppress("UNCHECKED_CAST")
        private fun initStrings(): Array<String> {
            val decryptedStrings = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = '/'.code
            var position = -1
            while (true) {
                position++
                decryptedStrings[count++] =
                    decodeString(107, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = data[position].code
            }
            return decryptedStrings as Array<String>
        }

        /**
         * For example, at index 3 the char is XORed with 107 xor 60 = 87, and index 10 reuses that
         * value.
         */
        private fun decodeString(key: Int, cs: CharArray): String {
            var index = 0
            val length = cs.size
            while (index < length) {
                val ch = cs[index]
                val mask: Int

                when (index % 7) {
                    0 -> mask = 68
                    1 -> mask = 27
                    2 -> mask = 93
                    3 -> mask = 60
                    4 -> mask = 123
                    5 -> mask = 7
                    else -> mask = 100
                }

                cs[index] = (ch.code xor (key xor mask)).toChar()

                index++
            }
            return String(cs).intern()
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only one-char chunks get this extra XOR with 'd'.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 'd'.code).toChar()
            }
            return cs
        }
    }
    suspend operator fun invoke(pair: Pair<Settings, Settings>) {
        val (oldSettings, newSettings) = pair
        // The message is sent on every call, even when no appearance field differs.
        selfApi.sendMessage(decryptedStrings[2], selfApi.getChannel().value)

        // A theme change reapplies the whole new settings object.
        if (oldSettings.appearance.theme != newSettings.appearance.theme) {
            selfApi.applySettings(newSettings)
        }

        // A language change refreshes the tray with the new settings.
        if (oldSettings.appearance.language != newSettings.appearance.language) {
            selfApi.refreshTray(newSettings)
        }

        // A scale change updates the label. All comparisons use !=, so values that are equal by
        // equals() trigger nothing.
        if (oldSettings.appearance.scale != newSettings.appearance.scale) {
            selfApi.updateLabel(newSettings)
        }

        if (oldSettings.appearance.density != newSettings.appearance.density) {
        }
    }
}
