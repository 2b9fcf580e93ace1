package views

/**
 * Splits a packed literal into its entries and decodes each one.
 * The first entry has [firstLength] chars; every later entry is preceded by one char holding its length.
 */
internal fun unpackStrings(
        packed: String,
        firstLength: Int,
        key: Int,
        singleCharMask: Int,
        rotation: IntArray
): List<String> {
    val result = ArrayList<String>()
    var length = firstLength
    var index = 0
    while (true) {
        result += decodeEntry(packed.substring(index, index + length), key, singleCharMask, rotation)
        index += length
        if (index >= packed.length) break
        length = packed[index].code
        index++
    }
    return result
}

private fun decodeEntry(entry: String, key: Int, singleCharMask: Int, rotation: IntArray): String {
    val chars = entry.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor rotation[i % 7])).toChar()
    }
    return String(chars).intern()
}
