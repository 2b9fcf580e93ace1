/*
 * Passes two values from a ProductVersion to fR's a method, each paired with a key from a
 * three-entry constant table. The type is converted with toLazyValue before it is passed. The
 * table is decoded once, when the companion object loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SettingsWriter2(val productVersion: ProductVersion) : (fR) -> Unit {

  companion object {
    // Length-prefixed encoded constants
    private val strings: Array<String> = run {
      val constantPool = arrayOfNulls<String>(3)
      var chunkIndex = 0
      val data = ""
      val length = data.length
      var size = 10
      var constantIndex = -1
      while (true) {
        constantIndex++
        val chunk = data.substring(constantIndex, constantIndex + size)
        val string = chunk.toKeyChars().decodeString(0x2a)
        constantPool[chunkIndex++] = string
        constantIndex += size
        if (constantIndex >= length) break
        size = data[constantIndex].code
      }
      @Suppress("UNCHECKED_CAST")
      constantPool as Array<String>
    }

    private fun String.toKeyChars(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a mask that repeats every seven positions.
     */
    private fun CharArray.decodeString(key: Int): String {
      for (i in indices) {
        val mask = when (i % 7) {
          0 -> 61
          1 -> 95
          2 -> 28
          3 -> 84
          4 -> 110
          5 -> 27
          else -> 79
        }
        this[i] = (this[i].code xor (key xor mask)).toChar()
      }
      return String(this).intern()
    }
  }

  override fun invoke(p1 : fR) {
    p1.a(strings[0x02], productVersion.type.toLazyValue())
    p1.a(strings[0x00], productVersion.version)
  }
}
