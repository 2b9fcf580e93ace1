/*
 * Removes an installed product: cleanUp checks that the channel file exists, passes it through
 * backupFile, then either deletes it or runs a platform-specific removal of the install path.
 * backupFile reports a failure on macOS, Linux or Windows while a process uses the install path,
 * and only on Windows renames that path to a timestamped sibling. All message text comes from two
 * string tables that decodeStrings builds once when the companion object loads, so every index
 * used here must exist in its table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W7

/**
 * Splits each blob into length-prefixed segments and unmasks every segment with the blob's key.
 * The first segment length of a blob is given separately, every further one is the char before the segment.
 */
private fun decodeStrings(
  count: Int,
  singleCharMask: Int,
  keyTable: IntArray,
  vararg blobs: Triple<String, Int, Int>,
): Array<String> {
  val result = arrayOfNulls<String>(count)
  var index = 0
  for ((blob, firstLength, key) in blobs) {
    var length = firstLength
    var position = 0
    while (true) {
      val chars = blob.substring(position, position + length).toCharArray()
      // A one-char segment gets an extra XOR with singleCharMask before the shared unmasking
      // below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (j in chars.indices) {
        // The key table repeats every seven chars, so char 9 of a segment is unmasked with key xor
        // keyTable[2].
        chars[j] = (chars[j].code xor (key xor keyTable[j % 7])).toChar()
      }
      result[index++] = String(chars).intern()
      position += length
      if (position >= blob.length) {
        break
      }
      // The char at the current position gives the next segment's length and is then skipped, so a
      // prefix char of code 5 makes the next segment the following five chars.
      length = blob[position].code
      position++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

class Uninstaller(private val settings: ProductDescriptor, private val logger: DownloadTask) {

  companion object {
    /**
     * The count must be at least the total number of segments in both blobs, or the result array
     * overflows during decoding.
     */
    private val strings = decodeStrings(
      22,
      0x6b,
      intArrayOf(47, 94, 23, 109, 78, 127, 107),
      Triple("", 17, 71),
      Triple("", 16, 46),
    )

    private val backupStrings = decodeStrings(
      14,
      0x29,
      intArrayOf(75, 4, 1, 50, 23, 126, 41),
      Triple("", 8, 4),
      Triple("", 78, 44),
    )

    private fun filterNonEmpty(vararg variables: String): List<String> = variables.filter { it.isNotEmpty() }

    /**
     * Returns the path cleanUp should delete: installPath itself, except on Windows without
     * noProcessLock, where the path is renamed first.
     */
    fun backupFile(installPath: String, noProcessLock: Boolean): String {
      if (SystemInfo.OSTYPE.isMac) {
        // Checks the raw, canonical and plain forms of the path, since a process may be listed
        // under any of them; empty forms are dropped.
        val processNames = filterNonEmpty(installPath, File(installPath).canonicalPath, File(installPath).path)

        if (Processes.isAnyProcessListed(processNames)) {
          W7.i.b(backupStrings[7])
          fail(backupStrings[6])
        }
      }

      if (SystemInfo.OSTYPE.isLinux) {
        val processNames = filterNonEmpty(installPath, File(installPath).canonicalPath, File(installPath).absolutePath)

        if (Processes.isAnyProcessOrCmdParamListed(processNames)) {
          W7.i.b(backupStrings[12])
          fail(backupStrings[8])
        }
      }

      if (SystemInfo.OSTYPE.isWindows) {
        val runningProcesses = FileContentUtils.instance.runningProcessPaths

        // This is a substring match, so a running process at any path containing installPath
        // counts.
        if (runningProcesses.any { it.contains(installPath) }) {
          W7.i.b(backupStrings[12])
          fail(backupStrings[13])
        }

        if (noProcessLock) {
          return installPath
        }

        // The epoch-millisecond suffix keeps the backups from repeated runs distinct.
        val backupInstallPath = "${installPath}${backupStrings[0]}${Instant.now().toEpochMilli()}"

        try {
          moveFile(File(installPath), File(backupInstallPath), false)
        } catch (e: Throwable) {
          W7.i.b("${backupStrings[4]}${installPath}${backupStrings[5]}${backupInstallPath}${backupStrings[11]}")
          fail(backupStrings[13])
        }

        return backupInstallPath
      }

      return installPath
    }
  }

  fun cleanUp() {
    logger.updateLabel("${strings[21]}${settings.raw.displayName}");

    val channelFile = settings.toChannelLocation().path
    if (!File(channelFile).exists()) {
      fail("${strings[10]}${settings.raw.name}${strings[16]}")
    }

    val renamedFile = try {
      // isInstalled is passed as noProcessLock, so on Windows an installed product keeps its
      // original path.
      backupFile(channelFile, settings.isInstalled)
    } catch (e: Throwable) {
      fail("${settings.raw.failureMessagePrefix}${e.message}")
    }

    if (!settings.isInstalled) {
      try {
        // If deletion fails, the parent folder is removed only when it is empty; a null listing
        // also falls through to deletion.
        deleteFile(File(renamedFile))
      } catch (e: Throwable) {
        val widget = File(renamedFile).parentFile
        if (widget.list()?.isNotEmpty() == true) {
          return
        }
        deleteFile(widget)
      }
      return
    }

    if (SystemInfo.OSTYPE.isWindows && settings.branch == null) {
      W7.i.d("${strings[6]}${settings.directory}")
    }

    val txtFolder = settings.branch

    // When a branch is set on Windows, that file is run as the removal program, and a failure is
    // only logged.
    if (SystemInfo.OSTYPE.isWindows && txtFolder != null) {
      val c = strings[2]

      try {
        Processes.runWithTimeout(File(txtFolder), emptyList())
      } catch (e: Throwable) {
        W7.i.d(e, "$c${e.message}")
      }

      return
    }

    val split = settings.installPath

    if (SystemInfo.OSTYPE.isMac) {
      try {
        // macOS first runs a program with the path as an argument, and falls back to a shell
        // command built from the path only if that throws.
        Processes.runWithTimeout(File(strings[8]), listOf(strings[14], split))
      } catch (e: Throwable) {
        W7.i.c(e, "${strings[4]}${split}${strings[17]}${e.message}")
        // Quotes or backslashes in the path would break the quoted shell command below
        if (split.contains('\\') || split.contains('\'') || split.contains('"')) {
          W7.i.d("${strings[0]}${split}${strings[15]}")
          return
        }
        val b = "${strings[7]}${split}${""}"
        val command = "${strings[12]}${b}${strings[1]}"

        try {
          Processes.runWithTimeout(File(strings[9]), listOf(strings[13], command))
        } catch (t: Throwable) {
          W7.i.d(t, "${strings[20]}${split}${strings[19]}${t.message}")
        }
      }

      return
    }

    if (SystemInfo.OSTYPE.isLinux) {
      // Linux deletes the install path directly, without running any helper.
      deleteFile(File(split))
      return
    }

    // Only an OS matching none of the checks above reaches this failure.
    fail("${settings.raw.failureMessagePrefix}${strings[18]}")
  }
}
