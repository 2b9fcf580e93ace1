/*
 * Pairs a base local feed item with a list of remote patches to apply to it. downloadSize adds up
 * the patch sizes, and explicit getters expose both properties. The text forms join pieces from a
 * decoded string table, the same way the other install classes do.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemotePatchItem

data class InstallPatchSequence(private val baseItem: LocalFeedItem, private val patches: List<RemotePatchItem>) {
  /**
   * Computed anew on each read; an empty patch list gives 0.
   */
  val downloadSize: Long
    get() {
      var s = ApplicationManagerImpl.loopGuard()
      val iterator = patches.iterator()
      var i = 0L
      while (iterator.hasNext()) {
        val l = i
        val patch = iterator.next()
        // Running total in Long, so large patch sizes add up without Int overflow.
        i = l + patch.size
        // Stops after the current patch when the guard value from ApplicationManagerImpl is
        // non-null.
        if (s != null) break
      }
      return i
    }

  fun getBaseItem(): LocalFeedItem = baseItem

  fun getPatches(): List<RemotePatchItem> = patches

  /**
   * Goes through the getters, while toString reads the fields directly.
   */
  fun toDebugString() = strings[5] + getBaseItem() + strings[1] + getPatches() + strings[3]
  override fun toString() = strings[4] + baseItem + strings[6] + patches + ""

  companion object {

    private val strings = initStrings()

    // Decodes the string table, stored in two encoded parts with different keys
    private fun initStrings(): Array<String> {
      // Nine slots, filled from two parts, keyed 0xf and then 0x31.
      val ss = Array(0x9) { "" }
      var i = 0
      var s = ""
      var length = s.length
      var c = 0x8.toChar()
      var i2 = -1
      var secondPart = false
      while (true) {
        i2++
        ss[i++] = decodeString(if (secondPart) 0x31 else 0xf,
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
        c = 0x7.toChar()
        i2 = -1
      }
      return ss
    }

    private fun toXorChars(s: String) = s.toCharArray().also { cs: CharArray ->
      if (cs.size < 2) {
        // Single-character strings only; longer ones go straight to the cyclic decode.
        cs[0] = (0x33 xor cs[0].code).toChar()
      }
    }

    private fun decodeString(i1: Int, cs: CharArray) = String(cs.also {
      var i = i1
      for (i2 in 0 until it.size) {
        val i3 = (i2) % 7
        it[i2] = ((when (i3) {
          0 -> 0x20
          1 -> 0x5d
          2 -> 0x48
          3 -> 0x6e
          4 -> 0x25
          5 -> 0x69
          else -> 0x33
        } xor i) xor it[i2].code).toChar()
      }
    }).intern()
  }
}
