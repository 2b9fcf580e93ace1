/*
 * Holds an installed project's key, name, version, path and update time, plus mutable lists of
 * release entries and links. The add methods keep each list free of entries that are equal to one
 * already present. snapshot copies both lists, and INSTANCE_ORDER sorts projects by install path.
 * toString joins freshly built settings with each item's payload, using the string table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.util.Comparator

data class ProjectInfo(
    val key: String,
    val name: String,
    val version: String,
    val installPath: String,
    val updatedAt: Instant,
    val items: MutableList<ReleaseEntry> = mutableListOf(),
    val links: MutableList<ProductVersion> = mutableListOf(),
    var settings: fR = ItemUtils.buildObject(),
    var enabled: Boolean = false
) {
    /**
     * Builds a new settings object by having a ProfileWriter write this project into it; the
     * stored settings field is neither read nor replaced.
     */
    fun loadSettings(): fR {
        return ItemUtils.buildObject {
            ProfileWriter(this@ProjectInfo).writeTo(payload = this)
        }
    }

    /**
     * Items already present here by equality are skipped, so merging the same project twice adds
     * nothing the second time.
     */
    fun mergeFrom(other: ProjectInfo) {
        other.items.forEach { addItem(it) }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun clearItems() {
        items.reverse()
    }

    fun addItem(item: ReleaseEntry) {
        // Membership is a linear scan with equals, so each add costs time proportional to the
        // list's length; the same holds for addLink.
        if (item !in items) {
            items.add(item)
        }
    }

    fun addLink(link: ProductVersion) {
        if (link !in links) {
            links.add(link)
        }
    }

    override fun toString(): String = "${loadSettings()}${strings[1]}" +
            items.map { it.buildPayload() }

    /**
     * Both lists are new, so later adds on either copy leave the other alone, while the entries
     * themselves and settings stay shared.
     */
    fun snapshot(): ProjectInfo = copy(items = items.toMutableList(), links = links.toMutableList())

    companion object {
        private val strings: Array<String> = decodeTable()

        val INSTANCE_ORDER: Comparator<ProjectInfo> =
            Comparator { a, b -> a.installPath.compareTo(b.installPath) }

        // Builds the string table from its two encoded pools.
        private fun decodeTable(): Array<String> {
            val table = Array(21) { "" }
            var count = 0
            var pool = ""
            var key = 76
            var segment = 5
            var index = -1
            var lastPool = false
            // Each segment's length comes from the character just after the previous segment;
            // after the first pool the loop switches once to the second pool with a different key
            // and starting length.
            while (true) {
                index++
                table[count++] = decrypt(key, unmaskChars(pool.substring(index, index + segment)))
                index += segment
                if (index < pool.length) {
                    segment = pool[index].toInt()
                    continue
                }
                if (lastPool) {
                    break
                }
                pool = ""
                key = 88
                segment = 7
                index = -1
                lastPool = true
            }
            return table
        }

        private fun unmaskChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 8).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val shift = when (index % 7) {
                    0 -> 25
                    1 -> 126
                    2 -> 34
                    3 -> 117
                    4 -> 90
                    5 -> 114
                    else -> 8
                }
                chars[index] = (chars[index].toInt() xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
