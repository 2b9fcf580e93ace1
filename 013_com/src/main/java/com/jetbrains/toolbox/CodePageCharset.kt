/*
 * Chooses the charset that matches the active Windows code page, or the JVM default on any other
 * system. On Windows, GetACP gives the code page number, and 65001 returns UTF-8 at once. For any
 * other number, five prefixes from the strings table are joined in turn with it and tried through
 * Charset.forName. The first charset that resolves is logged and returned. The table is filled by
 * two chained decodeInto calls, and the second starts at the index the first returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

private object CodePageCharset : () -> Charset {
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(7).also { decodeInto(it, decodeInto(it, 0, "", 5, 87), "", 14, 69) } as Array<String>

  override fun invoke(): Charset {
    // Read once before the loop. In a release build, the first lookup that throws ends the search
    // instead of trying the remaining prefixes.
    val release = isRelease()
    if (OperatingSystem.isWindows()) {
      val i = Win32Nls.INSTANCE.GetACP()
      if (i == 65001u) return Charsets.UTF_8

      // Order matters, because the first prefix that forms a known charset name wins; with code
      // page 1252, each candidate is that prefix followed by 1252.
      for (s in arrayOf(strings[3], strings[2], strings[1], strings[6], strings[0])) {
        try {
          val charset = Charset.forName("$s$i")
          Logger.info("${strings[5]}$charset${strings[4]}$i")
          return charset
        } catch (e: Throwable) {
          if (release) break
        }
      }
    }
    // Reached when the system is not Windows, when every candidate fails, or when a release build
    // stops after the first failure.
    return Charset.defaultCharset()
  }

  // Entries are length-prefixed; the length of the first entry is given by the caller.
  private fun decodeInto(result: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var index = start
    var length = firstLength
    var pos = 0
    while (true) {
      result[index++] = decode(key, data.substring(pos, pos + length))
      pos += length
      if (pos >= data.length) break
      length = data[pos].toInt()
      pos++
    }
    return index
  }

  private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x2f).toChar()
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 10
        1 -> 18
        2 -> 6
        3 -> 122
        4 -> 95
        5 -> 20
        else -> 47
      }
      chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
