/*
 * Orders local entries by updateIndex first, then by build name compared in lowercase, and by
 * productCode when the lowercased names match. The object keeps no state besides its decoded
 * string table, so the single instance can be shared by any number of sorts.
 */
package com.jetbrains.toolbox.model

import java.util.Locale

internal object NameComparator : Comparator<LocalEntry> {
    // Decodes the string table used by this object; it is stored in two parts with different salts.
    private val strings: Array<String> = run {
        val values = Array(4) { "" }
        var index = 0
        var table = "".toCharArray()
        var cursor = -1
        var key = table.size
        var quote = 40.toChar()
        var salt = 8
        var secondTable = false
        // When cursor passes the end of the first part, table, first length, cursor and salt are
        // reset and the loop continues; reaching the end of the second part breaks out.
        while (true) {
            cursor++
            val encoded = table.concatToString(cursor, cursor + quote.code)
            val sourceChars = encoded.toCharArray().also { chars ->
                if (chars.size >= 2) return@also
                chars[0] = (chars[0].code xor 48).toChar()
            }
            for (offset in sourceChars.indices) sourceChars[offset] = (sourceChars[offset].code xor (salt xor when (offset % 7) {
                0 -> 63
                1 -> 34
                2 -> 124
                3 -> 68
                4 -> 30
                5 -> 24
                else -> 48
            })).toChar()
            values[index++] = String(sourceChars).intern()
            cursor += quote.code
            if (cursor >= key) {
                if (secondTable) {
                    break
                }
                table = "".toCharArray()
                key = table.size
                quote = 53.toChar()
                cursor = -1
                salt = 23
                secondTable = true
                continue
            }
            quote = table[cursor]
        }
        values
    }

    override fun compare(a: LocalEntry, b: LocalEntry): Int {
        // updateIndex decides first: an entry with index 1 sorts before one with index 2, whatever
        // their names.
        if (a.updateIndex != b.updateIndex) {
            return a.updateIndex.compareTo(b.updateIndex)
        }
        // Lowercasing uses the JVM default locale, so the order of names can differ between
        // locales, for example for dotted and dotless i under Turkish rules.
        val aName: String = a.currentBuild.name.lowercase(Locale.getDefault())
        val bName: String = b.currentBuild.name.lowercase(Locale.getDefault())
        // Names such as "IDEA" and "idea" tie here, and productCode then decides the order.
        if (aName == bName) {
            return if (a.isDisabled && b.isDisabled) {
                a.productCode.compareTo(b.productCode)
            } else a.productCode.compareTo(b.productCode)
        }
        return aName.compareTo(bName)
    }
}
