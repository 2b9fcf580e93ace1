/*
 * Pairs an SSLSocketFactory with a DelegatingTrustManager as a value object with its own equality,
 * hashing and text form. equals and hashCode both use only these two properties, so configs whose
 * factory and trust manager compare equal behave as the same key in hash-based collections.
 * toString puts decoded table entries 0 and 1 before the two properties; the table is built once,
 * when the companion object initializes.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslConfig(
    val sslSocketFactory: SSLSocketFactory,
    val settings: DelegatingTrustManager
) {
    override fun toString(): String {
        return strings[0] + sslSocketFactory + strings[1] + settings + ""
    }

    override fun hashCode(): Int {
        // Order matters: factory hash 1 and settings hash 2 give 1 * 31 + 2 = 33, while swapped
        // they give 2 * 31 + 1 = 63.
        return sslSocketFactory.hashCode() * 31 + settings.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The identity check returns early; null and other types fail the is check and give false.
        return if (this === other) true
        else other is SslConfig &&
                sslSocketFactory == other.sslSocketFactory &&
                settings == other.settings
    }

    /**
     * First-source chunks start at length 22 and use d 29; after that source is used up,
     * second-source chunks start at length 12 and use d 109, and decoding stops when the second
     * source runs out.
     */
    companion object {
        // Decodes the string table
        private val strings = run {
            val decodedStrings = Array(4) { "" }

            var index = 0
            var encodedString = ""
            var length = encodedString.length
            var c = '\u0016'
            var i = -1
            l1@ while (true) {
                var d = 29
                i++
                var sub = encodedString.substring(i, i + c.code)
                // Serves as a phase marker: -1 for the first source, 0 for the second.
                var xorKey = -1
                while (true) {
                    val chars = decodeChars(sub)
                    val decodedChar = decodeString(d, chars)
                    when (xorKey) {
                        0 -> {
                            decodedStrings[index++] = decodedChar
                            i += c.code
                            if (i < length) {
                                c = encodedString[i]
                            } else {
                                break@l1
                            }
                        }
                        else -> {
                            decodedStrings[index++] = decodedChar

                            i += c.code
                            if (i >= length) {
                                encodedString = ""
                                length = encodedString.length
                                c = '\u000C'
                                i = -1
                            } else {
                                c = encodedString[i]
                                break
                            }
                        }
                    }
                    d = 109
                    i++
                    sub = encodedString.substring(i, i + c.code)
                    xorKey = 0
                }
            }
            decodedStrings
        }

        private fun decodeChars(encodedString: String): CharArray {
            val charArray = encodedString.toCharArray()
            // Only chunks of one char get this extra XOR with 60 before the position masks are
            // applied.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 60).toChar()
            }
            return charArray
        }

        private fun decodeString(d: Int, chars: CharArray): String {
            chars.forEachIndexed { index, currentChar ->
                val xorKey = when (index % 7) {
                    0 -> 35
                    1 -> 107
                    2 -> 115
                    3 -> 104
                    4 -> 18
                    5 -> 58
                    else -> 60
                }
                // For example index 0 with d 29 uses mask 29 xor 35 = 62, and the masks repeat
                // every seven chars.
                chars[index] = (currentChar.code xor (d xor xorKey)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
