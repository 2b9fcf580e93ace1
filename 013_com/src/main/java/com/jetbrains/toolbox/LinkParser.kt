/*
 * Matches the whole source string against a pattern taken from the companion's string table and
 * exposes selected capture groups as properties. name always returns a string, falling back to an
 * empty one, while version, description and url return their groups only when
 * InstalledTool.isDebug() is true. The table is built once when the companion is initialized, by
 * splitting its source into chunks and running each through prepare and then decode.
 */
package com.jetbrains.toolbox

class LinkParser(source: String) {
    private val parser = Regex(strings[0])

    /**
     * matchEntire needs the whole source to match, otherwise match is null and every property
     * takes its fallback.
     */
    private val match = parser.matchEntire(source)

    val name: String
        get() = match?.groups?.get(2)?.value ?: ""

    val version: String?
        get() {
            val flag = InstalledTool.isDebug()
            // takeIf turns even a matched group into null whenever the debug flag is false.
            return match?.groups?.get(7)?.value?.takeIf { flag }
        }

    val description: String?
        get() {
            val flag = InstalledTool.isDebug()
            return match?.groups?.get(8)?.value?.takeIf { flag }
        }

    val url: String?
        get() {
            val flag = InstalledTool.isDebug()
            return match?.groups?.get(11)?.value?.takeIf { flag }
        }

    companion object {
        // String table, stored as length-prefixed XOR-encoded chunks
        private val strings: Array<String> = run {
            val result = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u00e7'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(62, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                // Each chunk's length is read from the character just after the previous chunk, so
                // the source alternates a length character and a payload.
                chunkLength = encoded[index].code
            }
            result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x5b before decode.
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 25
                    1 -> 17
                    2 -> 46
                    3 -> 78
                    4 -> 102
                    5 -> 39
                    else -> 91
                }
                // The mask cycles every 7 positions; for j = 8, j % 7 = 1 gives mask 17, and with
                // key 62 each char is XORed with 62 xor 17 = 47.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
