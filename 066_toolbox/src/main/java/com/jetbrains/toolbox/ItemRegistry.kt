/*
 * Maps each item display name to an ItemResolver when the registry is built, then routes a
 * Defaults2 query to the resolver stored under its displayName. The map and the seen-name set are
 * LinkedHash collections, so entries keep the order in which names first appear in localItems. The
 * companion object unpacks a three-entry string table when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2

class ItemRegistry(localItems: List<InstalledItem>, patches: List<BuildPatch>) {
    private val entriesByKey: MutableMap<String, ItemResolver>


    /**
     * Returns null when no resolver is stored under the item's displayName; otherwise it returns
     * whatever that resolver produces for the item.
     */
    fun findEntry(item: Defaults2): PatchSet? {
        val key = item.displayName
        val resolver = entriesByKey[key]
        return resolver?.resolve(item)
    }

    init {
        val decodedStrings: Array<String>? = ApplicationStrings.decodedStrings
        entriesByKey = LinkedHashMap()
        val seen = LinkedHashSet<String>()
        val iterator = localItems.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val name = item.displayName
            // Only the first item with a given name creates a resolver, and later duplicates are
            // skipped. Each resolver receives the complete item and patch lists, not a subset
            // filtered by name.
            if (!seen.contains(name)) {
                seen.add(name)
                entriesByKey[name] = ItemResolver(name, localItems, patches)
            }
            if (decodedStrings != null) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String>


        init {
            // Decodes the obfuscated string table
            val decoded: Array<String> = Array(3) { "" }
            var index: Int = 0
            val encoded: String = ""
            val length: Int = encoded.length
            var chunkLength: Char = '\u0004'
            // The first run length is preset in chunkLength and offset starts at -1, so the
            // pre-increment lands on 0. With length 4, the run covers characters 0 to 3, offset
            // becomes 4, the next length is read from encoded[4], and the next run begins at 5.
            var offset: Int = -1
            while (true) {
                offset++
                val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor 111).toChar()
                for (position in chars.indices) {
                    val current = chars[position]
                    chars[position] = (current.code xor (23 xor
                            when (position % 7) {
                                0 -> 62
                                1 -> 27
                                2 -> 109
                                3 -> 114
                                4 -> 38
                                5 -> 72
                                else -> 111
                            })).toChar()
                }
                decoded[index++] = String(chars).intern()
                offset += chunkLength.code
                if (offset >= length) break
                chunkLength = encoded[offset]
            }
            strings = decoded
        }
    }
}
