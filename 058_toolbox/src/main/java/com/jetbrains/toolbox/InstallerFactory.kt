/*
 * Selects the platform-specific installer for the current operating system and runs commands that
 * are found on the path. Its string table is built once, when the object initializes. Each segment
 * is split into length-framed entries, and each entry is unmasked with a per-position xor.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sF

object InstallerFactory {
  // String table decoded once from the obfuscated segments.
  private val strings: Array<String> = ArrayList<String>(5).also {
    decodeSegment("", 7, 17, it)
    decodeSegment("", 10, 35, it)
  }.toTypedArray()

  /**
   * Windows is checked first, then Linux, then Mac, so the first test that matches wins; any other
   * platform throws.
   */
  fun create(args: CommandLineArgs, installer: File): InstallerBase {
    return if (PlatformInfo.isWindows()) {
      UpdateInstaller5(
        args,
        installer
      )
    } else if (PlatformInfo.isLinux()) {
      UpdateInstaller4(
        args,
        installer
      )
    } else if (PlatformInfo.isMac()) {
      ToolboxUpdater(
        args,
        installer
      )
    } else throw IllegalStateException(strings[2])
  }

  /**
   * Returns false without running anything when the command isn't on the path; otherwise runs it
   * from the install parent directory and returns true.
   */
  fun launchProcess(cmd: String, vararg args: String): Boolean {
    val path = AppPaths.findOnPath(cmd)
    if (path != null) {
      ProcessManager.runWithMode(path, sF.j(args), AppPaths.installParentDir)
      return true
    }
    return false
  }

  private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var start = 0
    var length = firstLength
    while (true) {
      out.add(unmask(key, data.substring(start, start + length).toCharArray()))
      start += length
      if (start >= data.length) {
        return
      }
      // Every following entry is prefixed by its length.
      length = data[start].code
      start++
    }
  }

  /**
   * Each char is xored with the key xor a salt picked by index modulo 7, so the mask repeats every
   * seven positions; for example, index 9 uses the same salt as index 2.
   */
  private fun unmask(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x10).toChar()
    }
    for (index in chars.indices) {
      val salt = when (index % 7) {
        0 -> 56
        1 -> 30
        2 -> 75
        3 -> 76
        4 -> 109
        5 -> 46
        else -> 16
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
