/*
 * Exposes a patch applier's base-image item together with a separately given file as a
 * BaseImageFeedItem, and renders the applier's base image, file and patches as text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import java.io.File

class ResolvedItem(private val outer: PatchApplier, override val file: File) : BaseImageFeedItem {
    /**
     * item comes from the applier, while file comes from the constructor argument.
     */
    override val item: ToolboxItem = outer.baseImage.item
    override fun toString(): String {
        val builder = StringBuilder()
        // Interleaves three decoded labels with outer.baseImage, outer.file and outer.myPatches,
        // ending in ')'. It prints the applier's file, not this object's file property. myPatches
        // is an array, so append uses the array's default toString rather than its elements.
        return builder.append(strings[1]).append(outer.baseImage).append(strings[2]).append(outer.file).append(strings[0]).append(outer.myPatches).append(')').toString()
    }
    companion object {
        private val strings: Array<String>
        /**
         * Decoded once when the class is first used: length-prefixed chunks, the first 6 chars
         * long, each turned into a string by toCharBuffer and then xorDecode with key 44.
         */
        init {
            val table = Array<String>(3) { "" }
            var i = 0
            val s = ""
            var length = s.length
            var c = 6
            var pos = -1
            while (true) {
                pos++
                val part = xorDecode(44, toCharBuffer(s.substring(pos, pos + c)))
                table[i++] = part
                pos += c
                if (pos >= length) {
                    break
                }
                c = s[pos].code
            }
            strings = table
        }

        private fun toCharBuffer(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only single-character chunks get this extra XOR; longer ones are decoded by
                // xorDecode alone.
                cs[0] = (cs[0].code xor 0x69).toChar()
            }
            return cs
        }

        // Decodes one entry of the encoded string table.
        private fun xorDecode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // Masks cycle every seven chars, and each char is XORed with 44 xor the mask for
                // its position.
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 98
                    2 -> 114
                    3 -> 103
                    4 -> 5
                    5 -> 102
                    else -> 105
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
