/*
 * Holds a feed flag, an optional FeedItem and a VersionFilterState as an immutable value with
 * hand-written text form, equality and hashing. equals and hashCode use the same three fields, so
 * equal states always produce equal hashes. Only the flag is private; info and product can be read
 * from outside.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

class InstallState(
    private val isFeedAvailable: Boolean,
    val info: FeedItem?,
    val product: VersionFilterState
) {
    override fun toString(): String {
        val strings: Array<String> = strings
        // Prefixes from the table are used in the order 1, 2, 0, and a null info is printed as
        // "null".
        return strings[1] + isFeedAvailable + strings[2] + info + strings[0] + product + ""
    }

    override fun hashCode(): Int {
        val z = if (isFeedAvailable) 1 else 0
        val i = info
        // A null info counts as 0; for example, flag true, info null and a product hash of 5 give
        // (1*31+0)*31+5 = 966.
        return ((z * 31 + (if (i != null) i.hashCode() else 0)) * 31) + product.hashCode()
    }

    override fun equals(obj: Any?): Boolean {
        // Identity returns true at once; otherwise the type and all three fields must match, and
        // info is compared with == so two null infos are equal.
        if (this !== obj) {
            if (obj is InstallState) {
                val ie1 = obj
                if (isFeedAvailable == ie1.isFeedAvailable) {
                    val i = info
                    val i2 = ie1.info
                    if (i == i2) {
                        if (product == ie1.product) {
                            return true
                        }
                    }
                }
            }
            return false
        }
        return true
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are stored encoded in two segments and decoded once when the class loads.
        private fun decodeStrings(): Array<String> {
            // toString reads entries 0 to 2 of these four slots.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunk = '\b'.code
            var pos = -1
            var key = 18
            // After the first segment runs out, the loop loads the second segment with its own
            // first-chunk length and key, and this flag makes the next run-out end the loop.
            var lastSegment = false
            while (true) {
                pos++
                result[count++] = decode(key, unmask(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                } else if (lastSegment) {
                    break
                } else {
                    encoded = ""
                    length = encoded.length
                    chunk = '\r'.code
                    pos = -1
                    key = 15
                    lastSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 95
                    1 -> 122
                    2 -> 40
                    3 -> 103
                    4 -> 81
                    5 -> 124
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
