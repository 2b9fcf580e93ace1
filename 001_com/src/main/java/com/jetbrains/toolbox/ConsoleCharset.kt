/*
 * Picks a charset for console text. On Windows it reads the ANSI code page and returns UTF-8 for
 * 65001. Otherwise it joins decoded prefixes with the code page number and tries each name until
 * Charset.forName accepts one, logging the match. Other systems, or no match, fall back to the JVM
 * default charset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object ConsoleCharset : () -> Charset {
  override fun invoke(): Charset {
    if (Settings.instance.isWindowsOs()) {
      // GetACP is the Win32 call that returns the active ANSI code page.
      val codePage = Win32Nls.INSTANCE.GetACP()
      if (codePage == 65001) return Charsets.UTF_8
      // Array order sets priority, because the first name that resolves is returned.
      val prefixes = run { arrayOf(strings[7], strings[5], strings[1], strings[6], strings[3]) }
      for (prefix in prefixes) {
        try {
          val charset = Charset.forName(prefix + codePage)
          Logger.info("${strings[8]}$charset${strings[4]}$codePage")
          return charset
        } catch (t: Throwable) {
          continue
        }
      }
    }
    return Charset.defaultCharset()
  }

  // Each blob holds encrypted chunks; the first chunk has a fixed length, every later one is preceded by its length as a char
  private val strings = run {
    val decoded = arrayOfNulls<String>(9)
    var count = 0
    // Each blob has its own first length and key, and both fill one array in order, so the first
    // blob's chunks take the low indices.
    for ((blob, firstLength, key) in listOf(Triple("", 7, 72), Triple("", 8, 91))) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        decoded[count++] = xorDecode(key, toXorChars(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) break
        length = blob[index].code
      }
    }
    decoded.requireNoNulls()
  }

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 79).toChar()
    return chars
  }

  private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // e.g. i = 3 gives 48, so with key 72 a char is xored with 72 xor 48 = 120.
      val y = when (i % 7) {
        1 -> 101
        2 -> 114
        3 -> 48
        4 -> 120
        5 -> 113
        0 -> 63
        else -> 79
      }
      chars[i] = (chars[i].toInt() xor (key xor y)).toChar()
    }
    return String(chars).intern()
  }
}
