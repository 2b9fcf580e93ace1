/*
 * Holds one product's key, label, sort order and localized names and descriptions for kotlinx
 * serialization, and compares products by order, the only field without a default. The companion
 * builds its string table once, on initialization, by splitting length-prefixed chunks and passing
 * each through unmask, then decodeString. EMPTY takes its label from that table.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Product information: key, label, order and localized names and descriptions.
 */
@Serializable
data class ProductInfo3(
    val key: String = "",
    val label: String = "",
    @SerialName("order_value") val order: Int,
    @SerialName("name_i18n") val nameI18n: Map<String, String> = emptyMap(),
    @SerialName("description_i18n") val descriptionI18n: Map<String, String> = emptyMap()
) {
    /**
     * Whether this product has a positive order.
     */
    val hasPositiveOrder: Boolean
        get() = order > 0

    /**
     * Whether this product's order is lower than the order of `other`.
     */
    fun isOrderedBefore(other: ProductInfo3): Boolean = order < other.order

    companion object {
        /**
         * Declared before EMPTY because companion properties initialize in order, and EMPTY reads
         * this array.
         */
        private val STRINGS: Array<String> = buildStrings()

        /**
         * Empty product information.
         */
        val EMPTY = ProductInfo3(
                key = "",
                label = STRINGS[12],
                order = 10000
        )

        // Decodes the string table: each chunk is prefixed by its length.
        private fun buildStrings(): Array<String> {
            val strings = ArrayList<String>(14)
            // Each triple gives the chunk data, the length of its first string and the XOR key
            // used for every string in it.
            for ((data, firstLength, key) in listOf(Triple("", 14, 56), Triple("", 7, 117))) {
                var length = firstLength
                var index = 0
                while (true) {
                    strings.add(decodeString(key, unmask(data.substring(index, index + length))))
                    index += length
                    if (index >= data.length) break
                    // Each later length is the code of the character just before its string, and
                    // index then steps past it.
                    length = data[index].code
                    index++
                }
            }
            return strings.toTypedArray()
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1.
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 102
                    2 -> 112
                    3 -> 11
                    4 -> 40
                    5 -> 63
                    else -> 59
                }
                // Both key and mask apply, so chunks with different keys share one mask table.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
