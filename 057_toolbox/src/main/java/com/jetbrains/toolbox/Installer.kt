/*
 * Installs a package archive into an existing target directory, choosing the steps from the
 * package type in the item's package info. Most paths run an external tool through execute, which
 * passes to CommandRunner.runCommand; on Windows that tool is the helper located by findHelper.
 * Other paths copy the archive file directly. Zip and NSIS installs then call flattenDirectories,
 * which removes wrapCount levels of enclosing directories. DMG installs work through a temporary
 * mount directory that the finally block always processes and deletes. All messages and arguments
 * come from the strings table, which the companion's init fills once when the class is
 * initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Class that handles the installation process
 */
class Installer(private val settings: ToolboxItem, private val archive: File, private val targetDir: File) {
  /**
   * Both paths are resolved once, at construction, and reused in every log line and command
   * argument.
   */
  private val targetPath = targetDir.canonicalPath
  private val archivePath = archive.canonicalPath

  fun install() {
    Logger.a(strings[61] + archivePath + strings[5] + targetPath)

    // Both checks run before any type-specific work; abort never returns normally, which
    // copyAppImage relies on to compile.
    if (!targetDir.exists()) abort(strings[56] + targetPath + strings[42])
    if (!archive.exists()) abort(strings[52] + archive.name + strings[34])

    // Types not named in a branch reach the else branch and abort.
    when (val type = settings.packageInfo().type()) {
      PackageType.TarGz -> installTarGz()

      PackageType.Zip -> installZip()

      PackageType.Nsis -> installNsis()

      PackageType.Dmg -> installDmg()

      PackageType.AppImage -> {
        // The archive is copied under a versioned name, made executable for the owner only, then
        // renamed to the executable name in the same directory.
        val launcherFile = File(copyAppImage())
        if (!launcherFile.setExecutable(true, true))
          abort(strings[66] + launcherFile.name)

        val executableName = settings.packageInfo().executableName()
        val restoredFile = File(launcherFile.parent, executableName)
        val newFile = launcherFile.renameTo(restoredFile)
        if (!newFile)
          abort(strings[29] + launcherFile.name + strings[60] + restoredFile)
      }

      // The returned path is discarded, and no executable bit is set here.
      PackageType.Run, PackageType.Copy -> copyAppImage()

      else -> abort(strings[65] + type)
    }
  }

  fun execute(path: File, arguments: List<String>) {
    CommandRunner.runCommand(path, arguments)
  }

  /**
   * Moves the contents of top level directories up into the target directory, once per wrapping level.
   */
  fun flattenDirectories() {
    // Each pass moves the children of every top-level directory up into targetDir and deletes the
    // emptied directory. With wrapCount 2, target/a/b/f becomes target/b/f, then target/f. Because
    // repeat and forEach are inline, a null listing returns from the whole method.
    val wrapCount = settings.packageInfo().wrapCount()

    repeat(wrapCount) {
      (targetDir.listFiles() ?: return).forEach {
        if (it.isDirectory) {
          (it.listFiles() ?: return).forEach {
            it.moveFile(targetDir.child(it.name))
          }

          // A failed delete is only logged, so the install continues.
          if (!it.deleteRecursively())
            Logger.c(strings[8] + it)
        } else {
          it.moveFile(targetDir.child(it.name))
        }
      }
    }
  }

  fun installDmg() {
    if (!Settings.instance.isMac()) abort(strings[46])

    // A fixed fallback path is used when the tool is not found by search.
    val hdiutil = SystemUtil.instance.findExecutable(strings[62]) ?: File(strings[53])
    val mountPoint = Files.createTempDirectory(strings[0]).toFile()

    try {
      Logger.info(strings[67] + mountPoint.canonicalPath)
      // This runs the same command as the finally block. Any Throwable is swallowed so it cannot
      // stop the install.
      try { runToolWithDir(hdiutil, mountPoint) } catch (ignored: Throwable) { }
      try {
        execute(hdiutil, listOf(strings[55],
          strings[39], strings[57],
          strings[27], strings[58],
          strings[43], strings[14],
          mountPoint.canonicalPath, archivePath))
      } catch (e: Throwable) { abort(strings[10] + strings[30] + e.message, e) }

      detachVolume(mountPoint)
    } finally {
      // The finally block runs after success or abort and is unguarded, so a failure here replaces
      // any exception thrown in the try block.
      runToolWithDir(hdiutil, mountPoint)
      mountPoint.delete()

    }
  }

  fun detachVolume(mountedDir: File) {
    val mountedDirectory = mountedDir.getOnlyFile()
    // The entry from the mounted directory is the source and targetPath is the destination; any
    // failure aborts with the cause attached.
    val diskutil = SystemUtil.instance.findExecutable(strings[3]) ?: File(strings[28])

    try {
      execute(diskutil, listOf(strings[36], mountedDirectory.absolutePath, targetPath))
    } catch (e: Throwable) {
      abort(strings[45] + strings[41] + e.message, e)
    }
  }

