/*
 * Shows a progress dialog, then removes an installed item's directory. The directory is first
 * passed to DirectoryMover, which rejects it if in use and, on Windows, moves it when the item is
 * not selected. Selected items are removed by a per-OS route: an alias program on Windows, an
 * external command with a quoted fallback on macOS, or direct deletion on Linux. Unselected items
 * have the directory returned by DirectoryMover deleted instead.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class OldVersionRemover(
  private val context: InstalledItem,
  private val dialogHost: ProgressReporter
) {

  suspend fun deleteOldVersion() {
    val details = context.details
    val productName = details.name
    val productId = details.productCode
    // The dialog text depends on whether the product code matches one fixed entry; each branch
    // formats its first string with the product name.
    val str = if (productId == strings[4]) {
      ConfigValue(
        getI18n().tr(strings[16], productName),
        getI18n().tr(strings[25])
      )
    } else {
      ConfigValue(
        getI18n().tr(strings[7], productName),
        getI18n().tr(strings[17])
      )
    }
    dialogHost.showDialog(str)
    val file = context.channel.installDir
    // A missing install directory is reported before anything is moved or deleted.
    if (!file.exists()) {
      ErrorReporter.throwWithCause(strings[15] + context.details.productCode + strings[8])
    }

    val file2 = try {
      directoryMover.relocateDirectory(file, context.isSelected)
    } catch (exception: Throwable) {
      ErrorReporter.throwWithCause(context.details.displayName + exception.message)
    }

    if (context.isSelected) {
      // Windows without an alias only logs here, then falls through to the non-Linux check below
      // and throws there.
      if (OsType.isWindows && context.alias == null) {
        Logger.c(strings[2] + context.installDir)
      }
      val alias = context.alias
      if (OsType.isWindows && alias != null) {
        val str5: String = strings[0]
        try {
          // Both success and failure return at once, so a Windows item with an alias never reaches
          // the delete steps.
          PermissionManager.executeWithTimeout(File(alias), emptyList())
          return
        } catch (exception2: Throwable) {
          Logger.error(exception2, str5 + exception2.message)
          return
        }
      }
      val path = context.key
      if (OsType.isMac) {
        try {
          PermissionManager.executeWithTimeout(
            File(strings[28]),
            listOf(strings[18], path)
          )
          return
        } catch (exception3: Throwable) {
          Logger.c(exception3, strings[23] + path + strings[29] + exception3.message)
          // Fallback through a second command; paths with backslashes or quotes are not passed on
          if (!path.contains(92.toChar()) && !path.contains('\'') && !path.contains('\"')) {
            // The path is wrapped between fixed strings to build the single argument of the second
            // command.
            val str6: String = strings[26] + path + ""
            val str7 = strings[3] + str6 + strings[5]
            try {
              PermissionManager.executeWithTimeout(
                File(strings[10]),
                listOf(strings[6], str7)
              )
            } catch (exception5: Throwable) {
              Logger.error(
                exception5,
                strings[22] + path + strings[12] + exception5.message
              )
            }
          } else {
            Logger.c(strings[20] + path + strings[9])
          }
        }
      } else {
        if (!OsType.isLinux) {
          ErrorReporter.throwWithCause(context.details.displayName + strings[1])
        }
        // On Linux the file at context.key is deleted, not the install directory.
        FileUtils.deleteFile(File(path))
      }
    } else {
      try {
        // file2 is the moved directory on Windows and the original install directory on other
        // systems.
        FileUtils.deleteFile(file2)
      } catch (exception6: Throwable) {
        val parentFile = file2.parentFile
        // If deleting fails, the parent is deleted when its listing is empty or null, and kept
        // when it still has entries.
        val list = parentFile.list()
        if (list != null) {
          if (list.isEmpty()) {
            FileUtils.deleteFile(parentFile)
          }
          return
        }
        FileUtils.deleteFile(parentFile)
      }
    }
  }

  companion object {
    private val directoryMover = DirectoryMover()
    private val strings = ApplicationStrings.initialize(31)
  }
}
