/*
 * Gives a platform label and a user agent string, both computed once when the object starts, plus
 * a shared started flag. Both values are taken from a string table that two decodeChunks calls
 * fill with different keys, the second call starting where the first stopped.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object SystemInfo {
  // Decoded first, the properties below read from it.
  private val strings:Array<String> = Array(11) { "" }.apply {
    val count = decodeChunks("", 53, 49, this, 0)
    decodeChunks("", 7, 116, this, count)
  }

  @JvmStatic
  val platform:String = when {
    PlatformChecks.isLinux -> strings[3]
    PlatformChecks.isMac -> strings[7]
    PlatformChecks.isWindows -> strings[9]
    else -> strings[4]
  }

  @JvmStatic
  val userAgent:String = if (PlatformChecks.isLinux) {
    // On Linux this is a prefix, the lowercased name (using the default locale) and the version
    // from FileUtils.currentVersion(), with outer whitespace trimmed.
    FileUtils.currentVersion().let { "${strings[2]}${it.name.lowercase(Locale.getDefault())} ${it.version}".trim() }
  } else if (PlatformChecks.isMac || PlatformChecks.isWindows) {
    "${System.getProperty(strings[6])}.${System.getProperty(strings[1])}"
  } else {
    // Other platforms get a fixed entry.
    strings[5]
  }

  /**
   * Starts false and is shared through the object's single instance.
   */
  @JvmStatic
  val started:AtomicBoolean = AtomicBoolean(false)

  // Splits the encoded source into length-prefixed chunks and decodes each into out.
  private fun decodeChunks(source: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = -1
    while (true) {
      index++
      out[count++] = decode(key, prepare(source.substring(index, index + length)))
      index += length
      if (index >= source.length) return count
      // The character after each chunk gives the next chunk's length, and the index increment
      // skips past it.
      length = source[index].code
    }
  }

  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      // Only a chunk of one character gets this extra XOR.
      chars[0] = (chars[0].code xor 0x1b).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (n in chars.indices) {
      val mask = when (n % 7) {
        0 -> 48
        1 -> 54
        2 -> 59
        3 -> 56
        4 -> 126
        5 -> 113
        else -> 27
      }
      // For key 49 at position 0, the character is XORed with 49 xor 48 = 1.
      chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
