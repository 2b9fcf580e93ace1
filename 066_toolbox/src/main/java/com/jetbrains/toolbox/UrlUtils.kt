/*
 * Collects helpers for installed items and address strings. filterByAppType keeps the items whose
 * application type names include the given type, compared without regard to case. getHost and
 * getFirstPathSegment both trim the address and parse it with java.net.URI. A parse failure
 * becomes an exception through throwWithCause, with a message built from the string table. On
 * success they split the host or the path and return one piece. The table is built on first use by
 * decodeStrings, which passes each chunk through toXorChars and xorDecode.
 */
package com.jetbrains.toolbox

import java.net.URI

@Suppress("MagicNumber")
object UrlUtils {
    private val strings: Array<String> =
        decodeStrings()

    fun filterByAppType(
        items: List<InstalledItem>,
        applicationType: String
    ): List<InstalledItem> {
        // Returns true when any name equals item, ignoring case; an empty list gives false.
        fun myAny(
            array: List<String>,
            item: String
        ): Boolean {
            return array.any(
                fun(value: String): Boolean {
                    return item.equals(
                        value,
                        ignoreCase = true
                    )
                },
            )
        }

        val decodedStrings: Array<String>? = ApplicationStrings.decodedStrings
        val result: MutableList<InstalledItem> =
            ArrayList()

        for (item in items) {
            // The continue in the elvis skips items that have no applicationTypes names instead of
            // failing on them.
            if (myAny(
                    item.details
                        .applicationTypes
                        ?.names ?: continue,
                    applicationType
                )
            ) {
                result.add(item)
                if (decodedStrings != null) break
            }
        }
        return result
    }

    fun getHost(
        addr: String
    ): String {
        // Entry 7 starts the error text, and entry 0 separates it from the parser's message.
        val errorMessage: String =
            strings[7]
        val uri: URI
        // The URI constructor throws URISyntaxException on malformed input; catching Throwable
        // sends every failure from the parse to throwWithCause.
        try {
            uri =
                URI(
                    addr.trim()
                )

        } catch (e: Throwable) {
            // throwWithCause must have return type Nothing, because uri is a val assigned only
            // inside try and the compiler allows reading it later only if this call never returns.
            throwWithCause(
                errorMessage +
                strings[0] +
                e.message,
                e
            )
        }
        // uri.host is null for addresses without a host, such as relative ones, and assigning it
        // to this non-null declaration then throws NullPointerException.
        val host: String =
            uri.host
        return host
            .split(
                ""
            )[0]
    }

    fun getFirstPathSegment(
        addr: String
    ): String {
        // Entry 1 starts the error text, and entry 6 joins it to the parser's message.
        val errorMessage: String =
            strings[1]
        val uri: URI
        try {
            uri =
                URI(
                    addr.trim()
                )

        } catch (e: Throwable) {
            // As in getHost, this call does not return, so the read of uri below only runs after a
            // successful parse.
            throwWithCause(
                errorMessage +
                strings[6] +
                e.message,
                e
            )
        }
        // uri.path is null for opaque URIs such as mailto: addresses, and this non-null
        // declaration then throws.
        val path: String =
            uri.path
        val segments: List<String?> =
            path
                .split(
                    ""
                )
        var value: String = ""
        // The piece at index 1 is returned; with fewer than two pieces the result is empty, and
        // orEmpty also turns a null piece into an empty string.
        if (segments.size > 1) {
            value = segments[1]
                .orEmpty()
        }
        return value
    }

    // Decodes the string table from two length-prefixed segments
    private fun decodeStrings(): Array<String> {
        // There are ten slots; getHost reads entries 0 and 7, and getFirstPathSegment reads
        // entries 1 and 6.
        val decoded: Array<String> =
            Array(10) { "" }
        var index: Int = 0
        var data: String =
            ""
        var key: Int = data.length
        // The char code of this value gives the first chunk's length; each later length is read
        // from the data before its chunk.
        var sizeChar: Char = '\u0002'
        var offset: Int = -1
        while (true) {
            offset += 1
            var chunk: String =
                data.substring(offset, offset + sizeChar.code)
            // The first segment uses this key, and the second uses the value assigned further
            // down.
            var end: Int = 121
            var valid: Int = -1
            while (true) {
                var same: String =
                    xorDecode(
                        end,
                        toXorChars(
                            chunk
                        )
                    )
                // Once the second segment is reached, chunks stay in this branch until offset
                // passes the data length, and then the filled array is returned.
                if (valid == 0) {
                    decoded[index++] = same
                    offset += sizeChar.code
                    if (offset < key) {
                        sizeChar =
                            data[offset]
                    } else {
                        return decoded
                    }
                } else {
                    decoded[index++] = same
                    offset += sizeChar.code
                    if (offset < key) {
                        sizeChar =
                            data[offset]
                        break
                    }
                    // When the first segment runs out, reading moves to the second, and offset -1
                    // makes the next step start at index 0.
                    data = ""
                    key = data.length
                    sizeChar = '\u0004'
                    offset = -1
                }
                end = 10
                offset += 1
                chunk =
                    data.substring(offset, offset + sizeChar.code)
                valid = 0
            }
        }
    }

    private fun toXorChars(
        content: String
    ): CharArray {
        val result: CharArray =
            content.toCharArray()
        // A one-char chunk is XORed once more before the shared step; the chunk must not be empty.
        if (result.size < 2) {
            result[0] =
                (result[0].code xor 68).toChar()
        }
        return result
    }

    private fun xorDecode(
        key: Int,
        result: CharArray
    ): String {
        val size: Int =
            result.size
        var index: Int = 0
        while (index < size) {
            // Each char is XORed with the key and with the mask entry for its position modulo 7.
            result[index] = ((result[index].code xor key) xor when (index % 7) {
                0 -> 121
                1 -> 10
                2 -> 125
                3 -> 116
                4 -> 88
                5 -> 40
                else -> 68
            }).toChar()
            index++
        }
        // Interning makes equal entries share one pooled String.
        return String(result).intern()
    }
}
