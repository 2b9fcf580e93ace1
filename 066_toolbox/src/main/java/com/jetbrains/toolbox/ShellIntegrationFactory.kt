/*
 * Chooses the installer implementation for the running operating system and launches external
 * executables by name. The string constants used here are read from a table that the object fills
 * once at initialisation through unpackStrings, unpack and decode.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.px

object ShellIntegrationFactory {
  // String constants are kept encoded and unpacked once when the class loads
  private val strings: Array<String> = unpackStrings()

  /**
   * OS flags are tested in the order Windows, Linux, Mac, and the first true one wins. If none is
   * set, error() throws an IllegalStateException.
   */
  fun create(executor: CommandLine, logDirectory: File): com.jetbrains.toolbox.ToolboxInstaller {
    return when {
      OsType.IS_WINDOWS -> WindowsShellIntegration(executor, logDirectory)
      OsType.IS_LINUX -> LinuxToolboxInstaller(executor, logDirectory)
      OsType.IS_MAC -> ShellIntegration(executor, logDirectory)
      else -> error(strings[3])
    }
  }

  /**
   * Returns false without running anything when AppContext.findExecutable gives null. Otherwise it
   * runs the file through PermissionManager.executeAs with the px.j-combined args and
   * AppContext.parentDir, and returns true.
   */
  fun runExecutable(executableFile: String, vararg args: String): Boolean {
    val f = AppContext.findExecutable(executableFile)

    if (f != null) {
      PermissionManager.executeAs(f, px.j(args), AppContext.parentDir)
      return true
    }

    return false
  }

  /**
   * The second unpack starts at the index returned by the first, so both blobs fill one five-slot
   * table back to back.
   */
  private fun unpackStrings(): Array<String> {
    val table = arrayOfNulls<String>(5)
    val count = unpack("", 10, 91, table, 0)
    unpack("", 10, 67, table, count)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  // Each chunk is preceded by a char holding its length, except the first one
  private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    // Returns the next free table index. Example: with firstLength 10, chars 0..9 form the first
    // chunk, the code of char 10 gives the next length n, and chars 11..10+n follow.
    var index = start
    var length = firstLength
    var pos = 0
    while (true) {
      table[index++] = decode(key, blob.substring(pos, pos + length))
      pos += length
      if (pos >= blob.length) return index
      length = blob[pos].code
      pos++
    }
  }

  /**
   * Each char is XORed with key XOR a mask picked by index mod 7. A one-char chunk gets an extra
   * 0x7c XOR first, and results are interned.
   */
  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x7c).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 74
        1 -> 70
        2 -> 43
        3 -> 7
        4 -> 27
        5 -> 33
        else -> 124
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
