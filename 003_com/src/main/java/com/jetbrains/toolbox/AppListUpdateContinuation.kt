/*
 * Refreshes the catalog's stored plugin and product lists from one resolver call, and reports
 * through the caller's changedFlag whether either list was replaced. The flag is only ever set to
 * true here, so the caller reads it after invoke returns. Log text comes from a string table built
 * once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

/**
 * Reloads the plugin and product lists through the catalog's resolver, fails when both
 * come back empty, and raises [changedFlag] when either list differs from the stored one.
 */
internal class AppListUpdateContinuation(
    private val catalog: CatalogRepository,
    private val forceRefresh: Boolean,
    private val changedFlag: Ref.BooleanRef
) {

    suspend operator fun invoke() {
        W7.a(strings[6])
        val resolver = CatalogRepository.getResolver(catalog)

        val response = resolver.resolve(forceRefresh)
        val plugins = response.getPlugins()
        val products = response.getProducts()

        // Only the case where both lists are empty counts as a failure; a single empty list is
        // accepted and stored like any other result.
        if (plugins.isEmpty() && products.isEmpty()) {
            W7.c(strings[2])
            ErrorReporter.throwWrapped(strings[7])
        }

        W7.c(strings[1] + plugins.size + strings[5] + products.size + strings[4])

        // Lists are compared with equals, so a new list holding the same elements in the same
        // order leaves both the stored list and the flag untouched; each list is checked on its
        // own.
        if (plugins != CatalogRepository.getPluginList(catalog)) {
            CatalogRepository.setPlugins(catalog, plugins)
            changedFlag.element = true
        }
        if (products != CatalogRepository.getProductList(catalog)) {
            CatalogRepository.setProducts(catalog, products)
            changedFlag.element = true
        }
    }

    companion object {
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(8)
            // readChunks returns the next free slot, so the second call appends after the entries
            // the first call filled.
            val next = readChunks("", 10, 42, table, 0)
            readChunks("", 43, 116, table, next)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Splits a packed table into chunks, each preceded by its length, and decodes them in order.
        private fun readChunks(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                // Step past the length character; offset starts at -1 because the first length is
                // passed in rather than read from the table.
                offset++
                into[index++] = decode(seed, flipSingle(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) return index
                chunkLength = packed[offset].code
            }
        }

        private fun flipSingle(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 33
                    1 -> 82
                    2 -> 67
                    3 -> 65
                    4 -> 22
                    5 -> 86
                    else -> 31
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
