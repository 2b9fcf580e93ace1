/*
 * Lists installed Visual Studio 2017-or-later instances by asking the native Win32 interop layer
 * to call back once per instance. Each callback's wide strings are converted into a
 * VisualStudio2017Instance and collected. The property has no cache, so every read repeats the
 * native enumeration. Any failure is logged under a tag decoded once at object initialization, and
 * the read then yields an empty list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString
import org.tinylog.Za.ZVk

object VisualStudio2017 {
  val instances: List<VisualStudio2017Instance>
    get() {
      return try {
        val instances = ArrayList<VisualStudio2017Instance>()
        // Results arrive only through this callback, in whatever order the native side reports
        // them.
        NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object: NativeInteropWin32.VisualStudio2017InstanceCallback {
          override fun invoke(instanceId: WString, displayName: WString, version: WString, installPath: WString) {
            // Only the display name is trimmed. The id, version and path are kept exactly as
            // returned.
            instances += VisualStudio2017Instance(instanceId.toString(), displayName.toString().trim(), version.toString(), installPath.toString())
          }
        })
        return instances
      }
      catch (t: Throwable) {
        // Any Throwable, including a failure to load or call the native library, ends up here.
        ZVk.Zd.Za(t, logTag)
        return emptyList()
      }
    }

  @JvmStatic
  private fun decodeString(k: Int, buffer: CharArray): String {
    val length = buffer!!.size
    var index = 0
    while (true) {
      if (length <= index) {
        return String(buffer).intern()
      }
      val test: Char = buffer[index]
      // The mask is k XOR a value that cycles every 7 positions. For example, k 85 at index 0
      // gives 85 xor 28 = 73.
      buffer[index] = (test.toInt().xor(k xor (when ((index % 7)) {
        0 -> 28
        1 -> 21
        2 -> 35
        3 -> 55
        4 -> 91
        5 -> 120
        else -> 126
      }))).toChar()
      index++
    }
  }

  @JvmStatic
  private fun toXoredChars(input: String): CharArray {
    val buf = input.toCharArray()
    if (buf.size < 2) {
      // Only single-char input gets this extra XOR with 126.
      buf[0] = buf[0].toInt().xor(126).toChar()
    }

    return buf
  }

  private val logTag = decodeString(85, toXoredChars(""))
}
