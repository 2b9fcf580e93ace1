/*
 * Holds one service entry made of a title, a path and an order number, plus the pieces its
 * serializer calls: a writer that emits the fields and a constructor that rebuilds an entry from a
 * bitmask of the fields read. Title and path default to empty and can be left out when written.
 * Order has no default and must be present when decoding. DEFAULT supplies a fallback entry whose
 * path comes from the companion's string table.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
data class ServiceEntry(
    val title: String = "",
    val path: String = "",
    @Gr("order_value")
    val order: Int,
) {
    companion object {
        // Decodes the string table used by this class; it is stored in two parts with different salts.
        private val strings: Array<String> = run {
            val values = Array(10) { "" }
            var index = 0
            var table = "".toCharArray()
            var cursor = -1
            var key = table.size
            var quote = 4.toChar()
            var salt = 29
            var secondTable = false
            while (true) {
                cursor++
                val encoded = table.concatToString(cursor, cursor + quote.code)
                val sourceChars = encoded.toCharArray().also { chars ->
                    if (chars.size >= 2) return@also
                    chars[0] = (chars[0].code xor 37).toChar()
                }
                for (offset in sourceChars.indices) sourceChars[offset] = (sourceChars[offset].code xor (salt xor when (offset % 7) {
                    0 -> 121
                    1 -> 84
                    2 -> 68
                    3 -> 103
                    4 -> 62
                    5 -> 43
                    else -> 37
                })).toChar()
                values[index++] = String(sourceChars).intern()
                cursor += quote.code
                if (cursor >= key) {
                    if (secondTable) {
                        break
                    }
                    table = "".toCharArray()
                    key = table.size
                    quote = 8.toChar()
                    cursor = -1
                    salt = 9
                    secondTable = true
                    continue
                }
                quote = table[cursor]
            }
            values
        }

        /**
         * The companion initializes its properties in declaration order, so strings is already
         * built when DEFAULT reads it.
         */
        val DEFAULT: ServiceEntry = ServiceEntry(
            title = "",
            path = strings[7],
            order = 10000
        )

        @JvmStatic
        fun write(
            value: ServiceEntry,
            output: Hd,
            desc: GD
        ) {
            // An empty title is skipped unless output.a(desc, 0) returns true; the ||
            // short-circuits, so that call is made only for empty titles.
            if (value.title != "" || output.a(desc, 0)) {
                output.a(desc, 0, value.title)
            }
            // Path follows the same rule as title, using slot 1.
            if (value.path != "" || output.a(desc, 1)) {
                output.a(desc, 1, value.path)
            }
            // order is always written, which matches the decoding constructor: that constructor
            // rejects input that lacks it.
            output.a(desc, 2, value.order)
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(strings[1])
        return builder.append(title)
            .append(strings[3])
            .append(path)
            .append(strings[8])
            .append(order)
            .append("")
            .toString()
    }

    override fun hashCode(): Int {
        // This is the same formula a generated data class hash uses: for title hash t, path hash p
        // and order o, the result is (t*31 + p)*31 + o.
        val hash = title.hashCode() * 31
        return (hash + path.hashCode()) * 31 + Integer.hashCode(order)
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is ServiceEntry) {
                // Equality compares all three fields, which keeps it consistent with hashCode.
                if (title == other.title && path == other.path && order == other.order) {
                    return true
                }
                return false
            }
            return false
        }
        return true
    }

    // Used by deserialization: the bits of seen1 tell which fields were read; a missing order is an error.
    constructor(
        seen1: Int,
        title: String?,
        path: String?,
        order: Int,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) != 0) title!! else "",
        if ((seen1 and 2) != 0) path!! else "",
        if ((seen1 and 4) != 0) order else throw bn(strings[2])
    )
}
