/*
 * Wraps a single FeedItem as one SealedMessage variant, with equality and hashing that depend only
 * on that item. Its toString puts an entry from a companion string table in front of the item. The
 * companion init fills that table once by splitting length-prefixed blocks and unmasking each
 * piece through toChars4 and decode4.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlinx.serialization.Serializable

@Serializable
class ContentHolder(private val content: FeedItem) : SealedMessage() {
  override fun toString(): String {
    // Uses table entry 2, so the init loop must have produced at least three entries.
    return strings26[2] + this.content + ""
  }

  override fun hashCode(): Int {
    val r: FeedItem = this.content
    return r.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    // The same reference is equal at once; otherwise only another ContentHolder with an equal
    // content counts.
    if (this !== other) {
      if (other is ContentHolder) {
        val that: ContentHolder = other
        if (this.content == that.content) {
          return true
        }
      }
      return false
    }
    return true
  }

  companion object {
    private val strings26: Array<String>

    // Builds the string table from two length-prefixed encoded blocks
    init {
      val arr: Array<String?> = arrayOfNulls<String>(6)
      var i: Int = 0
      var data: String = ""
      var length: Int = data.length
      var n: Char = '\t'
      var key: Int = 24
      var second: Boolean = false
      var s: Int = -1
      while (true) {
        // The char code of n is the piece length; s then lands on the next length char, which the
        // following s++ skips.
        s++
        arr[i++] = decode4(key, toChars4(data.substring(s, s + n.code)))
        s += n.code
        if (s < length) {
          n = data[s]
        } else if (!second) {
          data = ""
          length = data.length
          n = '\t'
          key = 11
          second = true
          s = -1
        } else {
          break
        }
      }
      strings26 = arr as Array<String>
    }

    @JvmStatic
    private fun toChars4(it: String): CharArray {
      val c: CharArray = it.toCharArray()
      val d: Int = 99
      if (c.size < 2) {
        c[0] = (c[0].code xor d).toChar()
      }
      return c
    }

    @JvmStatic
    private fun decode4(n: Int, c: CharArray): String  {
      val length: Int = c.size
      var i: Int = 0
      while (length > i) {
        val ch: Char = c[i]
        val n2: Int = when (i % 7) {
          0 -> 102
          1 -> 21
          2 -> 4
          3 -> 22
          4 -> 6
          5 -> 92
          else -> 99
        }
        c[i] = (ch.code xor (n xor n2)).toChar()
        i++
      }
      return String(c).intern()
    }

  }
}
