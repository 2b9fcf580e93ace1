/*
 * Holds an optional Header and a list of PageEntry. The serializer-only constructor takes a seen1
 * bitmask from PageBundleSerializer.deserialize, where bit 1 means header was read and bit 2 means
 * pages was read, and throws bn when either bit is clear. The companion's write emits both fields
 * in index order. A string table unscrambled when the companion is initialised supplies the
 * exception and toString text.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Hl
import c.b.d.Il
import kotlin.aA
import kotlin.oA
import kotlin.oS

@Gs
data class PageBundle(val header: Header?, val pages: List<PageEntry>) {

  // Used by the serializer; seen1 flags which fields were decoded.
  @oA(a = "This synthesized declaration should not be used directly", b = oS(a = "", b = []), c = aA.HIDDEN)
  constructor(
      seen1: Int,
      header: Header?,
      pages: List<PageEntry>?,
      serializationConstructorMarker: Il?
  ) : this(
      if ((seen1 and 1) == 0) throw bn(strings[3]) else header,
      if ((seen1 and 2) == 0) throw bn(strings[7]) else pages as List<PageEntry>
  )

  override fun toString(): String {
    // The output is table entries 2 and 1 interleaved with header and pages; the final append("")
    // adds nothing.
    return StringBuilder().append(strings[2]).append(header).append(strings[1]).append(pages).append("").toString()
  }

  companion object {
    // String table decoded from two scrambled blobs; every chunk after the first is preceded by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 10
      var key = 89
      var pos = -1
      var secondBlob = false
      while (true) {
        pos++
        table[count++] = decodeChunk(key, prepareChunk(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < blobLength) {
          chunkLength = blob[pos].code
          continue
        }
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 4
        key = 122
        pos = -1
        secondBlob = true
      }
      table as Array<String>
    }

    @JvmStatic
    fun write(value: PageBundle, output: Hd, desc: GD) {
      output.b(desc, 0, HeaderSerializer, value.header)
      output.a(desc, 1, Hl(SnapshotSerializer), value.pages)
    }

    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only chunks shorter than two chars have their first char XORed with 0x2C.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2c).toChar()
      }
      return chars
    }

    /**
     * With the first blob's key 89, position 0 uses the mask 89 xor 84 = 13; positions cycle
     * through seven constants by j mod 7.
     */
    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (j in chars.indices) {
        val m = when (j % 7) {
          0 -> 84
          1 -> 72
          2 -> 116
          3 -> 82
          4 -> 50
          5 -> 100
          else -> 44
        }
        chars[j] = (chars[j].code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }

}
