package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant

class Descriptor(
    val key: String,
    val title: String,
    val version: String,
    val description: String,
    val lastModified: Instant,
    val items: MutableList<ChannelInfo2> = mutableListOf(),
    val links: MutableList<AppVersion> = mutableListOf(),
    var state: fR = buildObject(),
    var enabled: Boolean = false
) {

    /**
     * Builds the object representation of this descriptor.
     *
     * @return the built object.
     */
    fun toFlow(): fR = buildObject(ReportPayloadWriter(this))

    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        private val BY_NAME = Comparator<Descriptor> { a, b -> a.title.compareTo(b.title) }

        // Builds the string table from two encoded blobs.
        private fun decodeStrings(): Array<String> {
            val table = ArrayList<String>(21)
            decodeBlob("", 7, 41, table)
            decodeBlob("", 7, 80, table)
            return table.toTypedArray()
        }

        // Each chunk after the first is prefixed by a char holding its length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, unmask(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) {
                    return
                }
                length = blob[pos].code
                pos++
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 112
                    1 -> 105
                    2 -> 45
                    3 -> 17
                    4 -> 2
                    5 -> 6
                    else -> 88
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Adds all items from the specified descriptor to the collection of items.
     *
     * @param other The descriptor containing items to be added.
     */
    fun addItemsFrom(other: Descriptor) {
        for (item in other.items) {
            addItem(item)
        }
    }

    /**
     * Sorts the items of this object in their natural ordering.
     */
    fun sortItems() {
        items.sort()
    }

    /**
     * Adds a [ChannelInfo2] item to the list if it hasn't been added already.
     *
     * @param item the [ChannelInfo2] item to be added.
     */
    fun addItem(item: ChannelInfo2) {
        if (!items.contains(item)) {
            items.add(item)
        }
    }

    /**
     * Adds a link to the existing list of links
     * if it does not already exist.
     *
     * @param link The link to be added.
     */
    fun addLink(link: AppVersion) {
        if (!links.contains(link)) {
            links.add(link)
        }
    }

    /**
     * Returns a copy of the Descriptor object with copies of the items and links lists.
     *
     * @return A new Descriptor object with copies of the items and links lists.
     */
    fun copyLists(): Descriptor {
        return copyWith(items = items.toMutableList(), links = links.toMutableList())
    }

    /**
     * Returns a string representation of the object.
     *
     * @return The string representation of the object.
     */
    override fun toString(): String {
        return "${toFlow()}${STRINGS[2]}${items.map { it.result }}"
    }

    fun copyWith(
        key: String = this.key,
        title: String = this.title,
        version: String = this.version,
        description: String = this.description,
        lastModified: Instant = this.lastModified,
        items: MutableList<ChannelInfo2> = this.items,
        links: MutableList<AppVersion> = this.links,
        state: fR = this.state,
        enabled: Boolean = this.enabled
    ): Descriptor = Descriptor(
        key = key,
        title = title,
        version = version,
        description = description,
        lastModified = lastModified,
        items = items,
        links = links,
        state = state,
        enabled = enabled
    )

    /**
     * Calculates the hash code of the object.
     *
     * @return The hash code of the object.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + links.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        return result
    }

    /**
     * Checks if this Descriptor object is equal to the provided object.
     *
     * @param other the object to compare to.
     * @return true if the objects are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Descriptor) return false

        return key == other.key &&
                title == other.title &&
                version == other.version &&
                description == other.description &&
                lastModified == other.lastModified &&
                items == other.items &&
                links == other.links &&
                state == other.state &&
                enabled == other.enabled
    }
}
