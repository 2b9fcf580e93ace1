/*
 * Replaces an installation by copying the tree at targetPath to a temporary path beside the
 * target, deleting the old target, renaming the copy into place and marking it executable. Each
 * step runs only if the previous ones succeeded; wasOk records the outcome, doMinorInstallSteps
 * receives it, and a failure ends in throwWrapped. Every message, path name and command comes from
 * the string table built once in the companion object. applyNow is the entry point for unmanaged
 * installs: it either runs installFromFile and throws, or runs prepare and the superclass flow.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

/**
 * Installs new versions of Toolbox itself.
 */
class SelfUpdater(updateInfo: UpdateSettings,
                  file: File,
                  private val targetPath: String = System.getenv(strings[5]) ?: AppPaths.installDir.absolutePath) :
  AbstractPackageInstaller(updateInfo, file) {

    /**
     * The table is built once, when the companion is initialized, and all instances share it.
     */
    companion object : DesktopIntegration() {

      private val strings: Array<String> = decodeStrings()

      // Unpacks the string table: each entry is prefixed by its length, the first part uses key 22, the second key 91
      private fun decodeStrings(): Array<String> {
        // The highest index the class reads is 57, so the table holds 58 entries.
        val table = arrayOfNulls<String>(58)
        var index = 0
        var data = ""
        var length = data.length
        var chunk = 9
        var pos = -1
        var key = 22
        var secondPart = false
        while (true) {
          // pos first steps over the previous length character. With chunk 9 and pos -1,
          // characters 0..8 are read, pos becomes 9, and the code of character 9 gives the next
          // chunk length.
          pos++
          table[index++] = decode(key, scramble(data.substring(pos, pos + chunk)))
          pos += chunk
          if (pos < length) {
            chunk = data[pos].code
            continue
          }
          // When the first part runs out, the state is reset for the second part. When the second
          // part runs out, the loop ends.
          if (secondPart) break
          secondPart = true
          data = ""
          length = data.length
          chunk = 10
          pos = -1
          key = 91
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
      }

      private fun scramble(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character entry gets the extra XOR with 0x7f. Longer entries pass through
        // unchanged.
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          // The mask repeats every 7 positions and is XORed with the key, so the same position and
          // key always give the same mask.
          val mask = when (i % 7) {
            0 -> 125
            1 -> 111
            2 -> 83
            3 -> 84
            4 -> 98
            5 -> 95
            else -> 127
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }

  override fun resolveDestination(l: PackageInstallInfo): PackageInstallHandler {
    return PackageInstallHandler(AppPaths.cacheDir.path, l)
  }

  override fun installFromFile(f: String) {
    val resolvedPackageFile = packageDirectory()
    resolvedPackageFile.mkdir()

    val targetFileToInstallTo: String
    if (f.isNotEmpty()) {
      // wait a while for processes still using the file
      var restorePause = 3000
      while (restorePause > 0 && ProcessLauncher.scanDirectoriesFor(listOf(f))) {
        Thread.sleep(1_000)
        restorePause -= 500
      }
      targetFileToInstallTo = f
    }
    else {
      // With no path given, the target is a child of the package directory that takes the install
      // directory's name.
      targetFileToInstallTo = resolvedPackageFile.resolveChild(AppPaths.installDir.name).absolutePath
    }

    W7.i.b(strings[7] + targetFileToInstallTo)
    // The temporary copy sits next to the target, so the later renameTo stays in the same
    // directory.
    val tmpFilePath = targetFileToInstallTo + strings[4]

    var wasOk = true

    val installedFile = targetPath
    try {
      // The second argument is true, so files left at the temporary path from an earlier run are
      // overwritten.
      File(installedFile).copyRecursively(
        File(tmpFilePath),
        true)
    }
    catch (e: Throwable) {
      W7.i.d(strings[19] + installedFile + strings[20] + tmpFilePath)
      wasOk = false
    }

    val targetFile = File(targetFileToInstallTo)
    if (wasOk && targetFile.exists()) {
      // File.delete removes only files or empty directories, so a populated target directory
      // leaves wasOk false.
      wasOk = targetFile.delete()
      if (!wasOk) {
        W7.i.d(strings[37] + targetFileToInstallTo)
      }
    }

    if (wasOk) {
      val sourceFile = File(tmpFilePath)
      wasOk = sourceFile.renameTo(targetFile)
      if (!wasOk) {
        W7.i.d(strings[24] + tmpFilePath + strings[11] + targetFileToInstallTo)
      }
    }

    // This runs whether or not the install succeeded, and the outcome is reported only afterwards.
    targetFile.setExecutable(true)
    doMinorInstallSteps(packageDirectory(), wasOk)
    if (!wasOk) throwWrapped(strings[51])
  }

  override fun cleanupIfRequired() {
    val tmpFile = AppPaths.cacheDir.resolveChild(strings[42])
    performFinalInstallStep(false)
    tmpFile.delete()
  }

  override fun applyNow(backupOldVersion: Boolean) {
    // Managed installs skip updating entirely.
    if (!settings.isManaged) {
      // If targetPath is outside the package directory, the installer runs and the method always
      // throws, so prepare is never reached.
      if (!targetPath.startsWith(packageDirectory().absolutePath)) {
        W7.i.b(strings[54])
        installFromFile(settings.installerPath)
        throw ToolboxError(strings[23])
      }
      prepare()
      super.applyNow(backupOldVersion)
    }
  }

  // resolves the package directory, following symbolic links where possible
  private fun packageDirectory(): File {
    val packageDir = AppPaths.dataDir.resolveChild(strings[13])
    return try {
      // toRealPath needs the path to exist. If it fails, the unresolved path is used.
      val realDir = packageDir.toPath().toRealPath().toFile()
      W7.i.b(strings[36] + realDir)
      realDir
    }
    catch (e: Throwable) {
      W7.i.b(strings[55] + e.message)
      packageDir
    }
  }

  override fun performFinalInstallStep(backupOldVersion: Boolean) {
    if (backupOldVersion) {
      val tmpFile = AppPaths.binDir.resolveChild(strings[0])
      if (!tmpFile.exists()) tmpFile.mkdir()
      writeConfig(tmpFile, true)
    }
    else {
      AppPaths.binDir.resolveChild(strings[41]).resolveChild(strings[1]).delete()
    }
  }

  override fun revealFile(s: String) {
    // The first tool opens the file itself. Only if it is missing is the parent directory opened
    // with the second tool.
    val opener = AppPaths.findOnPath(strings[28])
    if (opener != null) {
      ProcessLauncher.executeAsUser(opener, listOf(s), null, mode = RunMode.RunAsUser)
      return
    }
    // otherwise open the containing directory
    val fileManager = AppPaths.findOnPath(strings[34])
    if (fileManager != null) {
      ProcessLauncher.executeAsUser(fileManager, listOf(File(s).parent), null, mode = RunMode.RunAsUser)
    }
  }

  override fun passesPathValidation(s: String) {
    // The second pattern is checked only when the OS name matches. If neither pattern matches, the
    // superclass decides.
    if (AbstractPackageInstaller.matchesPath(strings[30], s)) return
    if (SystemInfo.osName.contains(strings[52], ignoreCase = true) && AbstractPackageInstaller.matchesPath(
        strings[17], s)) return
    W7.i.b(strings[16] + s + strings[49])
    super.passesPathValidation(s)
  }

  override fun detectInstallKind(): String {
    val marker = AppPaths.findOnPath(strings[3])
    return if (marker != null && marker.isFile && marker.exists()) strings[32] else strings[6]
  }

  override fun clearRestoreState() {
    // An unset variable is treated as an empty value. The prefix, substring and exact-match checks
    // run in order, and the first match wins.
    val configHome: String = System.getenv(strings[18]) ?: ""

    if (configHome.startsWith(strings[57])) {
      runFirstAvailable(listOf(strings[9]), listOf(strings[26]))
      return
    }
    if (configHome.contains(strings[47], ignoreCase = true)) {
      runFirstAvailable(listOf(strings[38], strings[21]), listOf(strings[53]))
      return
    }
    when (configHome) {
      strings[10] -> runFirstAvailable(listOf(strings[31]), listOf(strings[53]))
      strings[46] -> runFirstAvailable(listOf(strings[45], strings[27]), listOf(strings[22]))
      strings[15] -> runFirstAvailable(listOf(strings[43]))
      else -> W7.i.c(strings[12] + configHome)
    }
  }

}
