/*
 * Publishes the given settings under a key from a string table decoded once at file load, from
 * length-prefixed chunks unscrambled by XOR.
 */
package com.jetbrains.toolbox

private val strs: Array<String> = decodeStrings(53, '\n', "").toTypedArray()

suspend fun SelfApi.reportSettings(settings: AppSettings) {
  this.publish(
    strs[2],
    settings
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
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x4b).toChar()
  }
  for (i in chars.indices) {
    val mask = when (i % 7) {
      // Masks repeat every seven chars and are XORed with the key first, so with key 53 position 0
      // uses 53 xor 36 = 17.
      0 -> 36
      1 -> 112
      2 -> 94
      3 -> 116
      4 -> 116
      5 -> 46
      else -> 75
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
