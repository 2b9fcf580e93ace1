/*
 * Holds a serializable set of client options whose default locale and version, and the names
 * accepted by applyField, come from a string table the companion builds once when it is
 * initialized. applyField maps one name to one property and reads the JSON primitive either as
 * text or as a boolean. The companion also provides a shared Json instance for decoding.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only label, visible, expanded, autoStart, retryable, path, verbose, silent, debug, locale and
 * force can be set by name, while tags, token and version are left alone by applyField.
 */
@Serializable
data class ClientSettings(
    private var label: String? = null,
    private var visible: Boolean = true,
    private var expanded: Boolean = true,
    private var autoStart: Boolean = true,
    private var retryable: Boolean = true,
    var path: String? = null,
    private var verbose: Boolean = false,
    private var silent: Boolean = false,
    private var debug: Boolean = false,
    var locale: String = strings[25],
    val tags: MutableList<String> = mutableListOf(),
    var token: String? = null,
    var version: String = strings[36],
    @SerialName("__MIGRATED__")
    private var force: Boolean = false
) {

    /**
     * Sets the property named by [field] from a JSON primitive; unknown names are ignored.
     */
    fun applyField(field: String, value: JsonElement) {
        // Branches are tried in order, so if two table entries were equal only the earlier one
        // would run; boolean fields throw when the primitive's text is not a boolean literal.
        when (field) {
            strings[7] -> label = value.jsonPrimitive.content
            strings[0] -> visible = value.jsonPrimitive.boolean
            strings[28] -> expanded = value.jsonPrimitive.boolean
            strings[10] -> autoStart = value.jsonPrimitive.boolean
            strings[32] -> retryable = value.jsonPrimitive.boolean
            strings[16] -> path = value.jsonPrimitive.content
            strings[24] -> verbose = value.jsonPrimitive.boolean
            strings[29] -> silent = value.jsonPrimitive.boolean
            strings[37] -> debug = value.jsonPrimitive.boolean
            strings[13] -> locale = value.jsonPrimitive.content
            strings[23] -> force = value.jsonPrimitive.boolean
        }
    }

    companion object {
        // Decodes the string table; it is stored in two parts, each decoded with its own key.
        private val strings: Array<String> = run {
            // The table holds 38 entries, and the indices used in this class fall between 0 and
            // 37.
            val stringsSize = 38
            var xorConst = 66
            var input = ""
            var inputLength = input.length
            var index = -1
            val result = arrayOfNulls<String>(stringsSize)
            var resultIdx = 0
            // key is the length of the next chunk, and after each chunk the character that follows
            // it gives the length of the one after.
            var key = 21
            var secondInput = false
            while (true) {
                // The pre-increment steps past the length character, so each chunk starts just
                // after it.
                val substring = input.substring(++index, index + key)
                val replacement = xorDecode(xorConst, toXorChars(substring))
                result[resultIdx++] = replacement
                index += key
                if (index < inputLength) {
                    key = input[index].code
                    continue
                }
                // When the first part runs out, decoding switches to the second part with its own
                // starting length 9 and constant 121, and the loop stops when that part ends too.
                if (secondInput) break
                input = ""
                inputLength = input.length
                key = 9
                index = -1
                xorConst = 121
                secondInput = true
            }

            // The cast assumes the loop filled every one of the 38 slots.
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Keys that match no property are skipped rather than failing the decode.
         */
        val json = Json {
            ignoreUnknownKeys = true
        }

        private fun toXorChars(str: String): CharArray = str.toCharArray().also { chars ->
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x48 before the shared decoding
                // step.
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            // Each character is XORed with the part's constant combined with a key chosen by
            // position modulo 7; with constant 66, index 0 uses 66 xor 4 = 70 and index 8 uses 66
            // xor 17 = 83.
            chars.forEachIndexed { index, char ->
                val actualKey = when (index % 7) {
                    0 -> 4
                    1 -> 17
                    2 -> 36
                    3 -> 87
                    4 -> 74
                    5 -> 16
                    else -> 72
                }
                chars[index] = (char.code xor (key xor actualKey)).toChar()
            }
            // Interning returns the pooled instance, so equal entries share one String object.
            return String(chars).intern()
        }

    }
}
