/*
 * Supplies, on demand through a(), a text that joins the handler's prefix, the exchange's request
 * URI and the outgoing request's method and URL, each set between fixed pieces from STRINGS. The
 * pieces are built once when the companion initializes. a() reads writer and request at call time,
 * so the text reflects their state at that moment.
 */
package com.jetbrains.toolbox.cache

import http.Request

import org.tinylog.Wz

@Suppress("FunctionName")
internal class ExchangeDetailLabel(
  private val writer: ProxyResponseWriter,
  private val request: Request,
) : Wz<Any> {

  /**
   * Pieces are used in the order 1, 2, 0, so an entry's index does not match its place in the
   * output.
   */
  override fun a(): Any = "${STRINGS[1]}${writer.handler.prefix}${STRINGS[2]}${writer.exchange.requestURI}${STRINGS[0]}${request.method()} ${request.url()}"

  companion object {
    // Length-prefixed encoded segments, each decoded with a position-dependent XOR key
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val data = ""
      // Three slots, filled in order by the loop. The unchecked cast at the end needs every slot
      // to be set.
      val table = arrayOfNulls<String>(3)
      var index = 0
      // This is the first segment's length. Each later length is the code of the character right
      // after the previous segment.
      var length = 12
      var offset = -1
      while (true) {
        // Starting from -1, the first increment lands on 0. Later increments step over the length
        // character.
        offset++
        table[index++] = decode(1, prepare(data.substring(offset, offset + length)))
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
      // Only a one-character segment gets this extra XOR, before decode runs.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 42
          1 -> 123
          2 -> 2
          3 -> 110
          4 -> 2
          5 -> 54
          else -> 18
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
