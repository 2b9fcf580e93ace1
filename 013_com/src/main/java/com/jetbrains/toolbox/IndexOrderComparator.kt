/*
 * Orders installed tools by where their entry names appear in a list fetched from the client, and
 * falls back to InstalledTool.COMPARATOR when neither name is in that list. EntryOrdering supplies
 * both the client and each tool's entry name. The lookup key comes from the companion's strings
 * array, which is unpacked once when the class loads.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal class IndexOrderComparator<T>(
    private val entryOrdering: EntryOrdering
) : Comparator<InstalledTool> {
    override fun compare(a: InstalledTool, b: InstalledTool): Int {
        // The list is fetched again on every comparison, so a sort sees whatever the client
        // returns at that moment.
        val indexOrdering = entryOrdering.getClient().Zc(strings[1]).map { it.getStringOrDefault() }
        val e1 = entryOrdering.getEntryName(a)
        val e2 = entryOrdering.getEntryName(b)
        return run {
            // Equal entry names tie, even when neither name is listed.
            if (e1 == e2) {
                return 0
            }

            val index1 = indexOrdering.indexOf(e1)
            val index2 = indexOrdering.indexOf(e2)
            return run {
                if (index1 < 0 && index2 < 0) {
                    InstalledTool.COMPARATOR.compare(a, b)
                } else {
                    // Later list positions sort first and unlisted names sort last: index1 0 and
                    // index2 3 give 3, so a goes after b; index1 -1 and index2 2 also give 3.
                    index2 - index1
                }
            }
        }
    }

    companion object {
        // Strings are kept encoded in one packed section
        private val strings: Array<String> = unpack("")

        // Each entry is preceded by a char holding its length; the first entry is 12 chars long
        private fun unpack(packed: String): Array<String> {
            val out = ArrayList<String>()
            var length = 12
            var index = 0
            while (true) {
                // Each slice of length chars is decoded, and the char after it gives the next
                // slice's length.
                out.add(decode(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return out.toTypedArray()
                length = packed[index].code
                index++
            }
        }

        private fun decode(text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 58
                    2 -> 104
                    3 -> 117
                    4 -> 18
                    5 -> 106
                    else -> 125
                }
                // Every char is XORed with 20 xor a mask that repeats every seven positions.
                chars[i] = (chars[i].code xor (20 xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
