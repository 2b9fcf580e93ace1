/*
 * Writes the item key's properties into a node under one fixed name. The name comes from a table
 * built once, when the class loads, by XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

/**
 * Stores the properties of [itemKey] in the given node.
 */
internal class WriteStateAction(private val itemKey: ToolboxItemKey) : (Zga) -> Unit {
    override fun invoke(node: Zga) {
        // Only the first decoded entry is used as the property name.
        node.Za(strings[0], ToolboxItemKey.propertiesOf(itemKey))
    }
    companion object {
        private val mask = intArrayOf(45, 126, 58, 59, 122, 97, 109)

        private val strings = decodeStrings()

        // Strings are kept scrambled in a length-prefixed blob and decoded once when the class loads
        private fun decodeStrings(): Array<String> {
            // The array is sized for two entries, and the loop fills them from a single blob.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            var size = '\t'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(58, prepare(blob.substring(index, index + size)))
                index += size
                if (index >= blob.length) break
                size = blob[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with the key 58 combined with a mask entry chosen by position
            // modulo seven.
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
