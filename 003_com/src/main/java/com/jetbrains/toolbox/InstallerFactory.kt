/*
 * Picks the package handler that matches the running operating system and runs named executables
 * found by AppDirectories. Its message table is built by initStrings when the object is first
 * used. Each entry comes from fixed-size text chunks that are XOR-decoded with a key that changes
 * between two blocks.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sF

object InstallerFactory {
  private val strings = initStrings()

  /**
   * Windows is tested first, then Linux, then macOS; any other platform throws
   * IllegalStateException with strings[1].
   */
  fun create(args: CommandLineArgs, toInstall: File): AbstractPackageHandler {
    return if (FeatureFlags.PlatformInfo.isWindows()) {
      WindowsInstaller(args, toInstall)
    } else if (FeatureFlags.PlatformInfo.isLinux()) {
      ToolboxInstaller2(args, toInstall)
    } else {
      if (!FeatureFlags.PlatformInfo.isMac()) {
        throw IllegalStateException(strings[1])
      } else {
        UpdateInstaller2(args, toInstall)
      }
    }
  }

  /**
   * Returns true only when the executable is found; it is then run with args passed through sF.j
   * and AppDirectories.parentDir, and otherwise nothing runs and false is returned.
   */
  fun clearFiles(executableName: String, vararg args: String): Boolean {
    val executable = AppDirectories.findExecutable(executableName)
    if (executable != null) {
      ShellExecutor.runWithMode(executable, sF.j(args), AppDirectories.parentDir)
      return true
    }
    return false
  }

  /**
   * A one-character string gets an extra XOR with 32 before decode; longer strings come back
   * unchanged as a char array.
   */
  private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (32 xor cs[0].code).toChar()
    }
    return cs
  }

  /**
   * The value XORed with key cycles by position mod 7, so position 8 uses the same value as
   * position 1.
   */
  private fun decode(key: Int, cs: CharArray): String {
    val length = cs.size
    var pos = 0
    while (pos < length) {
      val c = cs[pos]
      val ki = when (pos % 7) {
        0 -> 83
        1 -> 102
        2 -> 46
        3 -> 29
        4 -> 70
        5 -> 8
        else -> 32
      }
      cs[pos] = (c.code xor (key xor ki)).toChar()
      pos++
    }
    return String(cs).intern()
  }

  // each chunk is preceded by its length; the second block uses its own key
  @Suppress("UNCHECKED_CAST")
  private fun initStrings(): Array<String> {
    val strings = arrayOfNulls<String>(5)
    var stringsCount = 0
    var key = 8
    var data: String = ""
    var chunkSize = 4
    // Starting at -1 lets the pos++ at the top of the loop land the first chunk on index 0.
    var pos = -1
    var lastPart = false
    while (true) {
      pos++
      val subData = data.substring(pos, pos + chunkSize)
      strings[stringsCount++] = decode(key, toXorChars(subData))
      pos += chunkSize
      // With chunkSize 4 the first chunk is chars 0..3, char 4 gives the next length n, and pos++
      // moves past it so the next chunk starts at 5.
      if (pos < data.length) {
        chunkSize = data[pos].code
        continue
      }
      if (lastPart) {
        break
      }
      // After the first block, position, chunk size and key are reset for the second block, and
      // lastPart stops the loop once that block ends.
      data = ""
      chunkSize = 11
      pos = -1
      key = 69
      lastPart = true
    }
    return strings as Array<String>
  }
}
