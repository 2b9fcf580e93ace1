/*
 * Merges one descriptor into the list stored under a map key, for use with Map.compute. When a
 * list exists, the result of sU.a(list, entry) is returned if it is non-null. An absent list, or a
 * null result, falls back to sU.a(entry), so apply always returns a list.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction
import kotlin.b.sU

internal class EntryListMerger(val entry: ProductDescriptor) : BiFunction<String, List<ProductDescriptor>?, List<ProductDescriptor>> {

    /**
     * The key is not used; only the existing list decides which call is made.
     */
    override fun apply(key: String, list: List<ProductDescriptor>?): List<ProductDescriptor> {
        var merged: List<ProductDescriptor>
        // A null list means the key has no mapping yet.
        if (list != null) {
            merged = sU.a(list, entry)
            if (merged != null) {
                return merged
            }
        }
        merged = sU.a(entry)
        return merged
    }

    companion object {
        /**
         * Decoded once when the class loads, with key 19.
         */
        private val paramName: String = decodeString(19, decodeChars(""))

        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char input is altered, with 0x7a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask cycling every seven indices.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 76
                    1 -> 8
                    2 -> 77
                    3 -> 26
                    4 -> 79
                    5 -> 82
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
