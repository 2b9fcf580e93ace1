/*
 * Gives, on demand, a text made of one fixed piece and the base URL that ProxyUrls builds from the
 * server. HttpServerManager creates one right after a server starts.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpServer

import org.tinylog.Wz

@Suppress("FunctionName")
internal class ServerAddressLabel(private val server: HttpServer) : Wz<Any> {
  /**
   * Only entry 1 is read, and the URL is derived each time a() runs.
   */
  override fun a(): Any = "${STRINGS[1]}${ProxyUrls.baseUrl(server)}"

  companion object {
    // Length-prefixed encoded segments, each decoded with a position-dependent XOR key
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val data = ""
      // Two slots, both of which the loop must fill before the cast.
      val table = arrayOfNulls<String>(2)
      var index = 0
      // This is the first segment's length. Each next length comes from the character after the
      // segment.
      var length = 6
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(70, prepare(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
          break
        }
        length = data[offset].code
      }
      table as Array<String>
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      // The extra XOR applies only to one-character segments.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x75).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 78
          1 -> 56
          2 -> 64
          3 -> 115
          4 -> 101
          5 -> 31
          else -> 117
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
