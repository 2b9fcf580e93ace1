/*
 * Wraps one LabeledFlag payload as a SealedMessage variant, comparing and hashing by that payload
 * alone. Its toString text starts with entry 4 of a six-slot companion table. The companion init
 * decodes that table once from two length-prefixed blocks via toChars3 and decode3.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class DataHolder(private val payload: LabeledFlag) : SealedMessage() {
  override fun toString(): String {
    return strings25[4] + this.payload + ""
  }

  override fun hashCode(): Int {
    val c: LabeledFlag = this.payload
    return c.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    // Reference identity short-circuits to true; an object that is not a DataHolder, or one with a
    // different payload, gives false.
    if (this !== other) {
      if (other is DataHolder) {
        val q: DataHolder = other
        if (this.payload == q.payload) {
          return true
        }
      }
      return false
    }
    return true
  }

  companion object {
    private val strings25: Array<String>

    // Builds the string table from two length-prefixed encoded blocks
    init {
      val arr: Array<String?> = arrayOfNulls<String>(6)
      var i: Int = 0
      var data: String = ""
      var length: Int = data.length
      var n: Char = '\n'
      var key: Int = 26
      var second: Boolean = false
      var s: Int = -1
      while (true) {
        s++
        arr[i++] = decode3(key, toChars3(data.substring(s, s + n.code)))
        s += n.code
        if (s < length) {
          n = data[s]
        } else if (!second) {
          data = ""
          length = data.length
          // The second block begins with a piece of length 33, the code of '!', and is unmasked
          // with key 73.
          n = '!'
          key = 73
          second = true
          s = -1
        } else {
          break
        }
      }
      strings25 = arr as Array<String>
    }

    @JvmStatic
    private fun toChars3(it: String): CharArray {
      val c: CharArray = it.toCharArray()
      val d: Int = 19
      // Single-char pieces get an extra XOR with 19 on top of the per-position mask applied in
      // decode3.
      if (c.size < 2) {
        c[0] = (c[0].code xor d).toChar()
      }
      return c
    }

    @JvmStatic
    private fun decode3(n: Int, c: CharArray): String  {
      val length: Int = c.size
      var i: Int = 0
      while (length > i) {
        val ch: Char = c[i]
        val n2: Int = when (i % 7) {
          0 -> 90
          1 -> 55
          2 -> 102
          3 -> 63
          4 -> 3
          5 -> 78
          else -> 19
        }
        // At i = 0 with key 26 the mask is 26 xor 90 = 64.
        c[i] = (ch.code xor (n xor n2)).toChar()
        i++
      }
      return String(c).intern()
    }

  }
}
