/*
 * Groups installed apps by their name and gives each distinct name its own PatchGraph, built from
 * the full item and patch lists. The constructor builds every graph up front. resolve then sends a
 * requested EncodedContent to the graph for its name, so a lookup after construction is only a map
 * read followed by that graph's own resolve.
 */
package com.jetbrains.toolbox

class ItemIndex constructor(private val localItems: List<InstalledApp>, private val patches: List<Patch>) {
    /**
     * Keyed by item name, with one graph per distinct name; LinkedHashMap keeps the order in which
     * names were first seen.
     */
    private val groupsByType: MutableMap<String, PatchGraph> = LinkedHashMap<String, PatchGraph>()

    init {
        val buffer = InstalledApp.buffer
        run {
            val set: MutableSet<String> = LinkedHashSet<String>()
            val buffer2 = buffer
            for (item in localItems) {
                val type = item.name
                // The set makes each name build its graph only once, even when several installed
                // items share it; for example, two items named "A" yield a single PatchGraph for
                // "A".
                if (!(set.contains(type))) {
                    set.add(type)
                    groupsByType.put(type, PatchGraph(type, localItems, patches))
                }
                if (buffer2 == null) {
                    break
                }
            }
        }
    }

    /**
     * Returns null when no installed item had the content's name, or when that name's graph yields
     * no chain.
     */
    fun resolve(encodedContent: EncodedContent): PatchChain? {
        val type = encodedContent.name
        val graph = groupsByType[type]
        return graph?.resolve(encodedContent)
    }

    companion object {
        /**
         * Filled once when the companion is first loaded; it has three slots, and the class reads
         * them by index.
         */
        private val strings: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\n'
            var position = -1
            while (true) {
                position++
                val decoded = decodeString(13, decodeChars(encoded.substring(position, position + chunkLength.code)))
                result[index++] = decoded
                position += chunkLength.code
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position]
            }
            return result
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key combined with a value picked by its position modulo 7, so
         * the pattern repeats every seven chars; the result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            run {
                var pos = 0
                while (true) {
                    if (length > pos) {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor (key xor when (pos % 7) {
                            0 -> 23
                            1 -> 74
                            2 -> 13
                            3 -> 14
                            4 -> 35
                            5 -> 8
                            else -> 63
                        })).toChar()
                        pos++
                        continue
                    }
                    break
                }
            }
            return String(chars).intern()
        }
    }
}
