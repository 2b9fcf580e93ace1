/*
 * Filters installed tools by a required application type and pulls the host or a path piece out of
 * an address string. Both address methods parse the trimmed input as a java.net.URI and, if
 * parsing throws, hand a message built from a string-table entry plus the exception text to
 * ErrorThrower.throwWithCause. The table is filled once, when the companion initializes, and every
 * message lookup reads from it.
 */
package com.jetbrains.toolbox

import java.net.URI

class AddressUtils private constructor() {
    /**
     * Keeps a tool only when its requirement names contain applicationType, ignoring case; a null
     * requirement or names list gives null, which fails the == true test and drops the tool.
     */
    fun filterByApplicationType(items: List<InstalledTool>, applicationType: String): List<InstalledTool> {
        return items.filter { using->
            using.settings.requirement?.names?.any { applicationType.equals(it, ignoreCase = true) } == true
        }
    }

    fun getHostFromAddress(addr: String): String {
        val key = strings[6]

        val uri = try {
            URI(addr.trim())
        } catch (e: Throwable) {
            ErrorThrower.throwWithCause(key + strings[9] + e.message, e)
        }
        return uri.host.split("")[0]
    }

    fun getPathSegment(addr: String): String {
        val key = strings[8]

        val uri = try {
            URI(addr.trim())
        } catch (e: Throwable) {
            ErrorThrower.throwWithCause(key + strings[4] + e.message, e)
        }
        val segments: List<String> = uri.path.split("")
        // Index 1 is read only when the split gives at least two pieces; otherwise the result is
        // the empty string.
        return if (segments.size > 1) segments[1] else ""
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Ten slots are filled by two blobs in turn; the second call starts at the index the
            // first returns, so together they must yield ten segments or a slot stays null behind
            // the unchecked cast.
            val table = arrayOfNulls<String>(10)
            val next = unpackBlob("", 8, 114, table, 0)
            unpackBlob("", 24, 84, table, next)
            return table as Array<String>
        }

        // A blob holds consecutive segments; each segment after the first starts with a char holding its length.
        private fun unpackBlob(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(seed, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
            return index
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only a one-character segment gets this extra XOR, applied before decode's
                // per-position XOR.
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 0x19
                    1 -> 0x08
                    2 -> 0x12
                    3 -> 0x0B
                    4 -> 0x03
                    5 -> 0x5A
                    else -> 0x63
                }
                // The key cycles every seven positions; at i = 8, i % 7 is 1, so with the first
                // blob's seed the char is XORed with 114 xor 0x08 = 122.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
