/*
 * Picks the platform-specific BaseInstaller for the current OS and runs executables that
 * InstallPaths can find. Its message text lives in a string table that the init block fills once,
 * chunk by chunk, through toXorChars and decryptString, before createChannel can read it.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.px

object ChannelFactory2 {
  private val strings: Array<String> = Array(5) { "" }

  // Decodes the encrypted string table from its two blocks.
  init {
    var index = 0
    var block = ""
    var length = block.length
    var chunkLength = 10
    var offset = -1
    var key = 10
    var secondBlock = false
    while (true) {
      offset++
      strings[index++] = decryptString(key, toXorChars(block.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < length) {
        // The char after each chunk holds the next chunk's length as its code, and the next loop
        // pass skips past it.
        chunkLength = block[offset].code
        continue
      }
      if (secondBlock) {
        break
      }
      block = ""
      length = block.length
      chunkLength = 11
      offset = -1
      key = 74
      secondBlock = true
    }
  }

  fun createChannel(commandLine: SettingsReader, logFile: File): BaseInstaller {
    // Windows is checked first, then Linux, then macOS, and any other OS reaches the exception.
    return if (EnvironmentInfo.isWindowsOs) WindowsUpdater(
      commandLine,
      logFile
    ) else if (EnvironmentInfo.isLinuxOs) ToolboxUpdater(
      commandLine,
      logFile
    ) else if (EnvironmentInfo.isMacOs) ShellIntegration(
      commandLine,
      logFile
    ) else {
      throw IllegalStateException(strings[0])
    }
  }

  fun runCommand(executable: String, vararg args: String): Boolean {
    val file = InstallPaths.findExecutable(executable)
    if (file != null) {
      // A true result only means the executable was found, because the process outcome is not
      // checked.
      ProcessRunner.runAs(file, px.j(args), InstallPaths.rootDir)
      return true
    }
    return false
  }

  private fun decryptString(i: Int, cs: CharArray): String {
    val charArray: CharArray = cs
    val length = charArray.size
    var i1 = 0
    val charArray1: CharArray = cs
    while (length > i1) {
      val c = charArray[i1]
      // Each char is XORed in place with the key combined with a mask that repeats every 7
      // positions.
      val i2: Int = i xor when (i1 % 7) {
        0 -> 93
        1 -> 112
        2 -> 84
        3 -> 46
        4 -> 95
        5 -> 79
        else -> 107
      }
      charArray1[i1] = (c.code xor i2).toChar()
      i1++
    }
    return String(charArray).intern()
  }

  private fun toXorChars(s: String): CharArray {
    val cs: CharArray = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 107).toChar()
    }
    return cs
  }
}
