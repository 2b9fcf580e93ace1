/*
 * Holds a channel id and an optional ProgressItem, with equality and hashing over both fields.
 * ChannelInfoSerializer2 writes it through writeSelf and rebuilds it through the constructor that
 * takes a mask of read elements. The toString labels and the missing-element messages come from a
 * string table built once when the companion loads.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs(ChannelInfoSerializer2::class)
data class ChannelInfo3(
  private val channelId: Int,
  private val channel: ProgressItem?
) {
  /**
   * Bit 1 of seen1 marks channelId as read and bit 2 marks channel, and a clear bit throws bn, so
   * both elements are required. For example, seen1 = 1 fails on channel, while 3 or Int.MAX_VALUE
   * passes both checks.
   */
  constructor(
    seen1: Int,
    channelId: Int,
    channel: ProgressItem?,
    serializationConstructorMarker: Il?
  ) : this(
    if ((seen1 and 1) == 0) throw bn(strings[6]) else channelId,
    if ((seen1 and 2) == 0) throw bn(strings[0]) else channel
  )

  override fun toString(): String {
    return strings[5] + this.channelId + strings[3] + this.channel + ""
  }

  override fun hashCode(): Int {
    // Integer.valueOf(x).hashCode() equals x, so id 5 with a null channel gives 5 * 31 + 0 = 155.
    return Integer.valueOf(this.channelId).hashCode() * 31 + (this.channel?.hashCode() ?: 0)
  }

  override fun equals(other: Any?): Boolean {
    if (this !== other) {
      if (other is ChannelInfo3) {
        val that = other as ChannelInfo3
        if (this.channelId == that.channelId && this.channel == that.channel) {
          return true
        }
      }

      return false
    } else {
      return true
    }
  }

  companion object {
    private val strings: Array<String> = decodeStringTable()

    @JvmStatic
    fun writeSelf(self: ChannelInfo3, output: Hd, serialDesc: GD) {
      // Indices 0 and 1 must match the order of names on ChannelInfoSerializer2's descriptor and
      // the indices its deserialize reads.
      output.a(serialDesc, 0, self.channelId)
      output.b(serialDesc, 1, ProgressItemSerializer, self.channel)
    }

    // Unpacks two encrypted, length-prefixed string blocks into the string table.
    private fun decodeStringTable(): Array<String> {
      val table = arrayOfNulls<String>(7)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 8
      var key = 75
      // Starting at -1 lets the first increment land on the first chunk, whose length comes from
      // chunkLength. Each later chunk is preceded by one char whose code gives its length.
      var position = -1
      var secondPart = false
      while (true) {
        position++
        table[count++] = decryptString(key, xorChars(packed.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        packedLength = packed.length
        chunkLength = 18
        key = 16
        position = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1a).toChar()
      }

      return chars
    }

    private fun decryptString(key: Int, src: CharArray): String {
      val size = src.size
      var mask: Int
      for (index in 0 until size) {
        // The mask repeats every 7 chars, so index 7 reuses the mask of index 0, and each char is
        // XORed with key xor mask.
        mask = when (index % 7) {
          0 -> 12
          1 -> 51
          2 -> 59
          3 -> 94
          4 -> 95
          5 -> 99
          else -> 26
        }

        src[index] = (src[index].code xor (key xor mask)).toChar()
      }

      return String(src).intern()
    }
  }
}
