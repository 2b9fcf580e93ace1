/*
 * Picks the charset for console text. On Windows it reads the ANSI code page and tries charset
 * names made of table prefixes plus that number. Otherwise, or when no name is accepted, it uses
 * the JVM default charset. The string table is built once, when the object initializes, through
 * mask and decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

/**
 * Provides the [Charset] matching the Windows ANSI code page, falling back to the default charset.
 */
object ConsoleCharsetProvider : () -> Charset {
  // Decoded string table: two segments of length-prefixed records, the first record's length given separately.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(9).also { table ->
    var index = 0
    // The first record's length comes from the triple. After each record, one char's code gives
    // the next record's length. The loop ends once pos reaches the segment's end.
    for ((data, firstLength, seed) in listOf(Triple("", 10, 72), Triple("", 3, 100))) {
      var pos = 0
      var length = firstLength
      while (true) {
        table[index++] = decode(seed, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
        pos++
      }
    }
  } as Array<String>

  override fun invoke(): Charset {
    val exception = ConfigReader.descriptors
    if (OperatingSystem.isWindowsOs) {
      val channel = Win32Nls.INSTANCE.GetACP()
      if (channel == 65001) return Charsets.UTF_8
      // The prefixes are tried in this fixed order, and the first name Charset.forName accepts
      // wins. For example, code page 1252 gives each prefix followed by "1252".
      for (charsetPrefix in arrayOf(strings[1], strings[0], strings[5], strings[7], strings[2])) {
        val charsetName = charsetPrefix + channel
        try {
          val charset = Charset.forName(charsetName)
          Logger.info(strings[3] + charset + strings[6] + channel)
          return charset
        } catch (e: Throwable) {
          // When descriptors is non-null, the first rejected name ends the search and the default
          // charset is used.
          if (exception != null) break
        }
      }
    }
    val charset2 = Charset.defaultCharset()
    return charset2
  }

  private fun mask(part: String): CharArray {
    val chars = part.toCharArray()
    // Only single-char records get the extra 0x1e flip on their char.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x1e).toChar()
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    val keys = intArrayOf(9, 30, 52, 71, 96, 28, 30)
    for (j in chars.indices) {
      chars[j] = (chars[j].code xor (seed xor keys[j % 7])).toChar()
    }
    return String(chars).intern()
  }
}
