/*
 * Exposes two path names as Java-visible top-level constants, filled once at class load from a
 * string table that the private helpers below build.
 */
package com.jetbrains.toolbox

/**
 * Declared before the constants because Kotlin initializes top-level properties in order, and both
 * constants index into this array.
 */
private val feedStrings: Array<String> = decodeFeedStrings()

@JvmField
val APPLICATIONS_SUBDIRECTORY: String = feedStrings[0]

@JvmField
val LATEST_SYMLINK: String = feedStrings[1]

// Decodes the file's string table; each entry is prefixed by its length.
private fun decodeFeedStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val source = ""
    val length = source.length
    var step = 4
    var index = -1
    while (true) {
        index++
        result[count++] = decode(97, toChars(source.substring(index, index + step)))
        index += step
        if (index >= length) {
            break
        }
        // The character right after each entry holds the length of the next entry, which is read
        // starting one position past it.
        step = source[index].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra XOR with 0x14 before decode runs.
        chars[0] = (chars[0].code xor 0x14).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 112
            1 -> 91
            2 -> 1
            3 -> 78
            4 -> 39
            5 -> 48
            else -> 20
        }
        // Each character is XORed with the key combined with a mask that repeats every seven
        // positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal results share one String object.
    return String(chars).intern()
}
