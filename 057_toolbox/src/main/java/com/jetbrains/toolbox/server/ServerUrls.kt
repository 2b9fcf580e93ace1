/*
 * Formats an HttpServer's bound address as a base URL: the fourth table entry, then the host
 * address and the port joined by a colon. The string table is built once when the object
 * initializes, in two blob passes, the second starting where the first stopped.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpServer

object ServerUrls {
  @JvmStatic
  fun baseUrl(server: HttpServer): String {
    return formatBaseUrl(server)
  }

  private fun formatBaseUrl(server: HttpServer): String {
    return s[3] + server.address.address.hostAddress + ":" + server.address.port
  }

  private val s: Array<String> = decodeTable()

  // The string table is packed into two blobs, each decoded with its own seed.
  private fun decodeTable(): Array<String> {
    val table = arrayOfNulls<String>(4)
    val next = decodeBlob("", '\u0014', 96, table, 0)
    decodeBlob("", '\u000c', 110, table, next)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  // Each chunk is preceded by its length; the first length is given separately.
  private fun decodeBlob(blob: String, firstLength: Char, seed: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength.code
    var pos = -1
    while (true) {
      pos++
      out[index++] = decode(seed, prepareChars(blob.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos >= blob.length) {
        return index
      }
      chunkLength = blob[pos].code
    }
  }

  private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // Single-char chunks get one extra XOR here before the positional XOR in decode.
      chars[0] = (chars[0].code xor 0x41).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val key = when (i % 7) {
        0 -> 110
        1 -> 124
        2 -> 123
        3 -> 4
        4 -> 24
        5 -> 41
        else -> 65
      }
      chars[i] = (chars[i].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
