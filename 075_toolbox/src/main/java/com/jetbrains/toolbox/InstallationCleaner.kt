/*
 * Removes an installed copy of the product. It reports the target to the logger, fails if the
 * install folder is missing, and asks the shared PathGuard to validate the path; on Windows that
 * check may also move the folder aside and hand back a new path. Standalone installs are then
 * removed in a platform-specific way and the method returns. Other installs are deleted
 * recursively at the resolved path. Every message comes from a table that the companion object
 * builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class InstallationCleaner(private val context: Installation, private val logger: TransferTask) {

  fun run() {
    logger.updateTarget("${messages[1]}${context.source.name}")

    val safePath = context.channelInfo.path

    //Check that folder exists
    val installDir = File(safePath)
    if (!installDir.exists()) fail("${messages[2]}${context.source.path}${messages[19]}")

    // fail never returns, because its result stands in for a String here. Only non-standalone runs
    // use resolvedPath, and on Windows it can differ from safePath because PathGuard moved the
    // folder.
    val resolvedPath = try {
      pathGuard.resolveSafePath(safePath, context.isStandalone)
    } catch (e: Throwable) {
      fail("${context.source.prefix}${e.message}")
    }

    if (context.isStandalone) {
      // This only logs. A Windows install with no version then reaches the else branch below and
      // fails, because it is neither macOS nor Linux.
      if (PlatformInfo.isWindows && context.version == null) {
        W7.i.d("${messages[7]}${context.launchFile}")
      }

      val exeStub = context.version
      if (PlatformInfo.isWindows && exeStub != null) {
        val errorMessage = "${messages[14]}"
        try {
          // Errors from the executable are only logged, so the run still returns normally.
          ProcessManager.executeWithTimeout(File(exeStub), emptyList())
        } catch (e: Throwable) {
          W7.i.d(e, "$errorMessage${e.message}")
        }
      } else {
        val resource = context.installPath
        if (PlatformInfo.isMac) {
          try {
            // On macOS a failed first command gets one retry through a second program, unless the
            // path holds a backslash or a quote.
            ProcessManager.executeWithTimeout(File(messages[16]), listOf(messages[13], resource))
          } catch (e: Throwable) {
            W7.i.c(e, messages[4] + resource + messages[5] + e.message)

            //Paths containing quotes or backslashes are not retried
            if (resource.contains('\\') || resource.contains('\'') || resource.contains('"')) {
              W7.i.d(messages[17] + resource + messages[15])
            } else {
              val resourceEscaped = "${messages[10]}" + resource + "${""}"
              // The path is spliced verbatim into a single argument string. This is the case the
              // character check above filters.
              val processedCommand = "${messages[20]}" + resourceEscaped + "${messages[18]}"
              try {
                ProcessManager.executeWithTimeout(File(messages[3]), listOf(messages[9], processedCommand))
              } catch (ee: Throwable) {
                W7.i.d(ee, messages[6] + resource + messages[0] + ee.message)
              }
            }
          }
        } else if (PlatformInfo.isLinux) {
          resource.let {
            // There is no try here, so a failed Linux delete propagates to the caller.
            FileUtils.deleteRecursively(File(it))
          }
        } else {
          fail("${context.source.prefix}${messages[8]}")
        }
      }
      return
    }

    try {
      FileUtils.deleteRecursively(File(resolvedPath))
    } catch (e: Throwable) {
      //First check if parent folder is empty, otherwise do not do anything
      val parentFolder = File(resolvedPath).parentFile
      // File.list() gives null when the parent is not a readable directory, and that counts as
      // empty. The parent is removed only when it holds no other entries.
      val installations = parentFolder.list()
      if (installations == null || installations.isEmpty()) {
        FileUtils.deleteRecursively(parentFolder)
      }
    }
  }

  companion object {
    private val messages: Array<String> = run {
      // Two encoded blocks fill one 22-slot table. The second starts at the index returned by the
      // first, and the cast assumes that every slot was filled.
      val table = arrayOfNulls<String>(22)
      val count = unpack("", 21, 5, table, 0)
      unpack("", 17, 26, table, count)
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    val pathGuard = PathGuard()

    // Reads length-prefixed entries of one encoded block into the table
    private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) return index
        // After the first entry, each entry's length is stored as the char just before it.
        length = data[offset].toInt()
        offset++
      }
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-char entries get this extra XOR.
        chars[0] = (chars[0].toInt() xor 0x6b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The salt cycles every seven chars. For the first block (key 21), index 0 XORs with 21
        // xor 101 = 112, and index 7 reuses that value.
        val salt = when (index % 7) {
          0 -> 101
          1 -> 11
          2 -> 51
          3 -> 2
          4 -> 2
          5 -> 71
          else -> 107
        }
        chars[index] = (chars[index].toInt() xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

}
