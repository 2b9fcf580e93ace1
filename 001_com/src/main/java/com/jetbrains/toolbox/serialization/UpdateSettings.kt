/*
 * Holds an UpdateFilter together with a mutable install flag and serializes them with
 * kotlinx.serialization. writeSelf writes element 0 with UpdateFilterSerializer and element 1 as a
 * boolean. Each is written only when it differs from its default or the encoder asks for defaults.
 * The companion decodes a six-entry string table at class load, and toString uses two of its
 * entries. equals and hashCode use both fields.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.JvmStatic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class UpdateSettings(val settings: UpdateFilter = UpdateFilter(),
                     @SerialName("install_automatically")
                     var installAutomatically: Boolean = true) {

    companion object {
        // String table, decoded once from two length-prefixed blobs
        private val strings: Array<String?> = arrayOfNulls<String>(6).also { table ->
            var count = 0
            // The same length-prefixed scheme as the other tables: firstLength gives the first
            // chunk, and each later chunk's length is the code of the char before it. count
            // carries over from the first call to the second.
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
            readBlob("", 6, 84)
            readBlob("", 22, 32)
        }

        @JvmStatic
        fun writeSelf(self : UpdateSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The default check builds a fresh UpdateFilter() and depends on UpdateFilter's
            // equals; if that equals compares by identity, element 0 is always written.
            if (self.settings != UpdateFilter() || output.shouldEncodeElementDefault ( serialDesc,  0))
                output.encodeSerializableElement ( serialDesc,  0, UpdateFilterSerializer, self.settings)
            // true is the constructor default, so only false is written unless defaults are
            // requested.
            if (self.installAutomatically != true || output.shouldEncodeElementDefault ( serialDesc,  1))
                output.encodeBooleanElement ( serialDesc,  1, self.installAutomatically)
        }

        /**
         * A one-char chunk gets an extra XOR with 0x6f before decode.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        /**
         * For example, index 3 has salt 28; with key 84 each such char is XORed with 84 xor 28 =
         * 72.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 86
                    1 -> 38
                    2 -> 85
                    3 -> 28
                    4 -> 122
                    5 -> 127
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    /**
     * Table entry 4 comes before settings and entry 1 before installAutomatically.
     */
    override fun toString(): String {
        return "${strings[4]}$settings${strings[1]}$installAutomatically"
    }
    /**
     * For example, with a settings hash h and installAutomatically true, the result is 31 * h + 1.
     */
    override fun hashCode(): Int {
        var result = settings.hashCode()
        result = 31 * result + (if (installAutomatically) 1 else 0)
        return result
    }

    /**
     * Two instances are equal only when their UpdateFilters are equal and their flags match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateSettings) return false

        if (settings != other.settings) return false
        if (installAutomatically != other.installAutomatically) return false

        return true
    }
    
}