  fun runToolWithDir(hdiUtil: File, dir: File) {
    execute(hdiUtil, listOf(strings[15], strings[31], dir.canonicalPath))
  }

  fun findHelper(): File {
    // The shared helper is preferred, then the legacy one under a system-property directory; if
    // neither exists, the method aborts.
    val sharedHelper = File(SystemUtil.instance.getParentDir(), strings[68])
    if (sharedHelper.exists()) return sharedHelper

    val legacyHelper = File(System.getProperty(strings[6]), strings[26])
    if (legacyHelper.exists()) return legacyHelper

    abort(strings[23])
  }

  fun installTarGz() {
    if (Settings.instance.isWindows()) extractTarGzAsRoot() else runInstallScript()
  }

  fun extractTarGzAsRoot() {
    val helper = findHelper()
    val tempDir = Files.createTempDirectory(strings[11]).toFile()
    try {
      // The first run extracts into a fresh temp directory. Exactly one top-level entry must
      // result, and the second run installs that entry into targetPath. The temp directory is
      // removed even on abort.
      execute(helper, listOf("", strings[22], strings[9] + tempDir.canonicalPath, archivePath))
      val contents = tempDir.list()
      if (contents.size != 1) abort(strings[2] + tempDir.list()?.joinToString(strings[35]))
      execute(helper, listOf("", strings[22], strings[9] + targetPath, tempDir.child(contents.single()).absolutePath))
    } finally {
      tempDir.deleteRecursively()
    }
  }

  fun runInstallScript() {
    val installCommand = listOf(strings[1], archivePath, strings[32], targetPath)
    val wrapCount = settings.packageInfo().wrapCount()
    // The count is appended only when positive; wrapCount 2 adds strings[25]+"2". The script is
    // handed the count, and this path never calls flattenDirectories.
    val args = if (wrapCount > 0) installCommand + (strings[25] + wrapCount) else installCommand
    // The !! throws if the runner is not found.
    val runner = SystemUtil.instance.findExecutable(strings[12])!!
    execute(runner, args)
  }

  fun installZip() {
    if (Settings.instance.isWindows()) {
      runInstallerAsRoot()
    } else {
      runInstaller()
    }

    flattenDirectories()
  }

  fun runInstallerAsRoot() {
    val helper = findHelper()
    execute(helper, listOf("", strings[16], strings[40] + targetPath, archivePath))
  }

  fun runInstaller() {
    val args = listOf(archivePath, strings[48], targetPath)

    // On Linux a tool next to the parent directory wins; otherwise the searched one is used, and
    // !! throws if it is missing.
    if (Settings.instance.isLinux()) {
      val tooLli = File(SystemUtil.instance.getParentDir(), strings[50])
      if (tooLli.exists()) {
        execute(tooLli, args)
        return
      }
    }

    val globalTooLli = SystemUtil.instance.findExecutable(strings[18])!!
    execute(globalTooLli, args)
  }

  fun installNsis() {
    if (!Settings.instance.isWindows()) {
      abort(strings[4])
    }

    runInstallerAsRoot()

    // The uninstaller is removed only from the top level, before flattening.
    val uninstallerFile = targetDir.child(strings[44])
    if (uninstallerFile.exists()) {
      uninstallerFile.removeFile()
    }

    flattenDirectories()
  }

  fun copyAppImage(): String {
    // The name is baseName plus version, with a suffix only on Windows. copyTo does not overwrite,
    // so an existing file throws and leads to abort.
    val targetLauncher = targetDir.child(settings.baseName().toString() + "" + settings.version() + if (Settings.instance.isWindows()) strings[24] else "")
    Logger.a(strings[21] + targetLauncher)
    try {
      archive.copyTo(targetLauncher)
      return targetLauncher.absolutePath
    } catch (e: Throwable) { abort(strings[63] + targetLauncher) }
  }

  companion object {
    private val strings: Array<String>

    init {
      // Decoded chunks fill the 71 slots in order. Each chunk's successor length is the char code
      // right after it. The second block restarts with its own key and length, and the final cast
      // assumes every slot was filled.
      val table = arrayOfNulls<String>(71)
      var count = 0
      var packed = ""
      var packedLength = "".length
      var chunkLength = 16
      var index = -1
      var key = 66
      var secondPart = false
      while (true) {
        index++
        val chunk = packed.substring(index, index + chunkLength)
        table[count++] = decode(key, toChars(chunk))
        index += chunkLength
        if (index < packedLength) {
          chunkLength = packed[index].code
          continue
        }
        if (secondPart) break
        // switch to the second packed block
        packed = ""
        packedLength = "".length
        chunkLength = 7
        index = -1
        key = 89
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-char chunk gets an extra xor before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x34).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each char is xored with key xor mask; with key
        // 66 at position 0 that is 66 xor 17 = 83.
        val mask = when (i % 7) {
          0 -> 17
          1 -> 61
          2 -> 82
          3 -> 91
          4 -> 100
          5 -> 66
          else -> 52
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
