/*
 * Builds a JSON object describing one channel from three collaborators. The settings manager
 * supplies an optional user name, and the path resolver supplies a template-based path and an
 * executable path. The duplicate grouper supplies keyed groups of items. serialize writes two
 * boolean flags first, then only the optional values that are non-null, then a nested object of
 * grouped titles. The provider name and every key come from one string table, which is built once
 * when the companion object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class FeedRequestBuilder(
    private val source: SettingsManager,
    private val builder: PathResolver2,
    private val params: DuplicatePathGrouper,
) : FeedSource2 {

    override fun getProviderName(): String = strings[6]

    override fun serialize(channel: ChannelInfo2): fR? {
        val userName: String? = source.userName
        // The first flag is true only when the channel is not installed and its release data has
        // download info. The second flag records whether a user name exists, so it is written even
        // when the name itself is left out.
        val result = objectOf(
            strings[9] to (channel.isNotInstalled && channel.data.downloadInfo != null),
            strings[0] to (userName != null),
        )
        putIfNotNull(result, strings[11], userName)
        putIfNotNull(result, strings[3], builder.buildPathFromTemplate(channel))
        putIfNotNull(result, strings[7], builder.resolveExecutablePath(channel))

        // Each map entry becomes one key of the nested object, holding the titles of that entry's
        // items in list order. An empty map still attaches an empty nested object.
        val map = params.groupDuplicates(channel)
        val groups = newObject()
        for ((key, value) in map.entries) {
            val collection = value.map { item -> toElement(item.data.title) }
            groups.c(key, toJsonArray(collection))
        }
        result.a(strings[12], groups)
        return result
    }

    /**
     * A null value adds no key at all, rather than a JSON null.
     */
    private fun putIfNotNull(obj: fR, key: String, value: String?) {
        if (value != null) obj.a(key, value)
    }

    override fun validate(obj: fR, channel: ChannelInfo2) {}

    companion object {
        /**
         * Every instance shares this table, which is filled once at class initialization and read
         * by fixed index.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table in two passes with different keys.
        private fun decodeStrings(): Array<String> {
            // Slots are filled in order through count, so the table size must equal the number of
            // decoded chunks.
            val result = Array(13) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 14
            var pos = -1
            // Reads length-prefixed chunks. After each chunk, the character at the current
            // position gives the next chunk's length. State -1 is the first pass and state 0 the
            // second. When the first input runs out, the input, position and chunk length are
            // reset and the key changes.
            outer@ while (true) {
                var key = 25
                pos++
                var chunk: String = encoded.substring(pos, pos + chunkLength)
                var state = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(chunk))
                    if (state == 0) {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos >= length) break@outer
                        chunkLength = encoded[pos].code
                    } else {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = encoded[pos].code
                            continue@outer
                        }
                        encoded = ""
                        length = encoded.length
                        chunkLength = 15
                        pos = -1
                    }
                    key = 51
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength)
                    state = 0
                }
            }
            return result
        }

        @JvmStatic
        private fun decodeChars(chunk: String): CharArray {
            val chars: CharArray = chunk.toCharArray()
            // Only a single-character chunk gets an extra XOR with a fixed constant; longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (length > index) {
                val ch = chars[index]
                // The mask cycles every seven positions and is combined with the pass key, so the
                // same character maps differently at different offsets.
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 101
                    2 -> 24
                    3 -> 83
                    4 -> 25
                    5 -> 26
                    else -> 28
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
                index++
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
