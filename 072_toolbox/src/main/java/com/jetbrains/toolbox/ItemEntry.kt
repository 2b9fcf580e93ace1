/*
 * Wraps a release, or an installed channel, as a JSON object and orders such entries for display.
 * The primary constructor writes a display name, the release name, a false flag, and the value
 * returned after registering the release file name with DataUriCache. The channel constructor then
 * sets that flag to true and adds the installed state and the channel id. Equality and hashing
 * delegate to the stored object. compareTo puts pinned entries first and orders by a string key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemEntry(release: ReleaseInfo2, displayName: String = "") : Comparable<ItemEntry> {
    private val json: fR

    init {
        val obj = newObject()
        // The default display name is empty, so an empty value means none was given and the
        // release title is used instead.
        if (displayName.isNotEmpty()) {
            obj.a(strings[8], displayName)
        } else {
            obj.a(strings[8], release.title)
        }
        obj.a(strings[10], release.name)
        // Starts false. The channel constructor runs after this block and overwrites the same key
        // with true.
        obj.a(strings[7], false)
        obj.a(strings[1], DataUriCache.register(release.fileName))
        json = obj
    }

    /**
     * The primary init runs first, so these writes replace or extend the object it built.
     */
    constructor(channel: ChannelInfo2, displayName: String) : this(channel.data, displayName) {
        json.a(strings[7], true)
        json.a(strings[13], channel.isInstalled)
        json.a(strings[15], channel.channelId)
    }

    /**
     * Returns a new object built through a ProviderWriter that wraps this entry, not the stored
     * object; jsonOf returns the stored one.
     */
    fun getJson(): fR = newObject(ProviderWriter(this))

    val isPinned: Boolean
        get() = json.a(strings[3]).getBoolean(false)
    val label: String
        get() = json.a(strings[12]).o()
    val url: String
        get() = json.a(strings[5]).o()
    private val sortKey: String
        get() = json.a(strings[16]).o()
    private val isBundled: Boolean
        get() = json.a(strings[19]).getBoolean(false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, then compares the whole JSON content.
        if (other == null || javaClass != other.javaClass) return false
        return json == (other as ItemEntry).json
    }

    /**
     * Example: a pinned entry against an unpinned one returns -1. Two unpinned entries compare by
     * sort key. Of two pinned entries where only one is bundled, the bundled one returns 1 and
     * sorts last. Pinned entries with equal bundled state fall back to the sort key.
     */
    override fun compareTo(other: ItemEntry): Int {
        return if (isPinned != other.isPinned) {
            if (isPinned) -1 else 1
        } else if (!isPinned) {
            sortKey.compareTo(other.sortKey)
        } else if (isBundled != other.isBundled) {
            if (isBundled) 1 else -1
        } else {
            sortKey.compareTo(other.sortKey)
        }
    }

    override fun hashCode(): Int = json.hashCode()

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Gives other code direct access to the stored object, which getJson does not return.
        @JvmStatic
        fun jsonOf(entry: ItemEntry): fR = entry.json

        // Decodes the obfuscated string table in two passes with different keys.
        private fun decodeStrings(): Array<String> {
            // The table size must match the number of chunks decoded, because count indexes it
            // directly.
            val result = Array(20) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 67
            var pos = -1
            outer@ while (true) {
                var key = 8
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
                        // The second input starts with its own fixed chunk length, and later
                        // lengths again come from prefix characters.
                        chunkLength = 27
                        pos = -1
                    }
                    // The second pass uses a different key, so the same bytes decode differently
                    // than in the first pass.
                    key = 42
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
            if (chars.size < 2) {
                // The extra XOR applies only to chunks of exactly one character.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (length > index) {
                val ch = chars[index]
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 125
                    2 -> 39
                    3 -> 122
                    4 -> 56
                    5 -> 73
                    else -> 86
                }
                // The pass key and the position mask are combined first, then applied to the
                // character.
                chars[index] = (ch.code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
