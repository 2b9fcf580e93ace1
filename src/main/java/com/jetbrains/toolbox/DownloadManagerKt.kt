@file:JvmName("DownloadManagerKt")

package com.jetbrains.toolbox

import java.time.Duration

// Strings of this file are stored encoded and decoded when the file is loaded.
private val CONSTANTS: Array<String> = decodeConstants("", 13)

val DEFAULT_DOWNLOAD_TIMEOUT: Duration = Duration.ofMinutes(10)
@JvmField
internal val DOWNLOAD_DIR: String = CONSTANTS[1]

// Every chunk after the first is preceded by a char holding its length.
private fun decodeConstants(encoded: String, firstChunkLength: Int): Array<String> {
  val constants = ArrayList<String>(2)
  var chunkLength = firstChunkLength
  var index = 0
  while (true) {
    constants += decodeConstant(33, prepareConstantChars(encoded.substring(index, index + chunkLength)))
    index += chunkLength
    if (index >= encoded.length) break
    chunkLength = encoded[index].code
    index++
  }
  return constants.toTypedArray()
}

private fun prepareConstantChars(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x68).toChar()
  return chars
}

private fun decodeConstant(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 36
      1 -> 35
      2 -> 80
      3 -> 105
      4 -> 39
      5 -> 89
      else -> 104
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
