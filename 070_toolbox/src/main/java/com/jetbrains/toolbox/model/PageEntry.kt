/*
 * Holds an active flag, a required ServiceEntry and an optional ChannelSettings. The
 * serializer-only constructor checks the seen1 bits 1, 2 and 4 for the three fields, in that
 * order, and throws bn with a table entry for the first one that is missing. The companion's write
 * emits the fields at indices 0 to 2. The string table, unscrambled when the companion is
 * initialised, supplies the toString and exception text.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import kotlin.aA
import kotlin.oA
import kotlin.oS

@Gs
data class PageEntry(
    val active: Boolean,
    val status: ServiceEntry,
    val detail: ChannelSettings?
) {

  // Used by the serializer; seen1 flags which fields were decoded.
  @oA(a = "This synthesized declaration should not be used directly", b = oS(a = "", b = []), c = aA.HIDDEN)
  constructor(
      seen1: Int,
      active: Boolean,
      status: ServiceEntry?,
      detail: ChannelSettings?,
      serializationConstructorMarker: Il?
  ) : this(
      if ((seen1 and 1) == 0) throw bn(strings[6]) else active,
      if ((seen1 and 2) == 0) throw bn(strings[5]) else status as ServiceEntry,
      if ((seen1 and 4) == 0) throw bn(strings[7]) else detail
  )

  override fun toString(): String {
    // Entries 2, 0 and 9 of the string table go before active, status and detail in turn.
    return StringBuilder().append(strings[2]).append(active).append(strings[0]).append(status)
        .append(strings[9]).append(detail).append("").toString()
  }

  companion object {
    // String table decoded from two scrambled blobs; every chunk after the first is preceded by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Has ten slots, filled in order from both blobs; toString reads slot 9, so both blobs
      // together must yield ten chunks.
      val table = arrayOfNulls<String>(10)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 7
      var key = 13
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
        chunkLength = 10
        key = 118
        pos = -1
        secondBlob = true
      }
      table as Array<String>
    }

    @JvmStatic
    fun write(value: PageEntry, output: Hd, desc: GD) {
      // As in PageBundle.write, the nullable detail goes through output.b, while the Boolean and
      // the required status go through output.a.
      output.a(desc, 0, value.active)
      output.a(desc, 1, ServiceEntrySerializer, value.status)
      output.b(desc, 2, SettingsSerializer, value.detail)
    }

    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only chunks shorter than two chars have their first char XORed with 0x58.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x58).toChar()
      }
      return chars
    }

    /**
     * With the first blob's key 13, position 0 uses the mask 13 xor 63 = 50; the second blob uses
     * key 118.
     */
    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (j in chars.indices) {
        val m = when (j % 7) {
          0 -> 63
          1 -> 53
          2 -> 56
          3 -> 49
          4 -> 8
          5 -> 75
          else -> 88
        }
        chars[j] = (chars[j].code xor (key xor m)).toChar()
      }
      return String(chars).intern()
    }
  }

}
