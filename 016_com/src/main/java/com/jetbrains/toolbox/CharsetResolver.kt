/*
 * Picks a charset for the process. On Windows it reads the ANSI code page from Win32Nls and
 * returns UTF-8 for code page 65001. For any other code page it tries each prefix from the names
 * table, joined with sb.b of the code page, in a fixed order. It passes the first charset that
 * Charset.forName accepts to W8.i.b and returns it. On other platforms, or when no prefix gives a
 * charset, it returns the JVM default charset.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.sb
import org.tinylog.a.W8

private object CharsetResolver : () -> Charset {
  override operator fun invoke(): Charset {
    val strings = EnvUtils.strings
    if (PlatformInfo.isWindows()) {
      val input = Win32Nls.INSTANCE.GetACP()
      if (input == 65001) {
        return Charsets.UTF_8
      }
      else {
        // Prefixes are tried in the order 3, 0, 4, 2, 1; entries 5 and 6 only form the message
        // text.
        for (name in arrayOf<String>(names[3], names[0], names[4], names[2], names[1])) {
          try {
            val charset = Charset.forName("$name${sb.b(input)}")
            W8.i.b(names[6] + charset + names[5] + sb.b(input))
            return charset
          }
          catch (throwable: Throwable) {
            // A failed lookup moves on to the next prefix unless EnvUtils.strings is non-null,
            // which ends the search and falls through to the default.
            if (strings != null) break
          }
        }
      }
    }
    return Charset.defaultCharset()
  }

  /**
   * Both sections fill one seven-slot table, and the second starts at the index the first returns.
   */
  private val names = Array(7) { "" }.also { table ->
    val next = decodeSection(table, 0, "", 10, 64)
    decodeSection(table, next, "", 9, 113)
  }

  // Reads the length-prefixed parts of source into table from start and returns the next free index.
  private fun decodeSection(table: Array<String>, start: Int, source: String, firstLength: Int, seed: Int): Int {
    var index = start
    var partLength = firstLength
    var offset = -1
    while (true) {
      offset++
      table[index++] = decode(seed, toMaskedChars(source.substring(offset, offset + partLength)))
      offset += partLength
      if (offset >= source.length) {
        return index
      }
      // The character that follows each part gives, by its code, the length of the next part.
      partLength = source[offset].code
    }
  }

  private fun toMaskedChars(text: String): CharArray {
    val chars = text.toCharArray()
    // A one-character part gets an extra xor with 0x5a before decode runs.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5a).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The key repeats every seven characters, and each key is xored with the seed before it is
      // applied.
      val key = when (index % 7) {
        0 -> 50
        1 -> 20
        2 -> 35
        3 -> 9
        4 -> 24
        5 -> 52
        else -> 90
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
