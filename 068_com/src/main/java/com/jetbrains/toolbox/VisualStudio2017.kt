/*
 * Lists installed Visual Studio instances reported by a native Win32 enumeration, turning each
 * callback's values into a VisualStudio2017Instance. A failure anywhere in enumeration yields an
 * empty list instead of an error. The strings table is filled once at object initialisation by the
 * same length-prefixed chunk scheme, with its own keys and masks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

internal object VisualStudio2017 {
  // String table kept obfuscated; unpacked from length-prefixed chunks on class initialisation.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(6)
    var count = 0
    // Chunks after the first take their length from the char just before them, and count carries
    // across both calls.
    fun unpack(blob: String, firstLength: Int, key: Int) {
      var chunkLength = firstLength
      var index = -1
      while (true) {
        index++
        table[count++] = decodeString(key, prepareChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= blob.length) return
        chunkLength = blob[index].code
      }
    }
    unpack("", 22, 87)
    unpack("", 7, 56)
    table as Array<String>
  }

  fun enumerateInstances(): List<VisualStudio2017Instance> {
    try {
      val instances = mutableListOf<VisualStudio2017Instance>()
      // The callback adds one entry per reported instance. Each value is converted with toString,
      // and only the presentable version is trimmed.
      NativeInteropWin32.enumerateVisualStudio2017PlusInstances { installedVersion, presentableVersion, updateChannel, instanceId ->
        instances.add(VisualStudio2017Instance(installedVersion.toString(), presentableVersion.toString().trim(), updateChannel.toString(),
                                               instanceId.toString()))
      }
      return instances
    }
    catch (e: Throwable) {
      // Any exception or error, including one from the native call, is logged as a warning and
      // turned into an empty list. Instances gathered before the failure are discarded.
      Logger.warn(e, strings[1])
      return emptyList()
    }
  }

  private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-character inputs are first XORed with 1.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 1).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed with key xor a mask that cycles through seven values by position, and the
   * result is interned.
   */
  private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 119
        1 -> 114
        2 -> 90
        3 -> 17
        4 -> 113
        5 -> 81
        else -> 1
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
