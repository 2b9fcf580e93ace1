/*
 * Picks the ToolboxIntegration subclass that matches the operating system reported by
 * AppEnvironment, and runs executables that AppHolder finds through ScriptRunner. The companion
 * object builds a private string table once, on first use, by splitting packed segments into
 * entries and passing each one through unmask and then decode.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.pQ

class IntegrationFactory private constructor() {

  fun createIntegration(
    commandLine: LaunchArguments,
    logFile: File
  ): ToolboxIntegration {
    // The checks run Windows, then Linux, then Mac, and the first match wins; an environment that
    // reports none of them gets an IllegalStateException.
    return when {
      AppEnvironment.instance.isWindows() -> WindowsIntegration(commandLine, logFile)
      AppEnvironment.instance.isLinux() -> ToolboxUpdateInstaller(
        commandLine,
        logFile
      )
      AppEnvironment.instance.isMac() -> ToolboxInstaller(commandLine, logFile)
      else -> throw IllegalStateException(strings[4])
    }
  }

  fun launchExecutable(executable: String, vararg args: String): Boolean {
    val file = AppHolder.findExecutable(executable)
    file?.let {
      ScriptRunner.instance.executeAs(file, pQ.j(args), AppHolder.getInstallDir())
    }
    // The result only says whether the executable was found; nothing that executeAs does is
    // reflected in it.
    return file != null
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      // each packed segment holds its entries back to back, every entry after the first prefixed by its length
      for ((packed, firstLength, key) in listOf(Triple("", 4, 30), Triple("", 7, 26))) {
        var length = firstLength
        var start = 0
        while (true) {
          // With a first length of 4, the first entry is chars 0 to 3, the char at index 4 gives
          // the next length n, and the next entry spans indices 5 to 5+n.
          decoded[count++] = decode(key, unmask(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each char is XORed with the segment key combined with a mask that repeats every seven
        // positions, so index 7 reuses the mask of index 0.
        val mix = when (i % 7) {
          0 -> 108
          1 -> 38
          2 -> 97
          3 -> 97
          4 -> 91
          5 -> 99
          else -> 60
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
