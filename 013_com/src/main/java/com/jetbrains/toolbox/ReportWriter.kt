/*
 * Writes an UpdateReport into a Zga document when invoked. Five scalar fields are written first,
 * then the capabilities as an array of nodes. The installer's mime type is written only when the
 * installer is non-empty. Keys come from a strings table built once by the companion.
 * InstalledTool.isRelease() is read once and decides how many capability nodes are collected.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

internal class ReportWriter(val item: UpdateReport) : (Zga) -> Unit {
    override fun invoke(document: Zga) {
        val released = InstalledTool.isRelease()
        document.Za(strings[5], item.version)
        document.Za(strings[1], item.kind)
        document.Za(strings[7], item.compatible)
        document.Za(strings[3], item.arch)
        // The timestamp is stored as epoch milliseconds.
        document.Za(strings[6], item.assetCode.toEpochMilli())
        val nodes = ArrayList<Zga>()
        for (capability in item.capabilities) {
            // The node is built before the flag check, so the node for the capability where
            // collecting stops is built but not added.
            val node = capability.toNode()
            // Collecting stops as soon as the flag is set.
            if (released) break
            nodes.add(node)
        }
        // The array key is written even when no nodes were collected, unlike the optional keys
        // elsewhere.
        document.Zc(strings[4], nodes.toConfigNodeArray())
        if (item.installer.isNotEmpty()) {
            // The value is the mime type that MimeTypes derives from the installer, not the
            // installer string itself.
            document.Za(strings[0], MimeTypes.getMime(item.installer))
        }
    }

    companion object {
        private val strings = buildStrings()

        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            // The first group starts with length 8 and key 100, and the second continues from
            // count with length 13 and key 108.
            val count = unpack("", 8, 100, result, 0)
            unpack("", 13, 108, result, count)
            return result as Array<String>
        }

        // Every segment after the first is preceded by a character holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            // For the first group the segment spans 0 until 8, the next length is read at 8, and
            // the next segment starts at 9.
            var offset = -1
            while (true) {
                offset++
                target[count++] = decode(key, toChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) return count
                length = packed[offset].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character segments get one extra fixed xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key 100 or 108 is mixed with a value chosen by index % 7.
                chars[index] = (chars[index].code xor (value xor when (index % 7) {
                    0 -> 75
                    1 -> 122
                    2 -> 33
                    3 -> 48
                    4 -> 115
                    5 -> 88
                    else -> 122
                })).toChar()
            }
            return String(chars).intern()
        }
    }
}
