/*
 * Ties one registered HttpContext to the factory's server so that it can be removed later. It also
 * builds request URLs by joining this object's context path, the handler's own context path and a
 * relative part. The companion fills a seven-entry string table once, when the class loads, from
 * two blobs. toString places three of those entries around the resolved base path and the
 * handler's directory.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpContext

internal class ContextEndpoint(
  private val factory: LocalHttpServerFactory,
  private val contextPath: String,
  private val endpoint: TokenRequestHandler,
  private val context: HttpContext
) {
  fun resolveUrl(relativeUrl: String): String {
    // Empty pieces are dropped and the rest are joined with no separator: "/app", "/tok", "/cb"
    // gives "/app/tok/cb", and "", "/tok", "x" gives "/tokx".
    return listOf(
      contextPath.trim(*charArrayOf()),
      endpoint.contextPath.trim(*charArrayOf()),
      relativeUrl.trimStart(*charArrayOf())
    ).filter { it.isNotEmpty() }.joinToString("")
  }

  fun unregister() {
    factory.localHttpServer.removeContext(context)
  }

  override fun toString(): String {
    return "${s[2]}${resolveUrl("")}${s[5]}${endpoint.directory}${s[6]}"
  }

  companion object {
    private val s: Array<String> = decodeTable()

    // The string table is packed into two blobs, each decoded with its own seed.
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(7)
      // The returned index is the first free slot, so the second blob keeps filling the table
      // where the first one stopped.
      val next = decodeBlob("", '\u0007', 75, table, 0)
      decodeBlob("", '\u0004', 55, table, next)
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
        chars[0] = (chars[0].code xor 0x28).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 83
          1 -> 92
          2 -> 89
          3 -> 93
          4 -> 21
          5 -> 97
          else -> 40
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
