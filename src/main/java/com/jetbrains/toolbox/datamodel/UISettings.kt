/*
 * Holds the user-interface preferences: hotkey text, window mode, theme and language. Window mode
 * defaults to true on Linux, or when an environment variable named by one string-table entry
 * equals another entry, ignoring case. The companion's init decodes that table once, before any
 * default is computed.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.Theme
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This default is evaluated each time a UISettings is built without a window mode. An unset
 * variable yields null, and the null-safe equals then returns false.
 */
@Serializable
data class UISettings(var hotkey: String = "", @SerialName("window_mode") var windowMode: Boolean = OS.isLinux || System.getenv(strings[5])
    .equals(strings[15], true), var theme: Theme = Theme.Light, var language: UILanguage = UILanguage.EN) {
    companion object {
        private val strings: Array<String>
        /**
         * Each character is xored with key xor one of seven masks chosen by index % 7, and the
         * result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 58
                    2 -> 6
                    3 -> 49
                    4 -> 77
                    5 -> 11
                    else -> 43
                }
                chars[index] = (c.toInt() xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }

        /**
         * Only a one-character chunk gets the extra xor with 43 before decoding.
         */
        private fun toKeyChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 43).toChar()
            }
            return charArray
        }

        // Builds the string table from two length-prefixed encoded blocks
        init {
            // The table has 19 slots and is filled from two blocks. Each block has its own key and
            // first chunk length; later chunk lengths come from the prefix character.
            val table = arrayOfNulls<String>(19)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 6
            var key = 42
            var pos = -1
            var secondBlock = false
            while (true) {
                pos++
                val str = data.substring(pos, pos + chunk)
                table[count++] = decodeString(key, toKeyChars(str))
                pos += chunk
                // A read position past the end ends the current block; the second block's end ends
                // the loop.
                if (pos < length) {
                    chunk = data[pos].toInt()
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                data = ""
                length = data.length
                chunk = 18
                key = 6
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }
    }
}
