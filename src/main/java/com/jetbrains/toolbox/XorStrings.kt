/*
 * Rebuilds five strings once, when the file is loaded, by XOR-ing packed chars with a key that
 * depends on position. `yieldXorStrings` then yields four of them into a sequence builder, with
 * spaces between.
 */
package com.jetbrains.toolbox

import kotlin.sequences.SequenceScope

/**
 * Filled once; every `yieldXorStrings` call reads this same array.
 */
private val strings = decodeStrings()

// Decodes two packed parts; each segment's length is stored in the char before it (the first one's length is given).
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(5)
    var count = 0
    var data = ""
    var dataLength = data.length
    var segmentLength = 2
    var pos = -1
    var offset = 19
    var secondPart = false
    while (true) {
        pos++
        decoded[count++] = decodeString(offset, data.substring(pos, pos + segmentLength).toXorChars())
        pos += segmentLength
        if (pos < dataLength) {
            // The char right after a segment gives the next segment's length; `pos++` at the top
            // of the loop skips over it.
            segmentLength = data[pos].code
            continue
        }
        // The loop runs over two data parts, and the second part ends it.
        if (secondPart) break
        data = ""
        dataLength = data.length
        segmentLength = '/'.code
        pos = -1
        offset = 52
        secondPart = true
    }
    return decoded as Array<String>
}

private fun String.toXorChars() = toCharArray().also {
    // A one-char segment gets an extra XOR with '#' before the shared key.
    if(it.size < 2) it[0] = (it[0].code xor '#'.code).toChar()
}
private fun decodeString(initialOffset: Int, encoded: CharArray): String = buildString {
    encoded.indices.forEach {
      // The key is the part offset XOR a 7-entry cycle, so with offset 19, index 0 uses 19 xor 46
      // = 61.
      encoded[it] =  (encoded[it].code xor (initialOffset xor when(it % 7) {
          0 -> 46
          1 -> 97
          2 -> 127
          3 -> 51
          4 -> 16
          5 -> 47
          else -> 35
      })).toChar()
    }
    append(encoded)
}.intern()

suspend fun SequenceScope<String>.yieldXorStrings(){

    // Yield order is index 2, 4, 0, 1, and `strings[3]` is never emitted.
    yield(strings[2])
    yield(" ")
    yield(strings[4])
    yield(" ")
    yield(strings[0])
    yield(" ")
    yield(strings[1])
}
