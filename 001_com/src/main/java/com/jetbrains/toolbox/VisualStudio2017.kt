/*
 * Collects Visual Studio 2017-and-later installations through a native Win32 enumeration that
 * receives a callback object wrapping a list. Any Throwable from the native call is logged with a
 * message decoded once when the object initializes, and an empty list is returned instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import java.util.ArrayList
import org.tinylog.kotlin.Logger

object VisualStudio2017 {

  private val errorMessage = decode(105, toChars(""))

  fun enumerateInstances(): List<VisualStudio2017Instance> = try {
    val instances = ArrayList<VisualStudio2017Instance>()
    // The list handed to the callback object is the same one returned, so whatever the callback
    // adds during the native call is the result.
    NativeInteropWin32.enumerateVisualStudio2017PlusInstances(EnumerateInstances(instances))
    instances
  } catch (t: Throwable) {
    Logger.c(t, errorMessage)
    emptyList()
  }

  // Restores the string constants stored in encoded form.
  private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character input is XORed with 0x6e before the positional mask.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6e).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // Each character is XORed with the key combined with a mask that repeats every seven
      // positions.
      val mask = when (i % 7) {
        0 -> 121
        1 -> 54
        2 -> 35
        3 -> 121
        4 -> 87
        5 -> 70
        else -> 110
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
