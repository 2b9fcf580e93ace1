/*
 * On each call to a(), returns the first entry of a two-entry table followed by the HttpServer's
 * current base URL, so the address is read when a() is called rather than at construction.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpServer
import org.tinylog.WB

internal class ServerAddressSupplier<T>(private val server: HttpServer) : WB<Any> {
  override fun a(): Any {
    return s[0] + ServerUrls.baseUrl(server)
  }

  companion object {
    private val s: Array<String> = decodeTable()

    // Each chunk of the packed blob is preceded by its length; the first length is given separately.
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(2)
      val blob = ""
      var index = 0
      // Walks the blob chunk by chunk: it reads chunkLength chars, and the char right after them
      // is the next chunk's length, which the following pos++ skips; the loop ends once pos
      // reaches the end of the blob.
      var chunkLength = '('.code
      var pos = -1
      while (true) {
        pos++
        table[index++] = decode(85, prepareChars(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= blob.length) {
          break
        }
        chunkLength = blob[pos].code
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun prepareChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 33
          1 -> 4
          2 -> 17
          3 -> 104
          4 -> 83
          5 -> 2
          else -> 96
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
