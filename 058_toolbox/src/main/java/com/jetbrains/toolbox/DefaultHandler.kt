/*
 * Acts as a document store whose name comes from a private decoded string table and which yields a
 * fresh JSON object only when the guard's raw data carries a license; writes are ignored. The
 * table is built once by cutting a blob into chunks, unmasking one-character chunks and
 * XOR-decoding each with a per-pass seed.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class DefaultHandler : DocumentStore {
    override val name: String
        get() = strings[0x3]

    override fun readDocument(context: Guard): fR? {
        // Returns null rather than an empty object when no license is present, so callers can tell
        // the two cases apart.
        return if (context.raw.license != null) JsonHelper.newObject() else null
    }

    override fun writeDocument(fragment: fR, context: Guard) {
        // Nothing to write back.
    }

    companion object {
        // Encrypted string table, decoded once when the class loads.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk's length is fixed here; each later length is read from the character
            // right after the previous chunk.
            var chunkLength = '\n'.code
            var offset = -1
            var seed = 31
            var secondPass = false
            while (true) {
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                result[count++] = decode(seed, unmask(chunk))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = '\n'.code
                offset = -1
                // The second pass decodes with a different seed but keeps filling the same result
                // array.
                seed = 110
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 59
                    1 -> 11
                    2 -> 62
                    3 -> 30
                    4 -> 85
                    5 -> 18
                    else -> 6
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
