/*
 * Holds a start date, an end date and an active flag as a mutable value type. equals and hashCode
 * both cover exactly these three fields, so equal ranges hash alike. toString builds its text from
 * labels in the file-private decodedStrings table. That table is decoded at file initialization by
 * chunk-and-XOR helpers that use key 47, mask 0x5f and their own seven-value cycle.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

class DateRange {
    /**
     * Reading either date before it is assigned throws UninitializedPropertyAccessException, and
     * so does calling toString, hashCode or equals before then.
     */
    lateinit var startDate: LocalDate
    lateinit var endDate: LocalDate
    var active = false

    override fun toString(): String {
        return decodedStrings[0] + startDate + decodedStrings[1] + endDate + decodedStrings[2] + active + ""
    }

    override fun hashCode(): Int {
        // With start hash s, end hash e and active true, the result is 31 * (31 * s + e) + 1,
        // using Int overflow arithmetic.
        var result = startDate.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + if (active) 1 else 0
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateRange) return false

        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (active != other.active) return false

        return true
    }
}

/**
 * This is file-private, so references to decodedStrings inside DateRange resolve to this table.
 */
private val decodedStrings: Array<String> = ArrayList<String>().also { table ->
    unpackStrings("", 18, 47, table)
}.toTypedArray()

// Splits the packed table into length-prefixed chunks and decodes each one.
private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: MutableList<String>) {
    var length = firstLength
    var index = -1
    while (true) {
        index++
        target.add(decodeChars(key, maskChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) {
            break
        }
        length = packed[index].code
    }
}

private fun maskChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mix = when (index % 7) {
            0 -> 73
            1 -> 99
            2 -> 87
            3 -> 91
            4 -> 98
            5 -> 42
            else -> 95
        }
        // With key 47, char 0 is XORed with 47 xor 73 = 102, and char 1 with 47 xor 99 = 76.
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}
