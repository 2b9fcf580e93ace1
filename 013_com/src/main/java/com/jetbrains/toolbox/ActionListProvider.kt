/*
 * Provides a named state entry that lists the paths of every other item known to the descriptor
 * provider. loadState asks the provider for its current items and drops the one whose installation
 * has the same path as the given tool. It also skips empty paths and wraps the rest in an object
 * under a single key taken from the encoded table. saveState ignores its input, so this state
 * flows out only. The names come from a companion table that is decoded once, on first use.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

/**
 * The provider is invoked as a function on every loadState call, so each load reflects the items
 * it returns at that moment.
 */
class ActionListProvider(private val source: DescriptorProvider) : StateProvider {
    
    override fun getName(): String {
        // The name is a fixed entry from the decoded table and is the same for every instance.
        return strings[3]
    }
    
    /**
     * Builds a fresh document on each call and never returns null here, even when no paths
     * qualify.
     */
    override fun loadState(itemInfo: InstalledTool): Zga? {
        val paths = mutableListOf<String>()
        for (item in source().items) {
            // Excludes the queried tool itself by comparing installation paths. Items at other
            // paths are kept even if they describe the same product.
            val isSameItem: Boolean = item.installed.isSamePath(itemInfo)
            if (!isSameItem) {
                val path = item.path
                // Empty paths are skipped, so with three other items whose paths are "a", "" and
                // "b" the list becomes ["a", "b"].
                if (path.isNotEmpty()) {
                    paths.add(path)
                }
            }
        }
        // The list is stored under table entry 5. If every item is excluded, the document still
        // holds that key with an empty list.
        val document = objectOf(
            strings[5] to paths
        )

        return document
    }
    
    override fun saveState(state: Zga, itemInfo: InstalledTool) {}
    
    companion object {

        // Decodes the obfuscated string table, chunk by chunk, from two encoded sources.
        private val strings: Array<String> = run {
            // Six slots are filled in order, first from the first source and then from the second.
            // The chunk count across both sources has to match six.
            val result = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 11
            var index = -1
            var key = 85
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeString(key, prepareChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The char code that follows each chunk gives the length of the next chunk,
                    // and the next iteration's pre-increment steps over it.
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // Moves to the second source, which starts with a 22-char chunk and uses key 86.
                // Setting lastPart stops the loop when that source is used up.
                source = ""
                length = source.length
                chunkLength = 22
                index = -1
                key = 86
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra fixed XOR before decoding.
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, cArray: CharArray): String {

                var ix = 0

                while (ix < cArray.size) {
                    // Every character is XORed with the key and with a mask chosen by its position
                    // modulo 7.
                    cArray[ix] = (cArray[ix].code xor (i xor when (ix % 7) {
                        0 -> 13
                        1 -> 7
                        2 -> 104
                        3 -> 119
                        4 -> 10
                        5 -> 121
                        else -> 127
                    })).toChar()
                    ix++
                }
                // The decoded text is interned, so equal strings share one instance.
                val intern = String(cArray).intern()
                return intern

        }
    }
}
