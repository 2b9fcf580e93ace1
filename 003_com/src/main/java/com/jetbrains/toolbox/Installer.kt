/*
 * Installs or copies a product from an installer file into a cache directory, choosing the
 * procedure from the mode string in settings.credentials. dispatch checks that both paths exist
 * and then routes to a mode handler. Each handler builds argument lists from the string table and
 * passes them to runProcess, which delegates to ProcessUtils.runWithTimeout. Several handlers
 * branch on the PlatformInfo flags, and some finish with flattenCacheDir. Temporary directories
 * are removed in finally blocks, and every text constant comes from STRINGS, decoded once in the
 * companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class Installer(private val settings: ProductInfo2, private val installerFile: File, private val cacheDir: File) {
  /**
   * Both paths are made canonical once, at construction, so the logs and process arguments use the
   * same form in every call.
   */
  private val cacheDirPath = cacheDir.canonicalPath

  private val installerPath = installerFile.canonicalPath

  fun dispatch() {
    W7.i.a(STRINGS[17] + installerPath + STRINGS[29] + cacheDirPath)
    // installFailed must return Nothing, because locateInstaller ends with it while declaring a
    // File result, so the mode handlers run only after both checks pass.
    if (!cacheDir.exists()) {
      installFailed(STRINGS[22] + cacheDirPath + STRINGS[64])
    }

    if (!installerFile.exists()) {
      installFailed(STRINGS[34] + installerFile.name + STRINGS[43])
    }

    when (val mode = settings.credentials.mode) {
      STRINGS[20] -> installOrUpdate()
      STRINGS[4] -> installAndClean()
      // Two mode strings share one handler; any string not listed reaches the else branch, which
      // reports the mode value.
      STRINGS[32], STRINGS[19] -> removeOldInstaller()
      STRINGS[15] -> runFromTempDirectory()
      STRINGS[50] -> {
        val cachedInstaller = copyToCache()
        val executableInstaller = File(cachedInstaller)
        // setExecutable(true, true) grants execute permission to the owner only. If that step or
        // the rename to credentials.targetName in the same directory fails, the install ends.
        if (!executableInstaller.setExecutable(true, true)) {
          installFailed(STRINGS[76] + executableInstaller.name)
        }
        val newName = File(executableInstaller.parent, settings.credentials.targetName)
        if (!executableInstaller.renameTo(newName)) {
          installFailed(STRINGS[68] + executableInstaller.name + STRINGS[26] + newName)
        }
      }
      STRINGS[38], STRINGS[55] -> copyToCache()
      else -> installFailed(STRINGS[5] + mode)
    }
  }

  fun runProcess(executable: File, args: List<String>) {
    ProcessUtils.runWithTimeout(executable, args)
  }

  // Moves the contents of nested directories up into the cache directory
  fun flattenCacheDir() {
    // The one-level move is repeated settings.size times, so a size of 2 lifts files that sit two
    // directories deep. A size of zero or less does nothing.
    for (i in 0 until settings.size) {
      cacheDir.listFiles()?.forEach {
        if (it.isDirectory) {
          (it.listFiles() ?: return).forEach { file ->
            FileUtils.moveFile(file, FileUtils.resolve(cacheDir, file.name))
          }
          // A subdirectory that cannot be deleted is only logged, and the pass continues.
          if (!it.deleteRecursively()) {
            W7.i.d(STRINGS[67] + it)
          }
        }
        else {
          FileUtils.moveFile(it, FileUtils.resolve(cacheDir, it.name))
        }
      } ?: return
    }
  }

  fun runFromTempDirectory() {
    // This mode runs only on macOS; on other platforms it ends in installFailed.
    if (!PlatformInfo.isMac) {
      installFailed(STRINGS[30])
    }

    val tool = AppDirectories.findExecutable(STRINGS[39]) ?: File(STRINGS[41])
    val tempDir = Files.createTempDirectory(STRINGS[61]).toFile()
    try {
      W7.i.b(STRINGS[52] + tempDir.canonicalPath)
      // Errors from this first runWithPaths call are discarded, so the main command still runs.
      // The finally block repeats the same call.
      try {
        runWithPaths(tool, tempDir)
      }
      catch (ignored: Throwable) {
      }

      val failureMessage = STRINGS[47]
      try {
        runProcess(tool, listOf(STRINGS[56],
                                STRINGS[59],
                                STRINGS[62],
                                STRINGS[10],
                                STRINGS[48],
                                STRINGS[44],
                                tempDir.canonicalPath,
                                installerPath))
      }
      catch (e: Throwable) {
        installFailed(failureMessage + STRINGS[36] + e.message, e)
      }

      runOnFile(tempDir)
    }
    finally {
      runWithPaths(tool, tempDir)
      // File.delete removes the directory only if it is empty, so anything left inside stays.
      tempDir.delete()
    }
  }

  fun runOnFile(dir: File) {
    // The copy tool receives the single entry of dir and cacheDirPath. Any throwable becomes an
    // install failure that carries its message.
    val app = FileUtils.findOnlyChild(dir)
    val copyTool = AppDirectories.findExecutable(STRINGS[45]) ?: File(STRINGS[37])
    val failureMessage = STRINGS[0]
    try {
      runProcess(copyTool, listOf(STRINGS[72], app.absolutePath, cacheDirPath))
    }
    catch (e: Throwable) {
      installFailed(failureMessage + STRINGS[75] + e.message, e)
    }
  }

  fun runWithPaths(tool: File, dir: File) {
    runProcess(tool, listOf(STRINGS[7], STRINGS[28], dir.canonicalPath))
  }

  fun locateInstaller(): File {
    // The directory holding the application is searched before the directory named by the system
    // property. If neither contains the file, the install ends.
    val local = File(AppDirectories.parentDir, STRINGS[53])
    if (local.exists()) {
      return local
    }
    val homeInstaller = File(System.getProperty(STRINGS[14]), STRINGS[33])
    if (homeInstaller.exists()) {
      return homeInstaller
    }
    installFailed(STRINGS[77])
  }

  fun installOrUpdate() {
    if (PlatformInfo.isWindows) {
      extractAndInstall()
    }
    else {
      launchFallback()
    }
  }

  fun extractAndInstall() {
    val toolbox = locateInstaller()
    val unpackDir = Files.createTempDirectory(STRINGS[27]).toFile()
    try {
      // The installer first unpacks into a temporary directory, which must hold exactly one entry.
      // A second run then installs that entry into the cache. For example, two unpacked entries
      // produce a failure that lists both names.
      runProcess(toolbox, listOf("",
                                 STRINGS[6],
                                 STRINGS[21] + unpackDir.canonicalPath,
                                 installerPath))
      val content = unpackDir.list()
      if (content.size != 1) {
        installFailed(STRINGS[46] + unpackDir.list()?.joinToString(STRINGS[40]))
      }
      val app = FileUtils.resolve(unpackDir, content.single()).absolutePath
      runProcess(toolbox, listOf("",
                                 STRINGS[31],
                                 STRINGS[18] + cacheDirPath,
                                 app))
    }
    finally {
      // The unpack directory is removed even when a step fails.
      unpackDir.deleteRecursively()
    }
  }

  fun launchFallback() {
    var args = listOf(STRINGS[73], installerPath, STRINGS[25], cacheDirPath)
    val count = settings.size
    // The count argument is added only when it is positive; a size of 3 appends STRINGS[49] + "3".
    if (count > 0) {
      args = args + (STRINGS[49] + count)
    }
    val process = AppDirectories.findExecutable(STRINGS[51])!!
    runProcess(process, args)
  }

  fun installAndClean() {
    if (PlatformInfo.isWindows) {
      runInstaller()
    }
    else {
      launchStandalone()
    }

    // Flattening runs after either platform branch.
    flattenCacheDir()
  }

  fun runInstaller() {
    val process = locateInstaller()
    val args = listOf("", STRINGS[31], STRINGS[18] + cacheDirPath, installerPath)
    runProcess(process, args)
  }

  fun launchStandalone() {
    val arguments = listOf(installerPath, STRINGS[69], cacheDirPath)
    if (PlatformInfo.isLinux) {
      // On Linux, a wrapper beside the application is preferred when it exists; otherwise the
      // located executable is used.
      val wrapper = File(AppDirectories.parentDir, STRINGS[71])
      if (wrapper.exists()) {
        runProcess(wrapper, arguments)
        return
      }
    }

    val process = AppDirectories.findExecutable(STRINGS[54])!!
    runProcess(process, arguments)
  }

  fun removeOldInstaller() {
    if (!PlatformInfo.isWindows) {
      installFailed(STRINGS[63])
    }

    runInstaller()

    // After the installer runs, an older entry in the cache is deleted and the cache is then
    // flattened.
    val oldExe = FileUtils.resolve(cacheDir, STRINGS[1])

    if (oldExe.exists()) {
      FileUtils.deleteRecursively(oldExe)
    }

    flattenCacheDir()
  }

  fun copyToCache(): String {
    val destination = FileUtils.resolve(cacheDir, settings.name + "" + settings.displayName + if (PlatformInfo.isWindows) STRINGS[70] else "")
    W7.i.a(STRINGS[12] + destination)
    try {
      // copyTo does not overwrite by default, so an existing destination throws and ends the
      // install.
      installerFile.copyTo(destination)
      return destination.absolutePath
    }
    catch (e: Throwable) {
      installFailed(STRINGS[9] + destination)
    }
  }

  companion object {
    // Encoded string table: each blob is a run of chunks, every chunk after the first preceded by its length
    private val STRINGS: Array<String> = decodeTable()

    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      // The two decodeBlob calls fill the 78 slots in order, and the final cast expects every slot
      // to be filled.
      val table = arrayOfNulls<String>(78)
      var index = 0

      // Only the first chunk length is passed in; after each chunk, one character's code gives the
      // next chunk's length. With firstLength 3 and a length character of code 2, the chunks are
      // at offsets 0–2 and 4–5.
      fun decodeBlob(blob: String, firstLength: Int, key: Int) {
        var chunkLength = firstLength
        var offset = 0
        while (true) {
          table[index++] = decode(key, maskShort(blob.substring(offset, offset + chunkLength)))
          offset += chunkLength
          if (offset >= blob.length) {
            break
          }
          chunkLength = blob[offset].code
          offset++
        }
      }

      decodeBlob("", 21, 109)
      decodeBlob("", 33, 12)
      return table as Array<String>
    }

    private fun maskShort(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk gets an extra XOR with 0x3e before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (pos in chars.indices) {
        // The salt cycles with position modulo 7, and positions 4 and 6 share 62. With key 12 at
        // position 0, the mask is 12 xor 44 = 32, so code 0x41 becomes 0x61.
        val salt = when (pos % 7) {
          0 -> 44
          1 -> 65
          2 -> 18
          3 -> 59
          4 -> 62
          5 -> 127
          else -> 62
        }
        chars[pos] = (chars[pos].code xor (key xor salt)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
