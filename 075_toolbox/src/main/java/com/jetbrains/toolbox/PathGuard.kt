/*
 * Checks that an install folder is not in use before removal, on macOS, Linux and Windows, logging
 * and failing when it is. On Windows, for non-standalone installs, it also moves the folder to a
 * timestamped name and returns that name, which InstallationCleaner then deletes. In every other
 * case the input path comes back unchanged. Messages come from a table built in the companion the
 * same way as in InstallationCleaner, with its own key and salts.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W7

class PathGuard {

  private fun filterNonEmpty(vararg paths: String): List<String> {
    // Blank path forms are dropped, so ("a", "", "b") yields ["a", "b"].
    return paths.mapNotNull { if (it.isNotEmpty()) it else null }
  }

  fun resolveSafePath(path: String, isStandalone: Boolean): String {
    if (PlatformInfo.isMac) {

      //Verify that folder is not being used
      if (ProcessManager.containsBlockedProcess(filterNonEmpty(path, File(path).canonicalPath, File(path).path))) {
        W7.i.b(messages[2])
        fail(messages[0])
      }
    }

    if (PlatformInfo.isLinux) {

      //Verify that folder is not being used
      if (ProcessManager.containsListedEntry(filterNonEmpty(path, File(path).canonicalPath, File(path).absolutePath))) {
        W7.i.b(messages[6])
        fail(messages[11])
      }
    }

    if (PlatformInfo.isWindows) {

      //Verify that folder is not being used
      if (WindowsShell.runningProcessPaths.any { it.contains(path) }) {
        W7.i.b(messages[6])
        fail(messages[3])
      }

      //Move the folder aside under a timestamped name
      if (!isStandalone) {
        // For example, path /x at epoch millis 1000 becomes "/x" + messages[8] + "1000".
        val newPath = path + messages[8] + Instant.now().toEpochMilli()
        try {
          FileUtils.moveFile(File(path), File(newPath), false)
        } catch (e: Throwable) {
          W7.i.b("${messages[9]}$path${messages[1]}$newPath${messages[10]}")
          fail(messages[3])
        }
        return newPath
      }

    }

    // Reached on macOS and Linux, and for standalone Windows installs.
    return path
  }

  companion object {
    private val messages: Array<String> = run {
      // Two blocks fill 14 slots, and the second starts where the first ended.
      val table = arrayOfNulls<String>(14)
      val count = unpack("", 39, 56, table, 0)
      unpack("", 22, 45, table, count)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    // Reads length-prefixed entries of one encoded block into the table
    private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) return index
        // Each later entry's length is the char that precedes it.
        length = data[offset].toInt()
        offset++
      }
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-char entries get this extra XOR with 0x47.
        chars[0] = (chars[0].toInt() xor 0x47).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The salt repeats every seven chars. With key 56, index 0 XORs with 56 xor 33 = 25.
        val salt = when (index % 7) {
          0 -> 33
          1 -> 16
          2 -> 80
          3 -> 97
          4 -> 74
          5 -> 106
          else -> 71
        }
        chars[index] = (chars[index].toInt() xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

}
