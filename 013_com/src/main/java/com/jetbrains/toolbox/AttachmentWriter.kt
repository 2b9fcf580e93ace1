/*
 * Writes a FeatureFilter into a Zga document when invoked. The version is always written, while
 * each optional declaration is written only when it is non-null. The arches are written as an
 * array of elements only when the list is non-empty. Keys come from a strings table that the
 * companion builds once with unpack, toChars and decode. InstalledTool.isRelease() is read once at
 * the start and then governs the arches loop.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga

internal class AttachmentWriter(val item: FeatureFilter) : (Zga) -> Unit {
    override fun invoke(document: Zga) {
        val released = InstalledTool.isRelease()
        document.Za(strings[2], item.version)
        // A null declaration means its key is not written at all, rather than written with a null
        // value.
        if (item.minAssetDecl != null) {
            document.Zc(strings[3], item.minAssetDecl!!.toJson())
        }
        if (item.archDecl != null) {
            document.Zc(strings[1], item.archDecl!!.serialize())
        }
        // An empty arch list leaves its key out of the document.
        if (item.arches.isNotEmpty()) {
            val elements = ArrayList<ZgR>()
            for (arch in item.arches) {
                elements.add(arch.toElement())
                // Nothing is written once the flag is set.
                if (released) return
            }
            document.Zc(strings[0], elements.toConfigNodeArray())
        }
    }

    companion object {
        private val strings = buildStrings()

        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            // The second call starts filling at the index the first call returned, so both groups
            // fill one array in sequence.
            val count = unpack("", 14, 9, result, 0)
            unpack("", 14, 72, result, count)
            return result as Array<String>
        }

        // Every segment after the first is preceded by a character holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            // Starting at -1 puts the first segment at offset 0. Later, the increment steps past
            // the length character: with firstLength 14 the segment is 0 until 14, the length is
            // read at 14, and the next segment starts at 15.
            var offset = -1
            while (true) {
                offset++
                target[count++] = decode(key, toChars(packed.substring(offset, offset + length)))
                offset += length
                // Reaching the end of packed ends the loop and reports how many slots are now
                // filled.
                if (offset >= packed.length) return count
                length = packed[offset].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A single-character segment gets one extra xor with a fixed constant before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun decode(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is xored with the key combined with a value picked by index % 7,
                // so the pattern repeats every seven characters.
                chars[index] = (chars[index].code xor (value xor when (index % 7) {
                    0 -> 83
                    1 -> 83
                    2 -> 104
                    3 -> 16
                    4 -> 96
                    5 -> 24
                    else -> 30
                })).toChar()
            }
            // Interning returns the shared canonical instance of the decoded text.
            return String(chars).intern()
        }
    }
}
