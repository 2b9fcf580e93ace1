/*
 * Sends the app's name and version, joined by a space, as an error response. Its first two
 * arguments come from a string table that is decoded once, when the file loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.RequestHandler

private val strs: Array<String> =
  (decodeStrings(11, '\r', "") + decodeStrings(77, '/', "")).toTypedArray()

suspend fun SelfApi.reportSelfInfo(info: SelfInfo) {
  sender().send(
    RequestHandler.errorResponse(
      strs[0],
      strs[1],
      "${info.name()} ${info.version()}"
    )
  )
}

// Every chunk after the first is preceded by a char holding its length.
private fun decodeStrings(key: Int, firstLength: Char, data: String): List<String> {
  val result = ArrayList<String>()
  var length = firstLength
  var index = -1
  while (true) {
    // Starting at -1 lets one increment both reach the first chunk and skip each later length
    // char. With a first length of 3, data[3] holds the next length and that chunk starts at 4.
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
    chars[0] = (chars[0].code xor 0x19).toChar()
  }
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 100
      1 -> 124
      2 -> 1
      3 -> 56
      4 -> 85
      5 -> 8
      else -> 25
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
