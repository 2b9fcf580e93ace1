/*
 * Reads typed values from a settings node of type fR, looking each one up by a key from a table
 * that the companion builds once from encoded text. Getters fall back to defaults when a value is
 * absent. items wraps each array element in a PathResolver that carries this object's overrides,
 * and getDistribution gathers two directory lists and two strings into an InstallPlan. Overrides
 * are never changed in place: withOverrides returns a new instance over the same node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

// Typed view over a settings node, carrying a map of string overrides.
class ProductSettings(
    private val source: fR,
    private val overrides: Map<String, String> = emptyMap()
) {
    val launcherName: String      get() = asStringOr(source.a(strings[7]), "")
    /**
     * Both flags default to true, so a missing key reads as enabled.
     */
    val isAutoUpdate: Boolean     get() = asBoolean(source.a(strings[11]), true)
    val isReadOnly: Boolean       get() = asBoolean(source.a(strings[12]), true)

    val isCustomized: Boolean
        get() = asBoolean(asObject(source.a(strings[15])).a(strings[1]))

    val version: String
        get() = asStringOr(asObject(source.a(strings[16])).a(strings[0]), "")

    /**
     * Each read builds new resolvers, each given the overrides this instance holds at that moment.
     */
    val items: List<PathResolver> get() =
        asArray(source.a(strings[8])).map { PathResolver(toObject(it), overrides) }

    // Returns null when the distribution node is empty.
    fun getDistribution(): InstallPlan? {
        val dist = asObject(source.a(strings[6]))
        if (isEmpty(dist)) return null

        // Entries whose value reads as empty are dropped, so the list can be shorter than the
        // array.
        val dirsToCopy = asArray(dist.a(strings[5]))
            .map { asString(asObject(it).a(strings[9])) }.filter { it.isNotEmpty() }

        val dirsToCreate = asArray(dist.a(strings[10]))
            .map { asString(asObject(it).a(strings[14])) }.filter { it.isNotEmpty() }

        return InstallPlan(
            dirsToCopy,
            dirsToCreate,
            asString(dist.a(strings[13])),
            asString(dist.a(strings[17]))
        )
    }

    val environment: Map<String, String> get() = overrides

    // Returns a copy with the given entry added to the overrides.
    fun withOverrides(overlay: Pair<String, String>): ProductSettings =
        ProductSettings(source, overrides + overlay)

    private companion object {
        // Lookup keys, stored encoded and decoded once when the class loads.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(18)
            // The second run starts at the count the first returned and fills the remaining slots;
            // the unchecked cast assumes every slot received a string.
            val count = unpack(decoded, 0, "", 7, 50)
            unpack(decoded, count, "", 8, 65)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        // Each chunk is preceded by its length, except the first, whose length is given.
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var index = 0
            var length = firstLength
            while (true) {
                target[count++] = decode(key, unmask(packed.substring(index, index + length)))
                index += length
                // When the cursor is not yet at the end, the character at the cursor gives the
                // next chunk's length and is skipped.
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra xor before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 124
                    2 -> 85
                    3 -> 57
                    4 -> 53
                    5 -> 117
                    else -> 86
                }
                // The mask cycles with period 7 and is combined with the key; for example index 8
                // uses 8 % 7 = 1, so mask 124, and with key 50 the xor value is 50 xor 124 = 78.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal keys share one instance.
            return String(chars).intern()
        }
    }
}
