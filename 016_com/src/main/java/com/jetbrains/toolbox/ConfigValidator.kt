/*
 * Builds an Extension whose resolve step yields a new fR only for apps whose manifest has a
 * config, and whose process step does nothing. getName returns an entry from a companion string
 * table that is built once, when the class is first initialized, by XOR-decoding packed character
 * data.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ConfigValidator : Extension {
    override fun getName(): String {
        return strings[2]

    }

    override fun resolve(ext: InstalledApp): fR? {
        // A null config yields null rather than an empty node, so apps without a config get no
        // node at all.
        return if ((ext.getManifest()).getConfig() != null) {
            newObject()
        } else {
            null
        }
    }

    /**
     * The body is empty, so processing a resolved node has no effect.
     */
    override fun process(node: fR, ext: InstalledApp) {
    }

    companion object {
        private val strings: Array<String>
        init {
            // Decodes the string table chunk by chunk from two packed segments
            val tmp = Array(4) { "" }
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\n'.code
            var key = 95
            var offset = -1
            var lastSegment = false
            while (true) {
                // offset starts at -1 so that this increment points at 0 for the first chunk.
                // After that, each increment steps past the length character that comes before
                // every later chunk.
                offset++
                tmp[index++] = decode(key, toKeyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastSegment) break
                data = ""
                dataLength = data.length
                chunkLength = '\t'.code
                key = 93
                offset = -1
                lastSegment = true
            }
            strings = tmp
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a salt picked by position modulo 7, so the salts
         * repeat every seven characters: position 8 uses the same salt as position 1. The result
         * is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 68
                    1 -> 49
                    2 -> 98
                    3 -> 116
                    4 -> 63
                    5 -> 67
                    else -> 97
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
