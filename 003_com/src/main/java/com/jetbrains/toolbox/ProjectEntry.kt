/*
 * Wraps one Descriptor and serializes it into a JSON-like object holding a key built from a fixed
 * prefix and the entry's title, the entry's built descriptor, its items each tagged with a
 * position-based id, and the position of the item that matches the entry's state. matches rebuilds
 * the same key from a field of a given object, so lookups such as ItemList.findProjectEntry depend
 * on keyOf producing identical strings. comparator orders entries by title. Strings come from a
 * table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProjectEntry(val entry: Descriptor) : BaseState() {

    fun buildDescriptor(downloader: Downloader?): fR {
        val state = entry.getState()
        // Stays 0 when no item matches, and if several items match, the last one is kept.
        var selectedIndex = 0
        val descriptor = entry.buildDescriptor()
        val result = jsonObject()
        result.a(strings[6], keyOf(entry))
        val items = jsonArrayOf()
        for (item in entry.items) {
            val node = item.toJson()
            // The suffix is items.b() read before this node is appended, which is the same value
            // selectedIndex records for a matching node.
            node.a(strings[6], strings[2] + items.b())
            val reference = node.a(strings[12]).asObjectNode()
            // Remember the position of the item that matches the current state.
            if (reference.a(strings[4]).stringValue() == state.a(strings[1]).stringValue()
                && reference.a(strings[13]).stringValue() == state.a(strings[9]).stringValue()) {
                selectedIndex = items.b()
            }
            items.a(node)
        }
        result.c(strings[7], descriptor)
        result.c(strings[10], items)
        // The selected position is written as a string after a fixed prefix.
        result.a(strings[11], strings[8] + selectedIndex)
        return result
    }

    fun matches(descriptor: fR): Boolean {
        val key = descriptor.a(strings[5]).stringValue()
        return keyOf(entry) == key
    }

    fun reset() {}

    /**
     * Entries with equal titles get equal keys, so matches cannot tell them apart and a lookup
     * returns the first one.
     */
    private fun keyOf(u: Descriptor) = strings[14] + u.title

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Uses String.compareTo, which orders titles case-sensitively by UTF-16 code unit.
         */
        val comparator = Comparator<ProjectEntry> { first, second ->
            first.entry.title.compareTo(second.entry.title)
        }

        // Decodes the class's string table, stored as two parts of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Fifteen slots, since keyOf reads index 14.
            val table = arrayOfNulls<String>(15)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var key = 61
            var position = -1
            var secondPart = false
            while (true) {
                position++
                table[index++] = decode(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 10
                key = 106
                position = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // As in ItemList, only single-char chunks get this extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 96
                    1 -> 79
                    2 -> 17
                    3 -> 108
                    4 -> 21
                    5 -> 82
                    else -> 35
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
