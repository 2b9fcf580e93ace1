/*
 * Builds a five-slot string array by XOR-decoding two length-prefixed tables into it, then offers
 * a sequence builder that yields four of those slots with single spaces between them.
 */
package com.jetbrains.toolbox

private val PARTS: Array<String> = decodeParts()

/** Yields the decoded parts separated by single spaces. */
val partsWithSpaces: suspend SequenceScope<String>.() -> Unit = {
    yield(PARTS[1])
    yield(" ")
    yield(PARTS[3])
    yield(" ")
    yield(PARTS[2])
    yield(" ")
    yield(PARTS[4])
}

// Two length-prefixed tables, each decoded with its own key.
private fun decodeParts(): Array<String> {
    val result = arrayOfNulls<String>(5)
    // The first table fills slots from 0, and its returned next index is where the second table
    // starts writing.
    val next = decodeTable("", 47, 48, result, 0)
    decodeTable("", 5, 120, result, next)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

// Each chunk after the first is preceded by a char holding its length.
private fun decodeTable(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var position = -1
    while (true) {
        // On the first pass this moves position from -1 to 0; on later passes it steps past the
        // char that held the chunk length.
        position++
        target[index++] = decodeString(key, data.substring(position, position + chunkLength).toCharArrayPadded())
        position += chunkLength
        if (position >= data.length) {
            return index
        }
        chunkLength = data[position].code
    }
}

private fun decodeString(key: Int, charArray: CharArray): String {
    for (i in charArray.indices) {
        // The key is combined with a mask that cycles every seven chars; for example, index 8 uses
        // codeMaskValues[1].
        charArray[i] = (charArray[i].code xor (key xor codeMaskValues[i % codeMaskValues.size])).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(charArray).intern()
}

private fun String.toCharArrayPadded(): CharArray {
    val charArray = this.toCharArray()
    // A one-char chunk gets an extra XOR before the per-index decoding.
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor SHORT_TRANSFORMATION_MASK).toChar()
    }
    return charArray
}

private val codeMaskValues = intArrayOf(65, 116, 89, 93, 25, 103, 23)

private const val SHORT_TRANSFORMATION_MASK = 0x17
