/*
 * Works out the per-platform file locations the app uses, such as its data, cache, binary, state
 * and root directories, and finds executables on the search path. It decodes its string table
 * first, and every path property is built from those strings plus environment variables and system
 * properties. Most platform-specific properties cover Windows, macOS and Linux, and fail with
 * error() on any other platform. Properties are computed once when the object is first used. The
 * exceptions are searchDirs, which re-reads the environment on each access, and findExecutable,
 * which searches on each call.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import kotlin.b.sU

object AppPaths {
  /**
   * Declared first because every later initializer indexes this array, and object properties are
   * initialized in declaration order.
   */
  private val strings: Array<String> = decodeStrings()

  val homeDir = File(System.getProperty(strings[51]))

  /**
   * Windows and Linux prefer an environment variable and fall back to a fixed suffix on the
   * canonical home path. macOS always uses the suffix.
   */
  private val dataPath: String = when {
    PlatformInfo.isWindows ->
      System.getenv(strings[55]) ?: "${homeDir.canonicalPath}${strings[45]}"
    PlatformInfo.isMac ->
      "${homeDir.canonicalPath}${strings[35]}"
    PlatformInfo.isLinux ->
      System.getenv(strings[53]) ?: "${homeDir.canonicalPath}${strings[19]}"
    else -> error(strings[38])
  }

  private val configDir: File =
    FileUtils.resolveChild(FileUtils.resolveChild(File(dataPath), strings[32]),
                           strings[17])

  private val configDirPath: String = configDir.absolutePath

  val binDir: File = when {
    PlatformInfo.isLinux -> FileUtils.resolveChild(
      FileUtils.resolveChild(
        FileUtils.resolveChild(homeDir, strings[33]),
        strings[50]),
      strings[9])
    PlatformInfo.isWindows -> FileUtils.resolveChild(
      FileUtils.resolveChild(
        FileUtils.resolveChild(
          FileUtils.resolveChild(File(dataPath), strings[1]), strings[3]),
        strings[8]),
      strings[39])
    PlatformInfo.isMac -> File(strings[7])
    else -> error(strings[14])
  }

  /**
   * Same pattern as dataPath, except that the Windows value comes from rA.a before the home-path
   * fallback.
   */
  val cachePath: String = when {
    PlatformInfo.isWindows ->
      rA.a(rz.F) ?: "${homeDir.canonicalPath}${strings[18]}"
    PlatformInfo.isMac ->
      "${homeDir.canonicalPath}${strings[27]}"
    PlatformInfo.isLinux ->
      System.getenv(strings[47]) ?: "${homeDir.canonicalPath}${strings[11]}"
    else -> error(strings[14])
  }

  private val runtimePath: String = when {
    PlatformInfo.isWindows ->
      rA.a(rz.E) ?: "${homeDir.canonicalPath}${strings[12]}"
    else -> ""
  }

  /**
   * Built from the same two child names as localDataDir, but under the cache base instead of the
   * runtime base.
   */
  val appDataDir: File = run {
    val cacheDir = FileUtils.resolveChild(File(cachePath), strings[54])
    FileUtils.resolveChild(cacheDir, strings[48])
  }

  val localDataDir: File = run {
    val localCacheDir = FileUtils.resolveChild(File(runtimePath), strings[54])
    FileUtils.resolveChild(localCacheDir, strings[48])
  }

  val appDataDirPath: String = appDataDir.absolutePath

  val toolboxDir: File = when {
    PlatformInfo.isLinux -> File(System.getenv(strings[43])
                                 ?: "${homeDir.canonicalPath}${strings[5]}")
    PlatformInfo.isMac -> FileUtils.resolveChild(FileUtils.resolveChild(homeDir, strings[10]),
                                                 strings[52])
    // Reuses appDataDir, so that property must stay declared above this one.
    PlatformInfo.isWindows -> appDataDir
    else -> error(strings[14])
  }

  private val updatesDir: File = when {
    PlatformInfo.isLinux -> File(System.getenv(strings[56])
                                 ?: "${strings[49]}${System.getProperty(
                                   strings[37])}")
    PlatformInfo.isMac -> FileUtils.resolveChild(
      FileUtils.resolveChild(homeDir, strings[28]), strings[13])
    PlatformInfo.isWindows -> homeDir
    else -> error(strings[14])
  }

  val stateDir: File = FileUtils.resolveChild(homeDir, strings[2])

  val rootDir: File = when {
    PlatformInfo.isWindows -> PlatformInfo.baseDirectory.parentFile
    // Takes the grandparent of the directory named by the system property.
    PlatformInfo.isMac -> File(
      System.getProperty(strings[34])).getParentFile().getParentFile()
    else -> File(System.getProperty(strings[29]))
  }

  val dataDir = when {
    PlatformInfo.isMac -> FileUtils.resolveChild(
      FileUtils.resolveChild(FileUtils.resolveChild(rootDir, strings[4]),
                             strings[31]),
      strings[24])
    else -> FileUtils.resolveChild(rootDir, strings[16])
  }

  /**
   * Evaluated once at initialization. binDir is always appended last, whether or not it exists.
   */
  val existingDirs: List<File> =
    (searchDirs.map { File(it, strings[6]) }.filter { it.exists() } + binDir)

  val tmpDir = File(System.getProperty(strings[46]))

  /**
   * A getter, so the environment variable is read again on every access.
   */
  val searchDirs: List<File>
    get() = getEnvFiles(strings[22], strings[30], strings[15])

  /**
   * An unset or empty variable returns the defaults unchecked. Otherwise entries are split on the
   * path separator and kept only if non-empty, containing '/', and existing. For example, on Unix
   * "a/b:c:" keeps only a/b.
   */
  private fun getEnvFiles(env: String, vararg defaultDirs: String): List<File> {
    val envDirs = System.getenv(env)
    if (envDirs.isNullOrEmpty()) return defaultDirs.map { File(it) }

    return sU.k(envDirs.split(File.pathSeparatorChar).filter {
      it.isNotEmpty() && it.contains('/')
    }).map { File(it) }.filter { it.exists() }
  }

  /**
   * An existing path is returned as given. Otherwise PATH directories are scanned in order and the
   * first match is returned. On Windows each extension is tried before the bare name: git with
   * .COM;.EXE tries git.COM, git.EXE, then git.
   */
  fun findExecutable(name: String): File? {
    val file = File(name)
    if (file.exists()) return file

    val paths = System.getenv(strings[21]).split(File.pathSeparator)
    for (dirPath in paths) {
      var execFile = File(dirPath, name)
      if (PlatformInfo.isWindows) {
        val envVar = System.getenv(strings[25])
        val pathExts = envVar.split(File.pathSeparator)
        for (ext in pathExts) {
          execFile = File(dirPath, "${name}${ext}")
          if (execFile.exists()) return execFile
        }
      }
      if (execFile.exists()) return execFile
    }
    return null
  }

  // Each packed table starts with an entry of the given length; every entry
  // is followed by one char holding the length of the next entry.
  private fun decodeStrings(): Array<String> {
    // Sized to hold every entry across both tables.
    val result = arrayOfNulls<String>(57)
    var count = 0
    for ((data, firstLength, key) in listOf(Triple("", 24, 3), Triple("", 7, 82))) {
      var length = firstLength
      var start = 0
      while (true) {
        val end = start + length
        val chars = prepareChars(data.substring(start, end))
        result[count++] = decodeString(key, chars)
        if (end >= data.length) break
        // The char after an entry gives the next length, so a first length of 24 reads chars 0 to
        // 23, takes the length from char 24 and starts the next entry at 25.
        length = data[end].code
        start = end + 1
      }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // Single-char entries get an extra XOR with 44 before the general decode.
      chars[0] = chars[0].code.xor(44).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The modifier cycles by index mod 7. For example, with key 3 at index 8 the modifier is 56,
      // so the char is XORed with 3 xor 56 = 59.
      val modifier = when (i % 7) {
        0 -> 95
        1 -> 56
        2 -> 116
        3 -> 33
        4 -> 60
        5 -> 38
        else -> 44
      }
      chars[i] = chars[i].code.xor(key xor modifier).toChar()
    }
    // Interned so that repeated decoded values share one String instance.
    return String(chars).intern()
  }

}
