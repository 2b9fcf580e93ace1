/*
 * Holds what one install needs: an optional local channel, the remote feed item and an optional
 * patch sequence. Its two text forms join pieces from a decoded string table with these values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem

data class InstallItem(val channel: LocalChannel?, val remoteItem: RemoteFeedItem, val patches: InstallPatchSequence?) {
  /**
   * Safe-call on channel: a null channel shows up as the text null instead of throwing, and only
   * the channel id is included.
   */
  fun toDebugString() = strings[1] + channel?.channelId + strings[2] + remoteItem + ""
  /**
   * Unlike toDebugString, this shows the whole channel and the patches.
   */
  override fun toString() = strings[5] + channel + strings[6] + remoteItem + strings[3] + patches + ""

  companion object {

    private val strings = initStrings()

    // Decodes the string table, stored in two encoded parts with different keys
    private fun initStrings(): Array<String> {
      // Seven slots, filled in order from two encoded parts, the first using key 0x12 and the
      // second 0x3.
      val ss = Array(0x7) { "" }
      var i = 0
      var s = ""
      var length = s.length
      var c = 0xa.toChar()
      var i2 = -1
      var secondPart = false
      while (true) {
        i2++
        ss[i++] = decodeString(if (secondPart) 0x3 else 0x12,
          toXorChars(s = s.substring(startIndex = i2, endIndex = i2 + (c.code))))
        i2 += (c.code)
        if (i2 < length) {
          c = s[i2]
          continue
        }
        if (secondPart) break
        secondPart = true
        s = ""
        length = s.length
        c = 0x14.toChar()
        i2 = -1
      }
      return ss
    }

    private fun toXorChars(s: String) = s.toCharArray().also { cs: CharArray ->
      if (cs.size < 2) {
        // Only strings of one character get this extra XOR.
        cs[0] = (0x35 xor cs[0].code).toChar()
      }
    }

    private fun decodeString(i1: Int, cs: CharArray) = String(cs.also {
      var i = i1
      for (i2 in 0 until it.size) {
        val i3 = (i2) % 7
        it[i2] = ((when (i3) {
          0 -> 0xa
          1 -> 0x4
          2 -> 0x64
          3 -> 0x3
          4 -> 0x2b
          5 -> 0x5f
          else -> 0x35
        } xor i) xor it[i2].code).toChar()
      }
    }).intern()
  }
}
