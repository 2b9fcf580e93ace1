/*
 * Turns one version piece into a Setting. A piece that parses as an Int becomes a NumericPart. Any
 * other piece is tested in order through b against entries of a private string table, and the
 * first test that passes picks the table entry used as the TextPart's text. A piece that passes no
 * test gets the same fallback entry, so all such pieces compare equal to each other and below
 * every NumericPart.
 */
package com.jetbrains.toolbox.serialization

internal object VersionPartParser {

  fun parsePart(str: String): Setting {
    // Digits outside the Int range give null here and fall through to the text branches.
    val ret: Setting = str.toIntOrNull()?.let { NumericPart(it) } ?: when {
      str.b(strings[0x4], true) -> TextPart(strings[0xb])
      str.b(strings[0x8], true) -> TextPart(strings[0xf])
      str.b("", true) -> TextPart(strings[0x3])
      str.b(strings[0x9], true) -> TextPart(strings[0xe])
      str.b(strings[0xa], true) -> TextPart(strings[0xc])
      str.b(strings[0x6], true) -> TextPart(strings[0x0])
      // Three different tests share one result text.
      str.b(strings[0x2], true) || str.b(strings[0x7], true) || str.b(strings[0xd], true) -> TextPart(
          strings[0x5])
      else -> TextPart(strings[0x10])
    }
    return ret
  }

  /**
   * Object property initializers run before any call to parsePart, so the table is ready although
   * it is declared below.
   */
  private val strings: Array<String> = decodeStrings()

  // Builds the string table from its two packed segments
  private fun decodeStrings(): Array<String> {
    // Size 17: both segments together must supply at most this many chunks, or the write at count
    // throws.
    val ret: Array<String> = Array(17) { "" }

    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = '\u0007'.code
    var position = -1
    var key = 121
    var lastSegment = false

    while (true) {
      position++
      val chunk = data.substring(position, position + chunkLength)
      ret[count++] = decrypt(key, unmask(chunk))

      position += chunkLength
      if (position < dataLength) {
        chunkLength = data[position].code
        continue
      }
      if (lastSegment) break

      data = ""
      dataLength = data.length
      chunkLength = '\u0007'.code
      position = -1
      key = 89
      lastSegment = true
    }

    return ret
  }

  private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x62).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 10
        1 -> 32
        2 -> 22
        3 -> 126
        4 -> 102
        5 -> 87
        else -> 98
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
