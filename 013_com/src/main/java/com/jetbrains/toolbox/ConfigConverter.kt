/*
 * Converts products, tools, request contexts and dialog options into Zga objects, and reads one
 * nested entry back into a ProductInfo2, using keys from a string table decoded at class load.
 * encodeUser builds the base object, and encodeItem and encodeRequest both start from it.
 * encodeRequest and writeInfo then pass further key/value pairs to node.Za.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class ConfigConverter private constructor() {
    
    /**
     * Every encoded object starts with a single entry: key strings[1] mapped to the product's
     * ensureNode(true) result.
     */
    fun encodeUser(product: ProductInfo2): Zga = objectOf(
        strings[1] to product.ensureNode(true)
    )

    fun encodeItem(tool: InstalledTool): Zga = encodeUser(tool.info)

    /**
     * With a parent, it adds the parent's totalSize, the value true and the item count, and in
     * debug mode it returns at that point. Every other path also adds product.size and false. For
     * example, a parent with 3 items and debug off gives five entries on top of the base one.
     */
    fun encodeRequest(context: ActionContext): Zga {
        val debug = InstalledTool.isDebug()
        val product = context.target
        val node = encodeUser(product)
        val parent = context.parent
        do {
            if (parent != null) {
                node.Za(strings[2], parent.totalSize)
                node.Za(strings[3], true)
                node.Za(strings[5], parent.items.size)
                if (debug) return node
            }
            node.Za(strings[0], product.size)
            node.Za(strings[15], false)
            return node
        } while (false)
    }

    /**
     * A null option leaves the node unchanged.
     */
    fun writeInfo(option: DialogOption?, node: Zga) {
        if (option != null) {
            node.Za(strings[6], objectOf(
                strings[11] to true,
                strings[10] to option.id,
                strings[7] to option.title,
                strings[14] to option.isCancelable
            ))
        }
    }

    /**
     * Returns null instead of a ProductInfo2 whose isValid is false.
     */
    fun decodeUser(node: Zga): ProductInfo2? {
        val product = ProductInfo2(asObjectOrEmpty(node.Zc(strings[9])))
        return if (!product.isValid) null else product
    }

    companion object {
        // String table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(16).also { table ->
            val next = unpack(table, 0, "", 4, 61)
            // The second pass starts at the index the first pass returned, so both passes fill the
            // same table.
            unpack(table, next, "", 10, 113)
        } as Array<String>

        // Splits a blob into length-prefixed chunks and decodes each into the table.
        private fun unpack(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                table[index++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                // After the first chunk, a single char whose code is the chunk length comes before
                // each chunk. Once the blob is used up, the method returns the next free index.
                if (position >= blob.length) return index
                length = blob[position].code
                position++
            }
        }

        /**
         * A chunk shorter than two chars has its first char XORed with 0x16 before decoding;
         * longer chunks pass through unchanged.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by its position modulo 7, so position 8
         * reuses position 1's mask. Results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 74
                    2 -> 50
                    3 -> 116
                    4 -> 62
                    5 -> 71
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
