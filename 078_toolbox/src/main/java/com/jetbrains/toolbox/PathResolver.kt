package com.jetbrains.toolbox

import com.a.a.c.j.fR

// A single item node; its paths get the home directory and the given value substituted.
class PathResolver(private val source: fR, private val overrides: Map<String, String>) {
    val target: String
        get() = asStringOr(source.a(strings[4]), "")

    fun getPaths(s: String): List<String> =
        asArray(source.a(strings[9]))
            .map { asString(it).replace(strings[2], AppPaths.getHomeDir().canonicalPath).replace(strings[6], s) }

    fun getFileName(): String =
        asString(asObject(source.a(strings[10])).a(strings[1]))

    // Returns a copy with the given entry added to the overrides.
    fun withOverrides(overlay: Pair<String, String>): PathResolver =
        PathResolver(source, overrides + overlay)

    val environment: Map<String, String> get() = overrides

    private companion object {
        // Lookup keys, stored encoded and decoded once when the class loads.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(11)
            val count = unpack(decoded, 0, "", 30, 12)
            unpack(decoded, count, "", 9, 14)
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
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 8
                    1 -> 68
                    2 -> 9
                    3 -> 24
                    4 -> 44
                    5 -> 97
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
