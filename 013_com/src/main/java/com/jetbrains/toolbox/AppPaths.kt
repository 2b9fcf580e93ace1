/*
 * Resolves the per-OS data, cache, install, log, bin, temp, root, update and lookup directories,
 * choosing each by PlatformChecks flags and building it from entries of a private string table
 * through FileUtils.resolve. The table initializer runs first, and object properties initialize in
 * declaration order, so later paths can build on earlier ones: cacheDir on dataDirPath, logDir on
 * installDirPath, binDir on logDir, updateDir on rootDir. resolveExecutable finds a program by its
 * name, or else along a path environment variable.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ZEe
import com.sun.jna.platform.win32.ZY0
import java.io.File

object AppPaths {
  // Packed string table: each entry is length-prefixed and XOR-encoded, in two parts with different keys.
  private val strings: Array<String> = run {
    // Fixed capacity of 56 entries; an additional entry would throw an index error.
    val table = arrayOfNulls<String>(56)
    var count = 0
    var key = 121
    var packed = ""
    // The first entry's length is preset here; each later entry's length is the character just
    // before it.
    var length = '\n'.code
    var pos = -1
    var secondPart = false
    while (true) {
      // Steps past the length character, or from -1 to 0 at the start of a part.
      pos++
      table[count++] = decode(key, flipSingle(packed.substring(pos, pos + length)))
      pos += length
      if (pos < packed.length) {
        length = packed[pos].code
        continue
      }
      // The first time a part is exhausted, state resets for the second part with its own first
      // length and key; the second time, the loop ends.
      if (secondPart) {
        break
      }
      secondPart = true
      packed = ""
      length = '\u000e'.code
      pos = -1
      key = 109
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  val userHome: File = File(System.getProperty(strings[6]))

  /**
   * Windows and Linux let an environment variable override the home-based fallback; an unsupported
   * OS throws IllegalStateException via error().
   */
  val dataDirPath: String = when {
    PlatformChecks.isWindows -> System.getenv(strings[47]) ?: (userHome.canonicalPath + strings[16])
    PlatformChecks.isMac -> userHome.canonicalPath + strings[20]
    PlatformChecks.isLinux -> System.getenv(strings[23]) ?: (userHome.canonicalPath + strings[13])
    else -> error(strings[54])
  }

  private val cacheDir: File = FileUtils.resolve(FileUtils.resolve(File(dataDirPath), strings[42]), strings[31])

  private val cacheDirPath: String = cacheDir.absolutePath

  /**
   * Branch order matters: the first true platform flag wins.
   */
  val defaultLookupDir: File = when {
    PlatformChecks.isLinux -> FileUtils.resolve(FileUtils.resolve(FileUtils.resolve(userHome, strings[3]), strings[4]), strings[29])
    PlatformChecks.isWindows -> FileUtils.resolve(
      FileUtils.resolve(FileUtils.resolve(FileUtils.resolve(File(dataDirPath), strings[11]), strings[26]), strings[48]),
      strings[45]
    )
    PlatformChecks.isMac -> File(strings[27])
    else -> error(strings[8])
  }

  val installDirPath: String = when {
    // Falls back to the home-based path only when ZY0.Za returns null.
    PlatformChecks.isWindows -> ZY0.Za(ZEe.ZaH) ?: (userHome.canonicalPath + strings[15])
    PlatformChecks.isMac -> userHome.canonicalPath + strings[30]
    PlatformChecks.isLinux -> System.getenv(strings[9]) ?: (userHome.canonicalPath + strings[7])
    else -> error(strings[8])
  }

  val logDir: File = FileUtils.resolve(FileUtils.resolve(File(installDirPath), strings[40]), strings[14])

  val logDirPath: String = logDir.absolutePath

  val binDir: File = when {
    PlatformChecks.isLinux -> File(System.getenv(strings[19]) ?: (userHome.canonicalPath + strings[10]))
    PlatformChecks.isMac -> FileUtils.resolve(FileUtils.resolve(userHome, strings[49]), strings[5])
    // On Windows, binDir is the same directory as logDir.
    PlatformChecks.isWindows -> logDir
    else -> error(strings[8])
  }

  val tempDir: File = when {
    PlatformChecks.isLinux -> File(System.getenv(strings[37]) ?: (strings[41] + System.getProperty(strings[1])))
    PlatformChecks.isMac -> FileUtils.resolve(FileUtils.resolve(userHome, strings[2]), strings[34])
    PlatformChecks.isWindows -> userHome
    else -> error(strings[8])
  }

  val parentDir: File = FileUtils.resolve(userHome, strings[33])

  val rootDir: File = when {
    // Windows uses the launcher's directory, Mac goes two levels above the path in a system
    // property, and any other OS uses a property directly.
    PlatformChecks.isWindows -> PlatformChecks.getLauncherFile().parentFile
    PlatformChecks.isMac -> File(System.getProperty(strings[46])).parentFile.parentFile
    else -> File(System.getProperty(strings[12]))
  }

  val updateDir: File = when {
    PlatformChecks.isMac -> FileUtils.resolve(FileUtils.resolve(FileUtils.resolve(rootDir, strings[52]), strings[25]), strings[36])
    else -> FileUtils.resolve(rootDir, strings[35])
  }

  /**
   * Search paths joined with a fixed name are kept only if they exist; defaultLookupDir is
   * appended last without an existence check.
   */
  val lookupDirs: List<File> = getSearchPaths()
    .map { File(it, strings[43]) }
    .filter { it.exists() } + defaultLookupDir

  val configDir: File = File(System.getProperty(strings[28]))

  /**
   * Returns name itself if it exists, else the first match along the path variable, which must be
   * set; on Windows each extension listed in another variable is appended. With stopEarly, only
   * the first extension of the first path entry is tested. Returns null when nothing matches.
   */
  fun resolveExecutable(name: String): File? {
    val stopEarly = InstalledTool.shortCircuit()
    val asFile = File(name)
    if (asFile.exists()) {
      return asFile
    }

    val systemPath = System.getenv(strings[17])
    for (path in systemPath.split(File.pathSeparator)) {
      var fileInPath = File(path, name)
      // Set only by the stopEarly branch; otherwise the test below rechecks fileInPath, which on
      // Windows is the last extension tried.
      var pathExists: Boolean? = null
      if (PlatformChecks.isWindows) {
        val winExtensions = System.getenv(strings[32])
        for (ext in winExtensions.split(File.pathSeparator)) {
          fileInPath = File(path, name + ext)
          val extExists = fileInPath.exists()
          if (stopEarly) {
            pathExists = extExists
            break
          }
          if (extExists) {
            return fileInPath
          }
        }
      }
      if (pathExists ?: fileInPath.exists()) {
        return fileInPath
      }
      if (stopEarly) {
        break
      }
    }
    return null
  }

  /**
   * An unset or empty variable yields the defaults unchecked; otherwise entries that are empty or
   * lack '/' are dropped, the order is reversed, and missing paths are removed, so "a/x:b/y" with
   * both present gives [b/y, a/x].
   */
  private fun getEnvPaths(variableName: String, vararg defaultPaths: String): List<File> {
    val paths = System.getenv(variableName)
    return if (paths == null || paths.isEmpty()) {
      defaultPaths.map { File(it) }
    } else {
      paths.split(File.pathSeparatorChar)
        .filter { it.isNotEmpty() && it.contains('/') }
        .reversed()
        .map { File(it) }
        .filter { it.exists() }
    }
  }

  fun getSearchPaths(): List<File> =
    getEnvPaths(strings[44], strings[39], strings[0])

  /**
   * Only one-character strings change: their character is XORed with 0x5c.
   */
  private fun flipSingle(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5c).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask cycles with index mod 7; at index 8 the mask is 110, and with key 121 each
      // character is XORed with 121 xor 110 = 23.
      val mask = when (index % 7) {
        0 -> 21
        1 -> 110
        2 -> 74
        3 -> 51
        4 -> 50
        5 -> 37
        else -> 92
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share a single instance.
    return String(chars).intern()
  }
}
