/*
 * Builds on demand, through a(), a text from the handler's prefix, the exchange's request URI and
 * a caller-given suffix, placed between fixed pieces from STRINGS. The pieces are decoded once per
 * class load. The prefix and URI are read each time a() runs, so no text is built unless a() is
 * called.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange

import org.tinylog.Wz

@Suppress("FunctionName")
internal class ExchangeUriLabel(
  private val handler: ResourceHandler,
  private val exchange: HttpExchange,
  private val suffix: String
) : Wz<Any> {

  /**
   * Entries are used in the order 1, 2, 0, not in index order.
   */
  override fun a(): Any = "${STRINGS[1]}${handler.prefix}${STRINGS[2]}${exchange.requestURI}${STRINGS[0]}${suffix}"

  companion object {
    // Length-prefixed encoded segments, each decoded with a position-dependent XOR key
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val data = ""
      // The loop must fill all three slots before the unchecked cast is valid.
      val table = arrayOfNulls<String>(3)
      var index = 0
      // Only the first segment length is fixed here. Each later one is read from the character
      // after the previous segment.
      var length = 4
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(105, prepare(data.substring(offset, offset + length)))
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
      // Only single-character segments get this extra XOR.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The key cycles every seven characters. Each character is XORed with seed xor key, so the
        // same pass applied twice restores the input.
        val key = when (i % 7) {
          0 -> 63
          1 -> 45
          2 -> 40
          3 -> 31
          4 -> 118
          5 -> 47
          else -> 94
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
