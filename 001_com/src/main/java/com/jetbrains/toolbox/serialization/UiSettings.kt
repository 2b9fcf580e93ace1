/*
 * Holds four values (a name string, a window-mode flag, a Theme and a Language), each with a
 * default, and serializes them with kotlinx.serialization. writeSelf is handed a structure that is
 * already open and writes elements 0 to 3 in descriptor order. It skips each element that equals
 * its default unless the encoder asks for defaults. At class load the companion fills a string
 * table by splitting two blobs into chunks and XOR-decoding each chunk; toString uses that table.
 * equals and hashCode cover all four properties.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.EnvironmentInfo
import kotlin.jvm.JvmStatic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class UiSettings(val profileName: String = "",
                 @SerialName("window_mode")
                 val windowMode: Boolean = EnvironmentInfo.instance.isLinuxOs, 
                 val theme: Theme = Theme.Light,
                 val language: Language = Language.EN) {
    
    companion object {
        // String table, decoded once from two length-prefixed blobs
        private val strings: Array<String?> = arrayOfNulls<String>(10).also { table ->
            var count = 0
            fun readBlob(blob: String, firstLength: Int, key: Int) {
                var position = 0
                var length = firstLength
                while (true) {
                    table[count++] = decode(key, toChars(blob.substring(position, position + length)))
                    position += length
                    if (position >= blob.length) break
                    length = blob[position++].code
                }
            }
            readBlob("", 10, 95)
            readBlob("", 13, 9)
        }

        @JvmStatic
        fun writeSelf(self : UiSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Each check compares against the constructor default for that index. A non-default
            // value is always written, and a default value is written only when
            // shouldEncodeElementDefault says so.
            if (self.profileName != "" || output.shouldEncodeElementDefault ( serialDesc,  0))
                output.encodeStringElement ( serialDesc,  0, self.profileName)
            if (self.windowMode != EnvironmentInfo.instance.isLinuxOs || output.shouldEncodeElementDefault ( serialDesc,  1))
                output.encodeBooleanElement ( serialDesc,  1, self.windowMode)
            if (self.theme != Theme.Light || output.shouldEncodeElementDefault ( serialDesc,  2))
                output.encodeSerializableElement ( serialDesc,  2, ThemeSerializer, self.theme)
            if (self.language != Language.EN || output.shouldEncodeElementDefault ( serialDesc,  3))
                output.encodeSerializableElement ( serialDesc,  3, EnumValueSerializer, self.language)
        }

        /**
         * A chunk of one char gets an extra XOR with 0x44 before decode runs. That char ends up
         * XORed with 0x44, the key and the index-0 salt 99.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor salt, and the salt cycles through seven values by index
         * mod 7. For example, index 8 gives 8 % 7 = 1, so salt 52; with key 95 the char is XORed
         * with 95 xor 52 = 107. The result is interned, so equal table entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 99
                    1 -> 52
                    2 -> 15
                    3 -> 69
                    4 -> 32
                    5 -> 55
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    /**
     * Table entries 2, 8, 3 and 1 are placed before profileName, windowMode, theme and language,
     * in that order.
     */
    override fun toString(): String {
        return "${strings[2]}$profileName${strings[8]}$windowMode" +
                "${strings[3]}$theme${strings[1]}$language"
    }

    /**
     * Uses the usual 31-multiplier fold over the same four properties that equals compares. The
     * boolean counts as 1 or 0, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = profileName.hashCode()
        result = 31 * result + (if (windowMode) 1 else 0)
        result = 31 * result + theme.hashCode()
        result = 31 * result + language.hashCode()
        return result
    }

    /**
     * Checks identity first, then type, then each property in constructor order, and returns false
     * at the first one that differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UiSettings) return false

        if (profileName != other.profileName) return false
        if (windowMode != other.windowMode) return false
        if (theme != other.theme) return false
        if (language != other.language) return false

        return true
    }
    
}
