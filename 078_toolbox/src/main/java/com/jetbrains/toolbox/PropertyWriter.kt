/*
 * Writes two values into a given fR through its a method: first the stored value cast to fN under
 * one table key, then the boolean flag under another. Both values are fixed at construction, so
 * every call writes the same content. The keys come from a three-slot table filled by a single
 * unpack run.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class PropertyWriter(private val value: fR, private val flag: Boolean): (fR) -> Unit {
  override fun invoke(w: fR) {
    this.write(w)
  }
  fun write(w: fR) {
    // The value is held as fR and cast to fN only here, so a mismatch surfaces as a
    // ClassCastException at write time.
    w.a(strings[1], this.value as fN)
    w.a(strings[0], this.flag)
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(3).also {
      // A single run starts at slot 0; write reads only slots 0 and 1.
      unpack("", 21, 21, it, 0)
    } as Array<String>

    // Reads length-prefixed chunks from the packed data and decodes each one into the table.
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[index++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
          return index
        }
        // The char after each chunk gives the next chunk's length.
        length = data[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 110
          1 -> 91
          2 -> 29
          3 -> 81
          4 -> 27
          5 -> 122
          else -> 78
        }
        // Each char is XORed with key xor one of seven constants chosen by i % 7.
        chars[i] = (chars[i].code xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }
}
