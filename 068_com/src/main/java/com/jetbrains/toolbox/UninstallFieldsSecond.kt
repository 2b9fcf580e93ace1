/*
 * Fills a ToolActionUninstall event from a local feed item. Product, build and the manual-install
 * flag are copied from the item. The result value is the second entry of a string list that the
 * companion object builds once, by cutting a stored source string into pieces and passing each
 * through prepare and then decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

internal class UninstallFieldsSecond(local: LocalFeedItem) : (ToolActionUninstall) -> Unit {
    private val local = local

    private companion object {
        /**
         * The first piece is 15 characters long. The character after each piece is skipped, and
         * its char code sets the next piece's length.
         */
        val resultAndParamNames = mutableListOf<String>().apply {
            var offset = -1
            val source = ""
            val length = source.length
            var window = 15
            while (true) {
                offset += 1
                val piece = source.substring(offset, offset + window)
                val destination = decode(44, prepare(piece))
                add(destination)
                offset += window
                if (offset >= length)
                    break
                val nextNumeral = source[offset].code
                window = nextNumeral
            }
        }

        // Single-character pieces get an extra fixed XOR before decoding.
        fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling over seven values.
        fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val key = when (position % 7) {
                    0 -> 94
                    1 -> 83
                    2 -> 32
                    3 -> 27
                    4 -> 27
                    5 -> 9
                    else -> 33
                }
                // XOR is its own inverse, so the same mask applied twice returns the input.
                chars[position] = (chars[position].code xor (seed xor key)).toChar()
            }
            // Interning makes equal results share one pooled instance.
            return String(chars).intern()
        }
    }

    override fun invoke(uninstall: ToolActionUninstall) {
        uninstall.product = local.applicationType
        uninstall.build = local.feedItem.build
        // This class reads index 1, so its list must hold at least two pieces.
        uninstall.result = resultAndParamNames[1]
        uninstall.isManuallyInstalled = local.isDetected
    }

}
