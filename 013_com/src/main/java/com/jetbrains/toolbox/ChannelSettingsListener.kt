/*
 * Turns a channel-settings callback into a scheduler call: invoke forwards to onChannelSettings,
 * which triggers the post-check with CHANNEL_SETTINGS_UPDATED.
 */
package com.jetbrains.toolbox

/** Runs the scheduler's post-check when channel settings are updated. */
internal class ChannelSettingsListener(
    private val updateScheduler: UpdateScheduler2,
) : (ChannelDescriptor) -> Unit {
    override fun invoke(p1: ChannelDescriptor) {
        onChannelSettings(p1)
    }

    fun onChannelSettings(descriptor: ChannelDescriptor) {
        updateScheduler.invokePostCheck(ActionEvent.CHANNEL_SETTINGS_UPDATED)
    }

    companion object {
        /**
         * Computed once when the companion initializes, by preparing and then decoding with key
         * 110.
         */
        private val lookupKey: String = decode(110, prepare(""))

        /**
         * The first char is XORed with 7 only for values shorter than two chars. Other values are
         * returned as they are.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 106
                    1 -> 104
                    2 -> 117
                    3 -> 59
                    4 -> 76
                    5 -> 68
                    else -> 7
                }
                // Each char is XORed with 110 combined with the table value for its index modulo
                // seven.
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
