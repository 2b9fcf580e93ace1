/*
 * Sends a release to the patch graph for its application type. The constructor builds one
 * PatchGraph for each distinct name among the local items, in first-seen order, and passes each
 * graph the full lists. resolve looks up the graph by the artifact's name and returns null when no
 * local item had that name.
 */
package com.jetbrains.toolbox

internal class UpdateResolver(private val localItems: List<ChannelInfo2>, private val patches: List<PatchItem>) {
    /**
     * There is one entry per distinct item name. A type that appears only in patches gets no
     * entry.
     */
    private val resolversByType: MutableMap<String, PatchGraph> = LinkedHashMap()

    init {
        val guard = com.jetbrains.toolbox.ChannelInfo2.getSharedValues()

        val typesSeen: MutableSet<String> = LinkedHashSet()

        for (installedItem in localItems) {
            val type = installedItem.name
            // typesSeen keeps a repeated name from building a second graph. Each PatchGraph
            // filters localItems and patches again for its own type.
            if (!typesSeen.contains(type)) {
                typesSeen.add(type)
                resolversByType[type] = PatchGraph(type, localItems, patches)
            }

            // When getSharedValues() returned null, only the first local item is processed, so at
            // most one graph is built.
            if (guard == null) {
                break
            }
        }
    }

    fun resolve(artifact: ReleaseInfo2): PatchBundle? {
        val s = artifact.name
        val graph = resolversByType[s]
        // A missing graph and a graph with no cheaper chain both give null.
        return graph?.resolve(artifact)
    }

    companion object {
        private val strings: Array<String> = initStrings()

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = cs[0].toInt().xor(76).toChar()
            }

            return cs
        }

        @JvmStatic
        private fun decodeString(key: Int, cs: CharArray): String {
            var pos = 0
            val length = cs.size

            while (pos < length) {
                val c = cs[pos]
                var mask: Int
                when (pos % 7) {
                    0 -> {
                        mask = key xor 84
                    }
                    1 -> {
                        mask = key xor 126
                    }
                    2 -> {
                        mask = key xor 39
                    }
                    3 -> {
                        mask = key xor 13
                    }
                    4 -> {
                        mask = key xor 61
                    }
                    5 -> {
                        mask = key xor 27
                    }
                    else -> {
                        mask = key xor 76
                    }
                }

                cs[pos] = c.toInt().xor(mask).toChar()
                ++pos
            }

            return java.lang.String(cs).intern()
        }

        // Builds the string table from one encoded block
        @JvmStatic
        private fun initStrings(): Array<String> {
            // Unlike the other tables, this one is built from a single block, all decoded with key
            // 109.
            val strings = arrayOfNulls<String>(3)
            var index = 0
            val s: String = ""
            val length = ("").length
            var segmentLength: Char = 10.toChar()
            var offset = -1

            while (true) {
                ++offset
                val segment = s.substring(offset, offset + segmentLength.toInt())
                val decoded = decodeString(109, toXorChars(segment))
                strings[index++] = decoded
                offset += segmentLength.toInt()
                // The length char that follows each segment sets the size of the next one, and the
                // loop stops once offset passes the end.
                if (offset >= length) {
                    break
                }

                segmentLength = s[offset]
            }

            return strings as Array<String>
        }
    }
}
