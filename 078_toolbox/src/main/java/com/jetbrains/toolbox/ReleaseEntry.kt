/*
 * Wraps one fR object that describes an item as a release entry and orders these entries. The
 * primary constructor fills in a name, the id, a default flag set to false and the parsed
 * description. The Checks constructor adds detection and channel fields. Equality and hashing
 * delegate to the wrapped object, and compareTo sorts by the default flag, a stable flag and the
 * stored name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ReleaseEntry(item: Item, label: String = "") : Comparable<ReleaseEntry> {
    private val json: fR

    /**
     * The init block runs before this body, so json already exists when these three fields are
     * added.
     */
    constructor(checks: Checks, label: String) : this(checks.handle, label) {
        json.a(strings[11], true)
        json.a(strings[15], checks.isDetected)
        json.a(strings[12], checks.channelId)
    }

    init {
        json = ItemUtils.buildObject()
        // A non-empty label is stored under its own key instead of the display title, so only one
        // of the two fields is written.
        if (label.length > 0) {
            json.a(strings[8], label)
        } else {
            json.a(strings[0], item.displayTitle)
        }
        json.a(strings[17], item.id)
        json.a(strings[2], false)
        json.a(strings[18], CachedValueParser.parseEntry(item.description))
    }

    fun buildPayload(): fR = ItemUtils.buildObject(ValueWriter(this))

    fun isDefault(): Boolean {
        return ItemUtils.getBoolean(json.a(strings[2]), false)
    }

    fun getDisplayName(): String = this.json.a(strings[19]).o()

    fun getIdentifier(): String = this.json.a(strings[1]).o()

    private val isStable: Boolean
        get() = ItemUtils.getBoolean(json.a(strings[6]), false)

    /**
     * Requires the exact same runtime class, then delegates to the wrapped object's equality,
     * which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val c = javaClass
        val c1: Class<*>? = if (other != null) other.javaClass else null
        if (c != c1) return false
        other as ReleaseEntry
        return json == other.json
    }

    override fun hashCode(): Int = json.hashCode()

    /**
     * Default entries come first. Between two defaults, the non-stable one comes first, so a
     * stable default compared with a non-stable default gives 1. All remaining ties fall back to
     * sortKey string order.
     */
    override fun compareTo(other: ReleaseEntry): Int = when {
        isDefault() != other.isDefault() -> if (isDefault()) -1 else 1
        !isDefault() -> sortKey.compareTo(other.sortKey)
        else -> if (isStable != other.isStable) if (isStable) 1 else -1 else sortKey.compareTo(other.sortKey)
    }

    private val sortKey: String
        get() = json.a(strings[0]).o()

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table from its two encoded sources, chunk by chunk.
            val table = arrayOfNulls<String>(20)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 5
            var position = -1
            var key = 61
            var lastSource = false
            while (true) {
                position++
                table[count++] = decode(key, unmask(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastSource) break
                source = ""
                length = source.length
                chunkLength = 8
                position = -1
                key = 67
                lastSource = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        // XORs each char with key xor a salt that repeats every seven positions. With key 61 at
        // index 0 the mask is 61 xor 70, which is 123.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 70
                    1 -> 61
                    2 -> 83
                    3 -> 33
                    4 -> 114
                    5 -> 22
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        // Hands out the wrapped object itself, so changes made through it alter this entry's
        // equality and hash.
        fun getData(entry: ReleaseEntry): fR = entry.json
    }
}
