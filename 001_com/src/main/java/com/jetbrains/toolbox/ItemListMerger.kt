/*
 * Supplies the Map.compute remapping function that ItemLabelIndex.groupByName uses to build one
 * list per name, holding the tools that share that name.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListMerger(private val item: InstalledTool) : BiFunction<kotlin.String, List<InstalledTool>?, List<InstalledTool>?> {
    /**
     * The name argument is ignored. An existing list yields a new list with the item appended, and
     * an absent one yields a single-item list; because the result is never null, compute never
     * removes the key.
     */
    override fun apply(name: String, oldValues: List<InstalledTool>?): List<InstalledTool>? {
        return oldValues?.let {old ->
            old + item
        } ?: listOf(item)
    }
    companion object {
        private val key = decodeString(111, toDecodeChars(""))
        private fun toDecodeChars(string: String): CharArray {
            val c = string.toCharArray()
            if (c.size < (2).toChar().code) {
                c[0] = (c[0].code xor 3).toChar()
            }
            return c
        }
        private fun decodeString(secret: Int, data: CharArray): String {
            val n = data.size
            for (j in 0..<n) {
                val n2 = when(j % 7) {
                    0 -> 7
                    1 -> 111
                    2 -> 72
                    3 -> 121
                    4 -> 60
                    5 -> 9
                    else -> 3
                } xor secret
                data[j] = (data[j].code xor n2).toChar()
            }
            return data.concatToString().intern()
        }
    }

}
