/*
 * Decodes two attribute names when the file is first used and exposes them as private top-level
 * values. The chunk layout matches a length-prefixed scheme: the first chunk is 13 chars, and each
 * later chunk is preceded by a char holding its length.
 */
package com.jetbrains.toolbox.intellij

// The attribute names are stored encoded and decoded chunk by chunk on first use of this file.
private val decodedAttrs = run {
  val originalAttrs = arrayOf("", "")
  val line = ""
  var pi = 0
  var chunkLength = 13
  var position = -1
  while (true) {
    position++
    originalAttrs[pi++] = decodeXorString(13, prepareXorChars(line.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= line.length) {
      break
    }
    chunkLength = line[position].code
  }
  originalAttrs
}

private val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR = decodedAttrs[0]
private val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR = decodedAttrs[1]

/**
 * A single-char chunk gets one extra XOR here before the per-position pass.
 */
private fun prepareXorChars(encoded: String): CharArray {
  val chars = encoded.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x62).toChar()
  }
  return chars
}

/**
 * Each char is XORed with seed XOR a key chosen by its index mod 7, and the array is changed in
 * place.
 */
private fun decodeXorString(seed: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val key = when (i % 7) {
      0 -> 28
      1 -> 53
      2 -> 39
      3 -> 51
      4 -> 18
      5 -> 25
      else -> 98
    }
    chars[i] = (chars[i].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}
