/*
 * Publishes the text, wrapped in a label setting, under a key from a string table decoded once at
 * file load.
 */
package com.jetbrains.toolbox

private val strs: Array<String> = decodeStrings(39, '\u0013', "").toTypedArray()

suspend fun SelfApi.reportText(text: String) {
  this.publish(
      strs[0],
      LabelSetting(
          text
      )
  )
}

// Every chunk after the first is preceded by a char holding its length.
private fun decodeStrings(key: Int, firstLength: Char, data: String): List<String> {
  val result = ArrayList<String>()
  var length = firstLength
  var index = -1
  while (true) {
    index++
    result.add(decodeChunk(key, data.substring(index, index + length.code)))
    index += length.code
    if (index >= data.length) {
      break
    }
    length = data[index]
  }
  return result
}

private fun decodeChunk(key: Int, chunk: String): String {
  val chars = chunk.toCharArray()
  // A single-char chunk gets an extra XOR with the same value as the seventh mask, before the
  // usual per-position XOR.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x76).toChar()
  }
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 107
      1 -> 90
      2 -> 106
      3 -> 39
      4 -> 111
      5 -> 68
      else -> 118
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  // Interning returns the pooled instance, so equal decoded strings share one object.
  return String(chars).intern()
}
