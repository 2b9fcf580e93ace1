/*
 * Holds a named list of text values, an optional SettingsConfig source and a replacement map, with
 * a default for every property so kotlinx.serialization can fill in missing fields.
 * applyReplacements rewrites each value with a caller's map. The with methods return new instances
 * with an extended replacement map and leave the receiver unchanged. Equality, hashing and
 * toString cover all four properties. The literal text in toString comes from a string table
 * decoded once in the companion.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
class TextTemplate(
    val name: String = "",
    private val values: List<String> = emptyList(),
    val source: SettingsConfig? = null,
    val replacements: Map<String, String> = emptyMap()
) {

    /**
     * Decodes its string table when the companion initializes; toString reads from it by index.
     */
    companion object Factory {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(13)
            readChunks(result, "", 10, 2)
            readChunks(result, "", 3, 30)
            return result.toTypedArray()
        }

        private fun readChunks(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var length = firstLength
            var pos = 0
            while (true) {
                // Each chunk's length comes from the char before it, except the first, which uses
                // firstLength.
                out.add(decodeChunk(key, prepareChunk(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length) return
                length = data[pos].code
                pos++
            }
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-char chunks get one extra XOR before positional masking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 47
                    2 -> 2
                    3 -> 122
                    4 -> 2
                    5 -> 36
                    else -> 116
                }
                // The mask for each position is the seven-step cycle value XORed with key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun applyReplacements(mappings: Map<String, String>): List<String> {
        // Entries are applied in the map's iteration order, each one to the previous result. So
        // values ["a"] with mappings a->b, b->c yields ["c"]. Matching is case-sensitive.
        return values.map { value ->
            mappings.entries.fold(value) { result, entry ->
                result.replace(entry.key, entry.value, ignoreCase = false)
            }
        }
    }

    fun withReplacementPairs(replacement: Pair<String, String>): TextTemplate {
        // Map plus a pair replaces any existing value for that key.
        return TextTemplate(name, values, source, this.replacements + replacement)
    }

    fun withReplacements(replacements: Map<String, String>): TextTemplate {
        // Where keys are duplicated, values from the argument win over this instance's.
        return TextTemplate(name, values, source, this.replacements + replacements)
    }

    override fun toString(): String {
        // Builds the text from decoded table entries placed around the four property values.
        return "${strings[5]}$name${strings[9]}$values${strings[3]}$source${strings[4]}$replacements" + ""
    }

    override fun hashCode(): Int {
        // Combines the four hashes with multiplier 31, and a null source contributes 0, so equal
        // objects under equals hash alike.
        return 31 * (31 * (31 * name.hashCode() + values.hashCode()) + (source?.hashCode() ?: 0)) + replacements.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextTemplate) return false

        return name == other.name &&
            values == other.values &&
            source == other.source &&
            replacements == other.replacements
    }
}
