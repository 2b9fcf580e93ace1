/*
 * Builds a list from the items of source and stores it on the given node under a key from a string
 * table the companion fills once at class load. Each item is turned into an object and one named
 * field is read; for each item whose field is neither null nor empty, a result of objectOf() is
 * appended. When getSharedValues() returns null, only the first item is examined.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR

internal class CollectNonNullItems(
    private val manager: ToolboxManager,
    private val owner: AppUpdateState,
    private val source: fQ,
) : (fR) -> Unit {

    private companion object {
        private val messages: Array<String?>

        init {
            // Two packed blocks, each decoded with its own seed; every entry is
            // followed by a char holding the length of the next one.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 15
            var offset = -1
            var seed = 117
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decode(seed, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                // More entries follow only while data remains; once the first block is used up the
                // loop switches to the second block once, then stops.
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                length = packed.length
                chunk = 9
                offset = -1
                seed = 23
                secondPart = true
            }
            messages = result
        }

        /**
         * Only a one-char chunk has its first char XORed with 0x7d; longer chunks pass through
         * unchanged before decode.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the seed XORed by a key chosen by index mod 7, so the key pattern
         * repeats every seven chars; interning lets equal strings share one instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 18
                    1 -> 63
                    2 -> 33
                    3 -> 52
                    4 -> 63
                    5 -> 74
                    else -> 125
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(p1: fR) {
        collectItems(p1)
    }

    fun collectItems(node: fR) {
        val mode = getSharedValues()

        val metadataKey = messages[2]
        @Suppress("UNCHECKED_CAST")
        val items = source as Iterable<fN>
        val metadataItems = ArrayList<fR>()

        for (item in items) {
            val channelData = item.toObject()
            val name = channelData.a(messages[3]).toObject()

            val transform = if (!isNullOrEmpty(name)) objectOf() else null

            if (transform != null) {
                metadataItems.add(transform)
            }

            if (mode == null) {
                break
            }
        }

        // Written even when the list is empty, so the key is always set on the node.
        node.a(metadataKey, arrayFrom(metadataItems))
    }
}
