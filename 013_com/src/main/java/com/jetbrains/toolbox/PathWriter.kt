/*
 * Groups file and item checks. writeToFile does no writing itself: it runs FileVerifier's size
 * check, then its digest check, against one source and file. writeEntryToFile first turns a Zga
 * entry into that source. hasSameItems compares the item lists that FileVerifier.fromSource yields
 * for two ProductInfo2 values, in a mode chosen by the debug flag. A string table is decoded when
 * the object initializes.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

object PathWriter {
    private val decodedStrings: Array<String> = decodeAll();

    fun writeToFile(source: ItemSource, file: File) {
        // The size check runs first and the digest check second, both against the same source and
        // file.
        FileVerifier.checkSize(source, file)
        FileVerifier.checkDigests(source, file)
    }

    fun writeEntryToFile(entry: Zga, file: File) {
        // The cast throws ClassCastException if createStore returns anything other than an
        // ItemSource.
        writeToFile(FileVerifier.createStore(entry) as ItemSource, file)
    }

    fun hasSameItems(first: ProductInfo2, second: ProductInfo2): Boolean {
        // With the flag set, the method returns true as soon as any item of first equals any item
        // of second. For example, first [a, b] and second [c, b] give true at b versus b.
        val flag: Boolean = InstalledTool.isDebug
        val items = FileVerifier.fromSource(first).items
        val otherItems = FileVerifier.fromSource(second).items
        val iterator = items.iterator()
        outer@ while (true) {
            // An empty first list skips every loop and returns false in both modes.
            var hasNext: Boolean = iterator.hasNext()
            while (hasNext) {
                val m: AlgorithmValue = iterator.next()
                val iterator2: Iterator<AlgorithmValue> = otherItems.iterator()
                while (true) {
                    if (iterator2.hasNext()) {
                        hasNext = m == iterator2.next()
                        // With the flag off, each item is compared only with the first item of the
                        // second list before the inner loop breaks.
                        if (!flag) {
                            break
                        } else if (hasNext) {
                            return true
                        }
                        continue
                    }
                    // An empty second list returns false here when the flag is off. With the flag
                    // on, the outer loop moves to the next item of first.
                    if (!flag) {
                        return false
                    }
                    continue@outer
                }
            }
            return false
        }
    }

    // Each part is split into segments; every segment after the first is preceded by its length
    private fun decodeAll(): Array<String> {
        // The 4 slots must match the segment count of both parts together.
        val strings: Array<String?> = arrayOfNulls<String>(4)
        var count: Int = 0
        var encoded: String = ""
        var segmentLength: Int = 14
        var position: Int = -1
        while (true) {
            position++
            strings[count++] = xorDecode(45, encoded.substring(position, position + segmentLength))
            position += segmentLength
            if (position >= encoded.length) {
                break
            }
            segmentLength = encoded[position].code
        }
        encoded = ""
        segmentLength = 4
        position = -1
        while (true) {
            position++
            strings[count++] = xorDecode(41, encoded.substring(position, position + segmentLength))
            position += segmentLength
            if (position >= encoded.length) {
                break
            }
            segmentLength = encoded[position].code
        }
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    private fun toXorChars(s: String): CharArray {
        val result: CharArray = s.toCharArray()
        if (result.size < 2) {
            // Only a one-char string gets this extra XOR with 14.
            result[0] = (result[0].code xor 14).toChar()
        }
        return result
    }

    /**
     * For example, with i = 45 at index 0 the char is XORed with 45 xor 19 = 62, and the key
     * repeats every 7 chars.
     */
    private fun decodeChars(i: Int, chars: CharArray): String {
        var index: Int = 0
        while (chars.size > index) {
            val magic: Int
            when (index % 7) {
                0 -> magic = 19;
                1 -> magic = 54;
                2 -> magic = 16;
                3 -> magic = 82;
                4 -> magic = 85;
                5 -> magic = 87;
                else -> magic = 14;
            }
            chars[index] = (chars[index].code xor (i.xor(magic))).toChar()
            index++
        }
        return String(chars).intern()
    }

    private fun xorDecode(i: Int, s: String): String {
        val chars: CharArray = toXorChars(s)
        return decodeChars(i, chars)
    }
}
