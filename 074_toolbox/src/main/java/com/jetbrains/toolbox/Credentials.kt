/*
 * Holds six string fields as one SealedMessage variant whose equality and hash cover all six in
 * declaration order. toString interleaves the fields with labels from a 21-slot companion table.
 * The companion init builds that table once by reading two length-prefixed blocks, each with its
 * own key and first piece length.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class Credentials
  (
    private val host: String,
    private val user: String,
    private val secret: String,
    private val token: String,
    private val region: String,
    private val path: String,
  ) : SealedMessage() {

    override fun toString(): String {
      // Reads table entries 0, 12, 15, 17, 19 and 2, so those slots must be filled before any
      // instance is printed.
      return strings24[0] + this.host + strings24[12] + this.user + strings24[15] + this.secret + strings24[17] + this.token + strings24[19] + this.region + strings24[2] + this.path + ""
    }

    override fun hashCode(): Int {
      // Folds the six hashes with a multiplier of 31; changing the field order here changes every
      // hash value.
      var result: Int = this.host?.hashCode() ?: 0
      result = result * 31 + (this.user?.hashCode() ?: 0)
      result = result * 31 + (this.secret?.hashCode() ?: 0)
      result = result * 31 + (this.token?.hashCode() ?: 0)
      result = result * 31 + (this.region?.hashCode() ?: 0)
      return result * 31 + (this.path?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
      if (this !== other) {
        if (other is Credentials) {
          val p: Credentials = other
          if (this.host == p.host && this.user == p.user && this.secret == p.secret && this.token == p.token && this.region == p.region && this.path == p.path) {
            return true
          }
        }
        return false
      }
      return true
    }

    companion object {
      private val strings24: Array<String>

      // Builds the string table from two length-prefixed encoded blocks
      init {
        val arr: Array<String?> = arrayOfNulls<String>(21)
        var i: Int = 0
        var data: String = ""
        var length: Int = data.length
        var n: Char = '\u0013'
        var key: Int = 114
        var second: Boolean = false
        var s: Int = -1
        while (true) {
          s++
          arr[i++] = decode(key, toChars(data.substring(s, s + n.code)))
          s += n.code
          if (s < length) {
            n = data[s]
          } else if (!second) {
            data = ""
            length = data.length
            n = '\n'
            key = 106
            second = true
            s = -1
          } else {
            break
          }
        }
        // The cast to a non-null array holds only if the pieces fill every one of the 21 slots
        // without overrunning them.
        strings24 = arr as Array<String>
      }

      @JvmStatic
      private fun toChars(it: String): CharArray {
        val c: CharArray = it.toCharArray()
        val d: Int = 0x7f
        if (c.size < 2) {
          c[0] = (c[0].code xor d).toChar()
        }
        return c
      }

      @JvmStatic
      private fun decode(n: Int, c: CharArray): String {
        val length: Int = c.size
        var i: Int = 0
        while (length > i) {
          val ch: Char = c[i]
          val n2: Int = when (i % 7) {
            0 -> 43
            1 -> 68
            2 -> 63
            3 -> 51
            4 -> 68
            5 -> 51
            else -> 127
          }
          // Each char is XORed with the key xor a value from a 7-step cycle; for key 114 at i = 0
          // that mask is 114 xor 43 = 89.
          c[i] = (ch.code xor (n xor n2)).toChar()
          i++
        }
        return String(c).intern()
      }

    }
  }
