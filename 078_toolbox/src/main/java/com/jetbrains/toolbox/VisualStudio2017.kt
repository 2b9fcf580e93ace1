/*
 * Collects Visual Studio 2017-or-later instances through NativeInteropWin32, which calls back once
 * per instance. Each callback adds a VisualStudio2017Instance to a local list, and that list is
 * returned. Any Throwable is passed with errorMessage to W7.i.c, and an empty list is returned
 * instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W7

object VisualStudio2017 {
  /**
   * This is computed once, when the object is initialized, from a single unmask pass with seed 90.
   */
  private val errorMessage = unmask(90, toMaskedChars(""))

  fun enumerateInstances(): List<VisualStudio2017Instance> {
    return try {
      val instances: MutableList<VisualStudio2017Instance> = mutableListOf()
      NativeInteropWin32.enumerateVisualStudio2017PlusInstances(
        NativeInteropWin32.VisualStudio2017InstanceCallback { instanceId, displayName, version, installPath ->
          instances.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
        })
      // The list is returned only after the native call comes back. If that call throws partway
      // through, instances already added are dropped.
      instances
    } catch (e: Throwable) {
      W7.i.c(e, errorMessage)
      emptyList()
    }
  }
}

private fun toMaskedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only a one-character input is xored with 0xc.
    chars[0] = (chars[0].code xor 0xc).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 118
      1 -> 15
      2 -> 74
      3 -> 111
      4 -> 53
      5 -> 25
      else -> 12
    }
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
