/*
 * Exposes one static string built once on first use: a stored string is split into length-prefixed
 * chunks, each chunk is XOR-decoded, and the first decoded chunk becomes the label.
 */
package com.jetbrains.toolbox

internal object BuildInfo {

  // The label is stored XOR-encoded and decoded once.
  @JvmStatic
  val label: String = run {
    val result = Array(2) { "" }
    var count = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = 63
    var offset = -1
    while (true) {
      // Offset starts at -1 so the first increment lands on 0; later increments step past each
      // chunk's length character.
      offset++
      result[count++] = decode(60, toChars(encoded.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= length) {
        break
      }
      chunkLength = encoded[offset].toInt()
    }
    result[0]
  }

  private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].toInt() xor 0x7b).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 116
        1 -> 102
        2 -> 12
        3 -> 10
        4 -> 95
        5 -> 88
        else -> 123
      }
      // The key is combined with a mask that repeats every seven positions.
      chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
