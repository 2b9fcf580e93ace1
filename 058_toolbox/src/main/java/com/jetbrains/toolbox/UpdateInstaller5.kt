/*
 * Updates the installation in place. The install parent directory is copied beside the target, the
 * target is moved to a backup, the copy is moved into place, and the backup is deleted. Shortcuts,
 * application registration and the run registry entry are managed through platform helpers, with
 * setRunning adding or removing the run entry. Messages and names come from a string table decoded
 * when the class initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU
import org.tinylog.a.W7

class UpdateInstaller5(args: CommandLineArgs, installer: File) : InstallerBase(
  args,
  installer
) {
  /**
   * runInstaller is called whether or not the swap succeeded. Any Throwable from replaceFiles is
   * only logged, which leaves updated false, so fail is then called after runInstaller.
   */
  override fun execute(command: String) {
    var updated = false
    try {
      updated = replaceFiles(getUpdateFile())
    } catch (e: Throwable) {
      W7.d(e, strings[10] + e.message)
    }
    runInstaller(getUpdateFile(), updated)
    if (!updated) {
      fail(strings[9])
    }
  }

  private fun getUpdateFile(): File {
    return resolveFile(AppPaths.configDir, strings[12])
  }

  override fun cleanup() {
    FileContentUtils.deleteDefaultShortcut()
    setRunning(false)
  }

  override fun requestRestart(restart: Boolean) {
    // Returns before touching the shortcut, registration or run entry when the status is disabled.
    if (status.isDisabled()) {
      return
    }
    FileContentUtils.createDefaultShortcut()
    FileContentUtils.registerApplication(strings[39], PlatformInfo.configDir)
    setRunning(restart)
  }

  override fun setRunning(running: Boolean) {
    if (running) {
      FileContentUtils.updateRunRegistryEntry()
    } else {
      FileContentUtils.removeRunRegistryEntry()
    }
  }

  override fun setCurrentPath(args: String) {
    if (AppPaths.findOnPath(strings[34]) == null) {
      W7.c(strings[22])
      return
    }
    FileContentUtils.revealInExplorer(
      File(args).canonicalPath
    )
  }

  override fun verifyExecutable(path: String) {
    // launchProcess returns false only when the command isn't on the path; in that case this logs
    // and falls back to the base class check.
    if (InstallerFactory.launchProcess(strings[11], strings[18], strings[36] + path + '"')) {
      return
    }
    W7.b(strings[8] + path + strings[30])
    super.verifyExecutable(path)
  }

  override fun getInstallPath(): String {
    return strings[25]
  }

  override fun createAction(store: ArtifactStore): FileBackedInstallHandler {
    return CacheCleaner(strings[27], store)
  }

  override fun stop() {
    val path = AppPaths.findOnPath(strings[16])
    if (path == null) {
      W7.c(strings[40])
      return
    }
    ProcessManager.runWithMode(path, sU.a(strings[37]), null, runMode = RunMode.RunAsUser)
  }

  private fun replaceFiles(installer: File): Boolean {
    val installerPath = installer.absolutePath
    W7.b(strings[32] + AppPaths.installParentDir + strings[1] + installerPath)
    // Both working paths are formed by appending table suffixes to the installer's absolute path.
    val incomingInstall = File("$installerPath${strings[31]}")
    val backup = File("$installerPath${strings[2]}")

    if (backup.exists()) {
      W7.b(strings[14] + backup.absolutePath + strings[5])
      try {
        deleteFile(backup)
      } catch (e: Throwable) {
        fail(strings[19] + strings[38] + e.message, e)
      }
    }
    try {
      // Creating and then deleting the backup path before anything moves brings a write failure to
      // light while the installation is still untouched.
      backup.mkdirs()
      deleteFile(backup)
    } catch (e: Throwable) {
      fail(strings[23] + strings[13] + e.message, e)
    }
    if (incomingInstall.exists()) {
      W7.b(strings[17] + incomingInstall.absolutePath + strings[0])
      try {
        deleteFile(incomingInstall)
      } catch (e: Throwable) {
        fail(strings[23] + strings[13] + e.message, e)
      }
    }
    try {
      copyRecursively(AppPaths.installParentDir, incomingInstall)
    } catch (e: Throwable) {
      fail(strings[23] + strings[13] + e.message, e)
    }
    if (installer.exists()) {
      var moved = false
      // Tries the move up to six times, pausing briefly after each failure.
      for (i in 0..5) {
        try {
          moveFile(installer, backup)
          moved = true
          break
        } catch (e: Throwable) {
          Thread.sleep(1)
        }
      }
      // If the installer still can't be moved aside after every attempt, fail is called before the
      // copy is moved in.
      if (!moved) {
        fail(strings[21] + installer.absolutePath + strings[4] + backup.absolutePath + strings[26])
      }
    }
    try {
      moveFile(incomingInstall, installer)
    } catch (e: Throwable) {
      // If the copy can't be put in place, the backup is moved back first, so the installer path
      // gets its old contents again before fail is called.
      moveFile(backup, installer)
      fail(strings[3] + incomingInstall.absolutePath + strings[4] + installer.absolutePath + strings[29])
    }
    // The backup is removed only after the copy occupies the installer path.
    deleteFile(backup)
    W7.b(strings[41] + installer + strings[24])
    return true
  }

  companion object {
    // String table decoded once from the obfuscated segments.
    private val strings: Array<String> = ArrayList<String>(42).also {
      decodeSegment("", 17, 52, it)
      decodeSegment("", 37, 26, it)
    }.toTypedArray()

    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var start = 0
      var length = firstLength
      while (true) {
        out.add(unmask(key, data.substring(start, start + length).toCharArray()))
        start += length
        if (start >= data.length) {
          return
        }
        // Every following entry is prefixed by its length.
        length = data[start].code
        start++
      }
    }

    /**
     * Follows the same scheme as InstallerFactory.unmask, but with its own single-char xor
     * constant and salt table.
     */
    private fun unmask(key: Int, chars: CharArray): String {
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
      }
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 84
          1 -> 28
          2 -> 15
          3 -> 118
          4 -> 102
          5 -> 37
          else -> 102
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
