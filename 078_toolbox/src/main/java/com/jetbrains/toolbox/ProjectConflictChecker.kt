/*
 * Finds and groups other projects that share a label with a given descriptor. Labels come from
 * LabelResolver, and projects come from project.store.projects, using each entry's current
 * descriptor. hasNameConflict stops at the first project at another location with an equal label.
 * groupByName builds an insertion-ordered map from label to descriptor lists, merging with
 * EntryListMerger through Map.compute. Both loops stop after the first project whenever
 * ProductDescriptor.state() returns null. A table of four strings is decoded when the class loads.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashMap

class ProjectConflictChecker(
    private val project: AppContext,
    private val fileCache: LabelResolver
) {

    fun hasNameConflict(descriptor: ProductDescriptor): Boolean {
        val state = ProductDescriptor.state()
        // A descriptor without a label never conflicts, and then no project is scanned.
        val label = fileCache.resolveLabel(descriptor) ?: return false
        for (entry in project.store.projects) {
            val other = entry.current
            // Projects at the same location are skipped, so the descriptor is not counted against
            // itself.
            if (other.location !=
                descriptor.location && fileCache.resolveLabel(other) == label
            ) {
                return true
            }
            // For example, with projects A and B, no conflict at A and a null state, the method
            // returns false without looking at B.
            if (state == null) {
                break
            }
        }
        return false
    }

    fun groupByName(descriptor: ProductDescriptor): Map<String, List<ProductDescriptor>> {
        var i = 0
        val map = LinkedHashMap<String, List<ProductDescriptor>>()
        val state = ProductDescriptor.state()
        val iterator = project.store.projects.iterator()
        while (iterator.hasNext()) {
            val other = iterator.next().current
            // Projects matching the descriptor's path, and projects without a label, are left out
            // of the map.
            if (!other.matchesPath(descriptor)) {
                val label = fileCache.resolveLabel(other)
                if (label != null) {
                    // The first project seen for a label makes EntryListMerger call sU.a(other).
                    // Later projects with that label go through sU.a(list, other). LinkedHashMap
                    // keeps labels in the order they were first seen.
                    map.compute(label, EntryListMerger(other))
                }
            }
            if (state == null) {
                break
            }
        }
        return map
    }

    companion object {
        private var stringTable: Array<String> = arrayOf()

        // Decodes the string table from two encoded segment lists.
        init {
            // The first list uses key 79 and a starting length of 8, and the second uses key 5 and
            // a starting length of 11.
            val table = Array(4) { "" }
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var segmentLength = 8
            var pos = -1
            outer@ while (true) {
                var key = 79
                pos++
                var segment = encoded.substring(pos, pos + segmentLength)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(segment))
                    if (phase == 0) {
                        table[count++] = decoded
                        pos += segmentLength
                        if (pos < encodedLength) {
                            segmentLength = encoded[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        pos += segmentLength
                        if (pos < encodedLength) {
                            segmentLength = encoded[pos].code
                            continue@outer
                        }
                        encoded = ""
                        encodedLength = "".length
                        segmentLength = 11
                        pos = -1
                    }
                    key = 5
                    pos++
                    segment = encoded.substring(pos, pos + segmentLength)
                    phase = 0
                }
            }
            stringTable = table
        }

        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char input is altered, with 0x58.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        /**
         * For example, with key 79 at index 0, the mask is 106 and the char is XORed with 37.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 106
                    1 -> 122
                    2 -> 105
                    3 -> 27
                    4 -> 2
                    5 -> 100
                    else -> 88
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
