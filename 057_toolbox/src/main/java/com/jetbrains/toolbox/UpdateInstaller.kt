/*
 * Uninstalls a tool described by a feed item. It first shows a message through the progress
 * reporter, then moves the tool's app file into a fresh temporary sibling directory and removes
 * the installation. Items flagged as detected are not moved. They are removed with the Windows
 * uninstaller, a macOS command with a script fallback, or recursive deletion on Linux. Other items
 * only have the moved copy deleted. All message texts and command paths come from a string table
 * that the companion object builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files

import org.tinylog.kotlin.Logger

class UpdateInstaller(private val request: FeedItem, private val notifier: ProgressReporter) {

  /**
   * Shows a notification, moves the tool aside and removes its installation.
   */
  suspend fun execute() {
    val installKey = request.baseItem.key
    val displayName = request.baseItem.displayName

    // The dialog text depends on whether the display name equals one table entry, and both
    // variants include the install key.
    val message = if (displayName == strings[21]) {
      DialogMessage(
        i18n.tr(strings[7], installKey),
        i18n.tr(strings[8]),
      )
    } else {
      DialogMessage(
        i18n.tr(strings[17], installKey),
        i18n.tr(strings[10]),
      )
    }
    notifier.showMessage(message)

    val downloadedAppFile = request.channel.appFile
    // A missing app file is only logged and does not stop the removal.
    if (!downloadedAppFile.exists()) {
      ErrorLogger.log("${strings[26]}${request.baseItem.displayName}${strings[22]}")
    }

    val aside: File = try {
      moveAside(downloadedAppFile, request.isDetectedFlag)
    } catch (e: Throwable) {
      ErrorLogger.log("${request.baseItem.installPath}${e.message}")
    }
    // Detected installations are removed with the platform's own means.
    if (request.isDetectedFlag) {
      // On Windows without an uninstaller path, this only logs and falls through to the
      // install-path handling below.
      if (Settings.isWindows && request.windowsUninstallerFile == null) {
        Logger.c("${strings[16]}${request.appFile}")
      }
      val windowsUninstallerFile = request.windowsUninstallerFile
      if (Settings.isWindows && windowsUninstallerFile != null) {
        val str = strings[24]
        try {
          ProcessRunner.executeWithTimeout(
            File(windowsUninstallerFile),
            emptyList()
          )
        } catch (throwable: Throwable) {
          Logger.error(throwable, "$str${throwable.message}")
        }
        // Once the uninstaller has run or failed, nothing else is tried for this item.
        return
      }
      val installPath = request.installPath
      // The first command runs here, and the script fallback runs only if it throws. Every outcome
      // in this branch returns, so macOS never reaches the Linux check.
      if (Settings.isMac) {
        try {
          ProcessRunner.executeWithTimeout(File(strings[28]), listOf(strings[14], installPath))
          return
        } catch (th: Throwable) {
          Logger.c(th, "${strings[3]}$installPath${strings[15]}${th.message}")
          // The path is embedded into a script below, so paths with quotes or backslashes are skipped.
          if (installPath.run { contains('\\') || contains('\'') || contains('"') }) {
            Logger.c("${strings[27]}$installPath${strings[19]}")
            return
          }
          val script = "${strings[23]}$installPath"
          val args = listOf(strings[30], strings[6] + script + strings[0])
          try {
            ProcessRunner.executeWithTimeout(File(strings[4]), args)
            return
          } catch (th: Throwable) {
            Logger.error(th, "${strings[20]}$installPath${strings[25]}${th.message}")
            return
          }
        }
      }
      // Reached only when no earlier branch returned; platforms other than Linux only log.
      if (Settings.isLinux) {
        FileUtils.deleteRecursively(File(installPath))
      } else {
        ErrorLogger.log("${request.baseItem.installPath}${strings[5]}")
      }
    } else {
      try {
        FileUtils.deleteRecursively(aside)
      } catch (e: Throwable) {
        // Remove the parent directory when it is empty or cannot be listed.
        val parent = aside.parentFile
        // list() gives null when the parent is not a readable directory, and that case is treated
        // as removable; a non-empty parent is kept.
        val children = parent.list()
        if (children != null && children.isEmpty()) {
          FileUtils.deleteRecursively(parent)
        } else if (children == null) {
          FileUtils.deleteRecursively(parent)
        }
      }
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    /**
     * Moves [appFile] into a fresh sibling directory, so that it is no longer found at its old place.
     */
    fun moveAside(appFile: File, isDetected: Boolean): File {
      // Detected items are returned unmoved, so execute removes them from their original location.
      if (isDetected) {
        return appFile
      }
      // The new directory sits under the same parent and keeps the original file name inside it.
      val target = Files.createTempDirectory(appFile.parentFile.toPath(), null).resolve(appFile.name)
      Files.move(appFile.toPath(), target)
      return target.toFile()
    }

    private fun decodeStrings(): Array<String> {
      // Both blobs append to one list, so the second blob's entries continue the index numbering
      // where the first ends.
      val result = ArrayList<String>(31)
      decodeBlob("", '\u001f'.code, 67, result)
      decodeBlob("", '\u0018'.code, 21, result)
      return result.toTypedArray()
    }

    // Each chunk is preceded by a character holding its length; the first length is given.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var chunkLength = firstLength
      // The offset starts at -1 so that the increment at the top of each loop skips the previous
      // length character. For example, with a first length of 31 the first chunk covers 0 to 31,
      // the length is read at 31, and the next chunk starts at 32.
      var offset = -1
      while (true) {
        offset++
        into += xorDecode(key, toChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= blob.length) {
          return
        }
        chunkLength = blob[offset].code
      }
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get an extra XOR with 4 before the position masks are applied.
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 58
          1 -> 70
          2 -> 124
          3 -> 80
          4 -> 127
          5 -> 56
          else -> 4
        }
        // Each character is XORed with the key combined with a mask that cycles every seven
        // positions; position 8 uses mask 70 because 8 % 7 = 1.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
