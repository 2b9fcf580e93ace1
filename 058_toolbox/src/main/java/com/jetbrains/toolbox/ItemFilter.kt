/*
 * Defines a name-based predicate, matches, and reuses it to filter lists of ProductConfig,
 * PackageInfo and Guard objects. Each filter method turns an item into its key through a private
 * accepts overload: getName for the first two types and getId for Guard. It then copies the
 * accepted items, in input order, into a new list and only reads the input. Subclasses such as
 * AllOfFilter and the inverse filters only supply matches.
 */
package com.jetbrains.toolbox

abstract class ItemFilter {
    /**
     * Receives the string that each accepts overload extracts, so an implementation decides from
     * that key alone.
     */
    abstract fun matches(n: String): Boolean

    private fun accepts(item: Guard): Boolean {
        return matches(item.getId())
    }

    private fun accepts(entry: PackageInfo): Boolean {
        return matches(entry.getName())
    }

    private fun accepts(config: ProductConfig): Boolean {
        return matches(config.getName())
    }

    fun filter(list: List<ProductConfig>): List<ProductConfig> {
        // When this is null the loop stops right after the first accepted item, so at most one
        // item is returned; rejected items before it are still skipped.
        val cachedInts = Guard.getCachedInts()
        val items = list
        val result: MutableList<ProductConfig> = ArrayList()
        for (obj in items) {
            if (this.accepts(obj)) {
                result.add(obj)
                if (cachedInts == null) {
                    break
                }
            }
        }
        return result
    }

    fun filterEntries(list: List<PackageInfo>): List<PackageInfo> {
        val items = list
        val cachedInts = Guard.getCachedInts()
        val result: MutableList<PackageInfo> = ArrayList()
        for (obj in items) {
            if (this.accepts(obj)) {
                result.add(obj)
                if (cachedInts == null) {
                    break
                }
            }
        }
        return result
    }

    /**
     * Guard items are matched by getId rather than getName, so the same filter sees identifiers
     * here and names in the other two methods.
     */
    fun filterInfos(list: List<Guard>): List<Guard> {
        val cachedInts = Guard.getCachedInts()
        val items = list
        val result: MutableList<Guard> = ArrayList()
        for (obj in items) {
            if (this.accepts(obj)) {
                result.add(obj)
                if (cachedInts == null) {
                    break
                }
            }
        }
        return result
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the encoded string table.
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(2)
            var stringsIndex = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 4
            var offset = -1
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + chunkLength).toCharArray()
                if (chunk.size < 2) {
                    chunk[0] = (chunk[0].code xor 0x7b).toChar()
                }
                // Each character is XORed with 89 xor a mask chosen by its index modulo 7; the
                // character after a chunk sets the next chunk's length, starting from 4.
                for (index in chunk.indices) {
                    val mask = when (index % 7) {
                        0 -> 33
                        1 -> 63
                        2 -> 63
                        3 -> 55
                        4 -> 42
                        5 -> 40
                        else -> 123
                    }
                    chunk[index] = (chunk[index].code xor (89 xor mask)).toChar()
                }
                strings[stringsIndex++] = String(chunk).intern()
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
