/*
 * Returns one of two decoded strings, the second when settings report ARM64 or when on macOS the
 * process runs translated, otherwise the first; the strings are decoded once when the object is
 * first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

object ArchitectureNameProvider : () -> String {
  // The blob holds encrypted chunks; the first chunk has a fixed length, every later one is preceded by its length as a char
  private val strings = run {
    val blob = ""
    val decoded = arrayOfNulls<String>(2)
    var count = 0
    var length = 3
    var index = -1
    while (true) {
      // index starts at -1, so the first chunk starts at 0; for later chunks this step skips the
      // length char just read.
      index++
      decoded[count++] = xorDecode(95, toXorChars(blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) break
      // The char's code itself is the next chunk's length.
      length = blob[index].code
    }
    decoded.requireNoNulls()
  }

  override fun invoke(): String = architectureName()

  fun architectureName(): String {
    // && binds tighter than ||, so the translation check matters only when isArm64 is false.
    return if (Settings.instance.isArm64 || Settings.instance.isMacOs && NativeInteropMacOs.processIsTranslated())
      strings[1]
    else {
      strings[0]
    }
  }

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char chunk gets this extra xor with 65 before xorDecode.
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 65).toChar()
    return chars
  }

  private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every 7 chars; e.g. char 8 has 8 % 7 = 1, so it is xored with 95 xor 105.
      val y = when (i % 7) {
        1 -> 105
        2 -> 61
        3 -> 91
        4 -> 119
        5 -> 122
        0 -> 79
        else -> 65
      }
      chars[i] = (chars[i].toInt() xor (key xor y)).toChar()
    }
    return String(chars).intern()
  }
}
