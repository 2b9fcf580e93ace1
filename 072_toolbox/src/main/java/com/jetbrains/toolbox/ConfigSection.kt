/*
 * Presents a configuration section read from a source object: a label, enabled, hidden and
 * read-only flags, a path, its entries and optional launch details. Each of these is read on every
 * property access through keys from a private string table. entries wraps each array element as a
 * ConfigEntry carrying this section's overrides, so pairs added through withOverrides reach the
 * entries built from the returned section. details builds a LaunchConfig from two filtered lists
 * and two strings, or yields null when its object is null or empty.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ConfigSection(
    private val source: fR,
    val overrides: Map<String, String> = emptyMap()
) {

    val label: String
        get() {
            return getStringSafe(source.a(strings[9]), "")
        }

    val isEnabled: Boolean
        get() {
            // Passes true as getBoolean's second argument, as isReadOnly does, while isHidden
            // passes none.
            return getBoolean(source.a(strings[10]), true)
        }

    val isHidden: Boolean
        get() {
            // Reads through a nested object: the key at index 13 selects it, and index 14 is read
            // from it.
            return getBoolean(toObject(source.a(strings[13])).a(strings[14]))
        }

    val path: String
        get() {
            return getStringSafe(toObject(source.a(strings[8])).a(strings[4]), "")
        }

    val isReadOnly: Boolean
        get() {
            return getBoolean(source.a(strings[2]), true)
        }

    fun withOverrides(override: Pair<String, String>): ConfigSection {
        // Returns a new section with a copied, extended map, and this section's map is left
        // unchanged.
        return ConfigSection(
            source,
            overrides.plus(override)
        )
    }

    val entries: List<ConfigEntry>
        get() {
            return toArray(source.a(strings[12])).map {
                // Each element goes through asObject, and every entry shares this section's
                // overrides map.
                ConfigEntry(asObject(it), overrides)
            }
        }

    val details: LaunchConfig?
        get() {
            val details = toObject(source.a(strings[7]))

            // A null or empty object yields null instead of a LaunchConfig with empty fields.
            if (details.isNullOrEmpty())
                return null

            // Elements whose read string is empty are dropped, so env can be shorter than the
            // source array.
            val env = toArray(details.a(strings[6]))
                .map { getString(toObject(it).a(strings[15])) }
                .filter { it.isNotEmpty() }

            // Uses the same mapping and filtering as env, but with a different key inside each
            // element.
            val args = toArray(details.a(strings[0]))
                .map { getString(toObject(it).a(strings[17])) }
                .filter { it.isNotEmpty() }

            // Argument order matters: the env list, the args list, then the strings read by the
            // keys at indexes 3 and 16.
            return LaunchConfig(
                env,
                args,
                getString(details.a(strings[3])),
                getString(details.a(strings[16]))
            )
        }

    private companion object {
        @JvmStatic
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // There are 18 slots, and the chunks from both blocks together must fill them exactly
            // for the unchecked cast to hold.
            val result = arrayOfNulls<String>(18)
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = charArrayOf('\u0019', '\u001e')
            val keys = intArrayOf(11, 85)
            for (block in blocks.indices) {
                val data = blocks[block]
                var length = firstLengths[block].code
                var index = 0
                while (true) {
                    // This walks the chunks the same way as ConfigEntry's table, but with this
                    // class's own lengths and keys.
                    result[count++] = decode(keys[block], prepare(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with a value specific to this class.
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 56
                    2 -> 107
                    3 -> 16
                    4 -> 68
                    5 -> 55
                    else -> 81
                }
                // Each char is XORed with the block key combined with the mask for its position
                // modulo 7.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
