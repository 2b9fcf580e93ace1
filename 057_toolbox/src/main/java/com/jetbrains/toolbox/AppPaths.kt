/*
 * Resolves a fixed set of per-OS application directories once, when the object is first used, from
 * system properties, environment variables, om.a lookups on Windows and path fragments held in the
 * strings table. The init block reads Settings' OS flags to pick one branch per directory, and
 * unsupported platforms throw through error. Later values build on earlier ones (baseDir,
 * toolboxHome, localBinPath, parentDir), so the assignments must keep their order. findExecutable
 * and findLauncherDirs read environment variables again on each call instead of caching them.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ol
import com.sun.jna.platform.win32.om
import java.io.File

/**
 * This singleton provide easy access to the various application paths.
 */
object AppPaths {
  /**
   * Must stay first: Kotlin runs property initializers and init blocks in textual order, so the
   * init block below needs this table already filled.
   */
  private val strings: Array<String> = decodeStrings()

  val baseDir: File
  private val toolboxHome: String
  private val dataDir: File
  private val dataDirPath: String
  val cacheDir: File
  val localBinPath: String
  private val sharedPath: String
  val configDir: File
  val logDir: File
  val configDirPath: String
  val updateDir: File
  private val tempDir: File
  val toolsDir: File
  val parentDir: File
  val runtimeDir: File
  val existingDirs: List<File>
  val userHomeDir: File
  init {
    baseDir = File(System.getProperty(strings[24]))
    // On Windows and Linux an environment variable overrides the path built from baseDir's
    // canonical path, while macOS always uses the built path.
    toolboxHome = when {
      Settings.isWindows -> System.getenv(strings[23]) ?: "${baseDir.canonicalPath}${strings[12]}"
      Settings.isMac -> "${baseDir.canonicalPath}${strings[46]}"
      Settings.isLinux -> System.getenv(strings[49]) ?: "${baseDir.canonicalPath}${strings[25]}"
      else -> error(strings[26])
    }

    // dataDir lies two segments below toolboxHome.
    dataDir = FileUtils.resolveFile(FileUtils.resolveFile(File(toolboxHome), strings[16]), strings[55])
    dataDirPath = dataDir.absolutePath

    cacheDir = when {
      Settings.isLinux -> FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(baseDir, strings[17]), strings[51]), strings[4])
      Settings.isWindows -> FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(File(toolboxHome), strings[34]), strings[40]), strings[41]), strings[54])
      Settings.isMac -> File(strings[31])
      else -> error(strings[2])
    }

    localBinPath = when {
      // Uses the om.a(ol.F) result, and the baseDir-based path only when that returns null.
      Settings.isWindows -> om.a(ol.F) ?: "${baseDir.canonicalPath}${strings[1]}"
      Settings.isMac -> "${baseDir.canonicalPath}${strings[42]}"
      Settings.isLinux -> System.getenv(strings[11]) ?: "${baseDir.canonicalPath}${strings[6]}"
      else -> error(strings[2])
    }

    // Only Windows gets a shared path; every other OS gets the empty string.
    sharedPath = when {
      Settings.isWindows -> om.a(ol.E) ?: "${baseDir.canonicalPath}${strings[35]}"
      else -> ""
    }

    // configDir and logDir append the same two segments, to localBinPath and sharedPath
    // respectively.
    configDir = FileUtils.resolveFile(FileUtils.resolveFile(File(localBinPath), strings[39]), strings[9])
    logDir = FileUtils.resolveFile(FileUtils.resolveFile(File(sharedPath), strings[39]), strings[9])
    configDirPath = configDir.absolutePath

    updateDir = when {
      Settings.isLinux -> File(System.getenv(strings[36]) ?: "${baseDir.canonicalPath}${strings[32]}")
      Settings.isMac -> FileUtils.resolveFile(FileUtils.resolveFile(baseDir, strings[56]), strings[7])
      // On Windows the update directory is the config directory itself.
      Settings.isWindows -> configDir
      else -> error(strings[2])
    }

    tempDir = when {
      Settings.isLinux -> File(System.getenv(strings[45]) ?: "${strings[14]}${System.getProperty(strings[44])}")
      Settings.isMac -> FileUtils.resolveFile(FileUtils.resolveFile(baseDir, strings[8]), strings[48])
      Settings.isWindows -> baseDir
      else -> error(strings[2])
    }
    toolsDir = FileUtils.resolveFile(baseDir, strings[18])

    parentDir = when {
      // This reads Settings.dataDir, not this object's dataDir; macOS instead climbs two levels
      // above a system-property path.
      Settings.isWindows ->   Settings.dataDir.parentFile
      Settings.isMac ->   File(System.getProperty(strings[53])).parentFile.parentFile
      else -> File(System.getProperty(strings[43]))
    }

    runtimeDir = when {
      Settings.isMac -> FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(parentDir, strings[21]), strings[3]), strings[30])
      else -> FileUtils.resolveFile(parentDir, strings[19])
    }

    // Launcher directories are kept only if their fixed subdirectory exists, but cacheDir is
    // always appended last without an existence check.
    existingDirs = findLauncherDirs().map { File(it, strings[15]) }.filter { it.exists() } + cacheDir
    userHomeDir = File(System.getProperty(strings[50]))
  }

  /**
   * Finds an executable file, similar to `which` command in UNIX-like systems.
   * If the given path exists, the file is returned.
   * Otherwise every directory of the search path is tried; on Windows each executable extension is tried as well.
   */
  fun findExecutable(executable: String): File? {
    val file = File(executable)
    // A relative name is resolved by File against the working directory.
    if (file.exists()) return file

    val paths = System.getenv(strings[38])
    // Entries are split on File.pathSeparator, which is ';' on Windows and ':' elsewhere.
    for (path in paths.split(File.pathSeparator)) {
      var pathFile = File(path, executable)
      // On Windows each extension is tried in order: for "git" with extensions ".exe" and ".bat",
      // git.exe is checked, then git.bat.
      if (Settings.isWindows) {
        val exts = System.getenv(strings[29]).split(File.pathSeparator)
        for (ext in exts) {
          pathFile = File(path, executable + ext)
          if (pathFile.exists()) return pathFile
        }
      }
      // After the extension loop pathFile is the last extension's candidate, so on Windows this
      // repeats that check, and elsewhere it checks the bare name.
      if (pathFile.exists()) return pathFile
    }

    return null
  }

  /**
   * Returns the existing directories listed in the given environment variable.
   * Returns the default directories if the variable is not set or empty.
   */
  private fun resolvePathDirs(env: String, vararg defaults: String): List<File> {
    val envPath = System.getenv(env)
    // Defaults are returned without checking that they exist.
    if (envPath == null || envPath.isEmpty()) return defaults.map(::File)
    val paths = envPath.split(File.pathSeparatorChar)
    // Entries must be non-empty and contain '/'. With ':' as the separator, "a:/opt/x::/opt/x"
    // yields /opt/x once, and only if it exists.
    return paths.filter { it.isNotEmpty() && it.contains('/') }.distinct().map(::File).filter { it.exists() }
  }

  fun findLauncherDirs() = resolvePathDirs(strings[28], strings[47], strings[10])

  /**
   * Decodes the strings used by this object from two encoded blocks of length-prefixed chunks.
   */
  private fun decodeStrings(): Array<String> {
    // 57 slots cover the highest index used, 56.
    val decoded = arrayOfNulls<String>(57)
    var count = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = 24
    var pos = -1
    var key = 104
    var secondBlock = false
    while (true) {
      // The first pass moves pos from -1 to 0; later passes step over the length character that
      // precedes each chunk.
      pos++
      decoded[count++] = decodeString(key, stringToChars(encoded.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos < length) {
        // Each later chunk's length is the code of the character just before it.
        chunkLength = encoded[pos].toInt()
        continue
      }
      // A second block is read with chunk length 7 and key 18, and decoding then stops.
      if (secondBlock) break
      encoded = ""
      length = encoded.length
      chunkLength = 7
      pos = -1
      key = 18
      secondBlock = true
    }
    // The cast holds only if every one of the 57 slots was filled.
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private fun stringToChars(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-character chunk is XORed with 34 once more before decodeString.
    if (chars.size < 2) {
      chars[0] = (chars[0].toInt() xor 34).toChar()
    }
    return chars
  }

  private fun decodeString(i: Int, chars: CharArray): String {
    for (pos in chars.indices) {
      // The mask cycles through seven constants. With key 104 at position 8, 8 % 7 = 1, so the
      // mask is 104 xor 100 = 12.
      val magic = i xor when (pos % 7) {
        0 -> 124
        1 -> 100
        2 -> 107
        3 -> 23
        4 -> 77
        5 -> 72
        else -> 34
      }
      chars[pos] = (chars[pos].toInt() xor magic).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
  }
}
