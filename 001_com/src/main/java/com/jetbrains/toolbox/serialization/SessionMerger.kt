/*
 * Builds an ApplicationChannel from the two strings given at construction and stores it as the
 * value of a SettingsData, in the (key, old value) shape of a BiFunction remapping function.
 */
package com.jetbrains.toolbox.serialization

import java.util.function.BiFunction

internal class SessionMerger(
    private val firstPart: String,
    private val secondPart: String
) : BiFunction<String, SettingsData?, SettingsData?> {

    /**
     * The key t is not read. A non-null u is changed in place and returned, so the caller gets
     * back the same instance. A null u yields a fresh SettingsData with only value set.
     */
    override fun apply(
        t: String,
        u: SettingsData?
    ): SettingsData? {
        val channel = ApplicationChannel(firstPart, secondPart)
        if (u != null) {
            u.value = channel
            return u
        } else {
            return SettingsData(value = channel)
        }
    }

    companion object {
        private val parameterName = decodeString(43, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 39
                    2 -> 126
                    3 -> 94
                    4 -> 96
                    5 -> 118
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
