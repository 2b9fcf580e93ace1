/*
 * Removes or cleans up an item after a download. applyUpdate sends progress texts to the
 * ProgressController, checks that the downloaded payload exists, and resolves its extraction
 * directory through the shared DirectoryGuard. When settings.isInstalling is set, it removes the
 * installed item by platform: a Windows uninstaller, a macOS command with a script fallback, or
 * recursive deletion on Linux. Every literal message, command and argument is read from the table
 * built once by decodeStrings, so the indexes used in applyUpdate depend on that table's order.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class UpdateInstaller(private val settings: AppItem, private val notifier: ProgressController) {
  companion object {
    private val strings: Array<String> = decodeStrings()
    val companion: DirectoryGuard = DirectoryGuard()

    // Rebuilds the string table from two packed segments; each chunk is prefixed by its length.
    private fun decodeStrings(): Array<String> {
      // The table has room for 31 entries, and count fills it across both segments in order.
      val result = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 'B'.code
      var offset = -1
      var key = 45
      var secondPart = false
      // Each pass reads the chunk that starts just after its length character. When the first
      // segment runs out, the loop reloads data, chunk length and key for the second segment. It
      // breaks when that segment ends too.
      while (true) {
        offset++
        val chunk = data.substring(offset, offset + chunkLength)
        result[count++] = decode(key, toChars(chunk))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '\u001f'.code
        offset = -1
        key = 47
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get an extra XOR with 0x3e before decode applies its position
        // masks.
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with position. For example, index 9 gives 9 % 7 = 2, so mask 22, and
        // that character is XORed with key xor 22.
        val mask = when (index % 7) {
          0 -> 64
          1 -> 90
          2 -> 22
          3 -> 114
          4 -> 14
          5 -> 120
          else -> 62
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table entries share one String instance.
      return String(chars).intern()
    }
  }

  suspend fun applyUpdate() {
    val version = settings.item.version
    // The item name decides which pair of progress texts is sent, and both pairs include the
    // version.
    val message = if (settings.item.name == strings[22])
      Message(i18n.tr(strings[20], version), i18n.tr(strings[14]))
    else
      Message(i18n.tr(strings[17], version), i18n.tr(strings[7]))
    notifier.update(message)
    val downloadedPayload = settings.channel.file
    if (!downloadedPayload.exists()) {
      ErrorLog.failWithAll("${strings[11]}${settings.item.name}${strings[4]}")
    }
    // If resolving the directory throws, the error is reported with the item's errorPrefix and the
    // throwable's message.
    val extractionParent = try {
      UpdateInstaller.companion.resolveSafeDirectory(downloadedPayload, settings.isInstalling)
    } catch (t: Throwable) {
      ErrorLog.failWithAll("${settings.item.errorPrefix}${t.message}")
    }
    if (settings.isInstalling) {
      when {
        // This case is only logged; execution continues to the checks below.
        PlatformInfo.isWindowsOs && settings.uninstallerFile == null -> {
          Logger.c("${strings[21]}${settings.file}")
        }
      }
      val uninstaller = settings.uninstallerFile
      when {
        // Once the uninstaller is run, the method returns whether it succeeded or threw, so no
        // other removal path runs.
        PlatformInfo.isWindowsOs && uninstaller != null -> {
          val failurePrefix = strings[28]
          try {
            ProcessRunner.runWithTimeout(File(uninstaller), emptyList())
          } catch (t: Throwable) {
            Logger.error(t, "$failurePrefix${t.message}")
          }
          return
        }
      }
      val installationTarget = settings.installPath
      when {
        // The macOS branch always returns. If the first command throws, a second attempt embeds
        // the target path in a script.
        PlatformInfo.isMacOs -> {
          try {
            ProcessRunner.runWithTimeout(File(strings[18]), listOf(strings[2], installationTarget))
          } catch (t: Throwable) {
            Logger.c(t, "${strings[9]}$installationTarget${strings[15]}${t.message}")
            when {
              // A target containing a backslash or either quote would break the script's quoting,
              // so it is logged and the fallback is skipped.
              installationTarget.contains('\\') || installationTarget.contains('\'') ||
                installationTarget.contains('"') -> {
                Logger.c("${strings[6]}$installationTarget${strings[0]}")
                return
              }
            }
            val quotedTarget = "${strings[24]}$installationTarget${""}"
            val script = "${strings[5]}$quotedTarget${strings[29]}"
            try {
              ProcessRunner.runWithTimeout(File(strings[26]), listOf(strings[13], script))
            } catch (t: Throwable) {
              Logger.error(t, "${strings[19]}$installationTarget${strings[23]}${t.message}")
            }
          }
          return
        }
      }
      when {
        PlatformInfo.isLinuxOs -> {
          FileUtils.deleteRecursively(File(installationTarget))
          return
        }
      }
      // This is reached only when installing on an OS that none of the branches above handled.
      ErrorLog.failWithAll("${settings.item.errorPrefix}${strings[25]}")
    }
    try {
      // If deleting the extraction directory throws, its parent is deleted instead, but only when
      // list() returns null or an empty array.
      FileUtils.deleteRecursively(extractionParent)
    } catch (t: Throwable) {
      val parentDir = extractionParent.parentFile
      when {
        parentDir.list()?.isEmpty() != false -> FileUtils.deleteRecursively(parentDir)
      }
    }
  }
}
