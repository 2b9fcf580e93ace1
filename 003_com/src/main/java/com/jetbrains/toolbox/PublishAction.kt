/*
 * Invoked with a task, this removes matching items by the descriptor's identifier and key, plus
 * one of two strings chosen by whether the descriptor is read-only. Those strings are decoded
 * once, when the companion object initializes. Decoding splits a length-prefixed table into chunks
 * and XORs each character with a key and a seven-entry mask.
 */
package com.jetbrains.toolbox

internal class PublishAction(private val context: ItemDescriptor) : (Task) -> Unit {
    override fun invoke(task: Task) {
        // A read-only descriptor selects strings[0] and any other selects strings[1]; only the
        // third argument varies.
        task.removeMatchingItems(
            context.getIdentifier(),
            context.getKey(),
            if (context.isReadOnly()) strings[0] else strings[1]
        )
    }

    companion object {
        private val masks = intArrayOf(116, 21, 79, 93, 108, 1, 106)

        private val strings: Array<String> = ArrayList<String>(3).also {
            unpack("", '\u0006', 107, 0x6a, masks, it)
        }.toTypedArray()

        // Splits a packed table into length-prefixed chunks and decodes each one
        private fun unpack(source: String, firstLength: Char, key: Int, singleMask: Int, masks: IntArray, into: MutableList<String>) {
            var length = firstLength.toInt()
            var offset = 0
            while (true) {
                into += decode(key, toChars(source.substring(offset, offset + length), singleMask), masks)
                offset += length
                if (offset >= source.length) {
                    break
                }
                // The length character is skipped by offset++. Chunks of lengths 2 and 3 therefore
                // sit at offsets 0-1 and 3-5, with the second length at offset 2.
                length = source[offset].toInt()
                offset++
            }
        }

        private fun toChars(source: String, singleMask: Int): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor singleMask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (index in chars.indices) {
                // Mask entries repeat every seven characters, so index 8 reuses masks[1].
                chars[index] = (chars[index].toInt() xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
