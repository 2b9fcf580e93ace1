/*
 * Wraps a product entry or descriptor as a settings row whose state lives in a JSON object built
 * through JsonHelper, with field names taken by index from a decoded companion table. The primary
 * constructor writes either the given key or the entry's name-and-version, then the name, a false
 * flag and a cached encoded description. The descriptor constructor then adds a flag, the
 * installed state and the version. Getters read back from that object, and equality, hashing and
 * ordering all depend on it, so the indices used for writing and reading must stay in step.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class SettingsItem constructor(node: ProductEntry, key: String = "") : Comparable<SettingsItem> {

    private val properties: fR

    init {
        properties = JsonHelper.buildObject().apply {
            if (key.isNotEmpty()) {
                // Only one of the two fields is written: the key when it is non-empty, otherwise
                // the entry's name-and-version under the field sortKey reads.
                a(strings[4], key)
            } else {
                a(strings[14], node.nameAndVersion)
            }

            a(strings[17], node.name)
            // The flag read by isEnabled starts as false here.
            a(strings[6], false)
            // The description is stored through EncodedValueCache.cacheEncoded rather than as
            // given.
            a(strings[13], EncodedValueCache.cacheEncoded(node.description))
        }
    }

    /**
     * This runs after the primary constructor, so these three fields are added to an object that
     * already holds the base fields built from descriptor.raw.
     */
    constructor(descriptor: ProductDescriptor, key: String) : this(descriptor.raw, key) {
        properties.a(strings[12], true)
        properties.a(strings[2], descriptor.isInstalled)
        properties.a(strings[18], descriptor.version)
    }

    fun loadProperties(): fR {
        // Builds a new object through a PayloadWriter over this item instead of returning
        // properties; propertiesOf returns the stored object.
        return JsonHelper.buildObject(PayloadWriter(this))
    }

    val isEnabled: Boolean
        get() = JsonHelper.getBooleanOr(properties.a(strings[6]), false)

    val title: String
        get() = properties.a(strings[15]).o()

    val id: String
        get() = properties.a(strings[7]).o()

    private val sortKey: String
        get() = properties.a(strings[14]).o()

    private fun isPinned(): Boolean {
        // Pinned defaults to false when the field is absent.
        return JsonHelper.getBooleanOr(properties.a(strings[19]), false)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only exact class matches are compared; a subclass instance is never equal.
        if (javaClass != other?.javaClass) return false

        other as SettingsItem

        return properties == other.properties
    }

    override fun compareTo(other: SettingsItem): Int {
        // Enabled items come before disabled ones, and disabled items are ordered by sortKey
        // alone. Among enabled items, unpinned ones come before pinned ones, then sortKey decides.
        // For example, with both enabled and only a pinned, a.compareTo(b) is 1, so b sorts first.
        return if (isEnabled != other.isEnabled) {
            if (isEnabled) -1 else 1
        } else if (!isEnabled) {
            return sortKey.compareTo(other.sortKey)
        } else if (isPinned() != other.isPinned()) {
            return if (isPinned()) 1 else -1
        } else {
            return sortKey.compareTo(other.sortKey)
        }
    }

    override fun hashCode(): Int {
        // Hashes the same object equals compares, so equal items hash alike.
        return properties.hashCode()
    }

    companion object {

        private val strings: Array<String?>

        // Decodes the two packed blobs; each chunk after the first is preceded by its length.
        init {
            // Twenty slots must hold every chunk of both blobs.
            val strings = arrayOfNulls<String>(20)
            var count = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf(32, 10)
            val keys = intArrayOf(8, 64)
            for (part in 0..1) {
                val blob = blobs[part]
                val blobLength = blob.length
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    strings[count++] = decodeChars(keys[part], prepareChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blobLength) break
                    // The char at offset gives the next chunk's length.
                    chunkLength = blob[offset].toInt()
                    offset++
                }
            }
            this.strings = strings
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-char chunk gets an extra XOR before the positional mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x49).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 97
                    2 -> 110
                    3 -> 6
                    4 -> 89
                    5 -> 97
                    else -> 73
                }
                // Each char is XORed with key xor the mask for its index modulo 7.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        fun propertiesOf(item: SettingsItem): fR {
            return item.properties
        }

    }
}
