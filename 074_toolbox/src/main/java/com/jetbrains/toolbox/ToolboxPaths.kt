/*
 * Builds a fixed set of directory paths from system properties, environment variables and path
 * segments, choosing a branch per platform and falling back to home-relative paths when a variable
 * is absent. Every segment and variable name comes from the table that decodeStrings builds, so
 * that table must be filled before any other property. Kotlin runs this object's property
 * initializers and init blocks in textual order, so each block may use only values declared above
 * it. The first init block throws IllegalStateException when none of the three PlatformEnvironment
 * checks holds, which aborts initialization of the whole object.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oC
import com.sun.jna.platform.win32.oD
import java.io.File

object ToolboxPaths {
  /**
   * Must stay first because every later initializer indexes this table; decodeStrings allocates 57
   * slots, so valid indices run from 0 to 56.
   */
  private val strings: Array<String> = decodeStrings()

  val userHome: File = File(System.getProperty(strings[48]))

  private val dataDirPath: String

  init {
    if (PlatformEnvironment.isWindows()) {
      // An environment variable wins; only a null result appends a table suffix to the canonical
      // home path.
      dataDirPath = System.getenv(strings[10]) ?: (userHome.canonicalPath + strings[17])
    } else if (PlatformEnvironment.isMac()) {
      dataDirPath = userHome.canonicalPath + strings[50]
    } else if (PlatformEnvironment.isLinux()) {
      dataDirPath = System.getenv(strings[45]) ?: (userHome.canonicalPath + strings[26])
    } else {
      throw IllegalStateException(strings[51])
    }
  }

  /**
   * Reads dataDirPath, so it must stay below the init block that assigns it.
   */
  private val cacheRoot: File = File(dataDirPath).child(strings[46]).child(strings[1])

  private val cacheRootPath = cacheRoot.absolutePath

  val binDir: File

  init {
    if (PlatformEnvironment.isLinux()) {
      binDir = userHome.child(strings[2]).child(strings[41]).child(strings[7])
    } else if (PlatformEnvironment.isWindows()) {
      binDir = File(dataDirPath).child(strings[38]).child(strings[20]).child(strings[34]).child(strings[4])
    } else if (PlatformEnvironment.isMac()) {
      binDir = File(strings[6])
    } else {
      throw IllegalStateException(strings[5])
    }
  }

  val envDataPath: String

  init {
    if (PlatformEnvironment.isWindows()) {
      // A null from oD.a falls back to the canonical home path plus a table suffix.
      envDataPath = oD.a(oC.F) ?: (userHome.canonicalPath + strings[55])
    } else if (PlatformEnvironment.isMac()) {
      envDataPath = userHome.canonicalPath + strings[39]
    } else if (PlatformEnvironment.isLinux()) {
      envDataPath = System.getenv(strings[11]) ?: (userHome.canonicalPath + strings[22])
    } else {
      throw IllegalStateException(strings[5])
    }
  }

  // Only set on Windows, empty elsewhere
  private val envCachePath: String

  init {
    if (PlatformEnvironment.isWindows()) {
      envCachePath = oD.a(oC.E) ?: (userHome.canonicalPath + strings[52])
    } else {
      envCachePath = ""
    }
  }

  val logDir: File = File(envDataPath).child(strings[9]).child(strings[43])

  /**
   * Uses the same two trailing segments as logDir, so the two paths differ only in their root.
   */
  val cacheDir: File = File(envCachePath).child(strings[9]).child(strings[43])

  val logDirPath: String = logDir.absolutePath

  val settingsDir: File

  init {
    if (PlatformEnvironment.isLinux()) {
      settingsDir = File(System.getenv(strings[14]) ?: (userHome.canonicalPath + strings[29]))
    } else if (PlatformEnvironment.isMac()) {
      settingsDir = userHome.child(strings[44]).child(strings[56])
    } else if (PlatformEnvironment.isWindows()) {
      // Settings and logs share one File instance here.
      settingsDir = logDir
    } else {
      throw IllegalStateException(strings[5])
    }
  }

  private val updateDir: File

  init {
    if (PlatformEnvironment.isLinux()) {
      // The fallback joins a table prefix and a system property value with no separator added by
      // this code.
      updateDir = File(System.getenv(strings[23]) ?: (strings[40] + System.getProperty(strings[18])))
    } else if (PlatformEnvironment.isMac()) {
      updateDir = userHome.child(strings[27]).child(strings[21])
    } else if (PlatformEnvironment.isWindows()) {
      updateDir = userHome
    } else {
      throw IllegalStateException(strings[5])
    }
  }

  val userDataDir: File = userHome.child(strings[25])

  val installDir: File

  init {
    if (PlatformEnvironment.isWindows()) {
      installDir = PlatformEnvironment.dataDir.parentFile
    } else if (PlatformEnvironment.isMac()) {
      // Goes two levels above a path from a system property; a path with fewer than two parents
      // makes parentFile return null, and the next call then throws.
      installDir = File(System.getProperty(strings[0])).parentFile.parentFile
    } else {
      installDir = File(System.getProperty(strings[36]))
    }
  }

  val appDir: File

  init {
    if (PlatformEnvironment.isMac()) {
      appDir = installDir.child(strings[13]).child(strings[33]).child(strings[37])
    } else {
      appDir = installDir.child(strings[28])
    }
  }

  /**
   * Existing subdirectories of [libraryDirs], followed by [binDir]
   */
  val searchDirs: List<File> = libraryDirs
    .map { File(it, strings[42]) }
    .filter { it.exists() } + binDir

  private val systemTempDir = File(System.getProperty(strings[53]))

  fun getTempDir(): File {
    return systemTempDir
  }

  /**
   * Tries to find an executable as given or in the directories of the search path;
   * on Windows every listed suffix is tried as well
   *
   * @return found executable or null
   */
  fun findExecutable(executable: String): File? {
    // A path that exists as given, resolved against the working directory when relative, is
    // returned before any search.
    val file = File(executable)
    if (file.exists()) return file

    // Directories are tried in list order and the first hit wins.
    for (path in System.getenv(strings[8]).split(File.pathSeparator)) {
      var name = File(path, executable)

      if (PlatformEnvironment.isWindows()) {
        // Each suffix is appended as written, so executable "tool" with suffix ".EXE" in directory
        // C:\bin tries C:\bin\tool.EXE.
        for (ext in System.getenv(strings[31]).split(File.pathSeparator)) {
          name = File(path, executable + ext)
          if (name.exists()) return name
        }
      }

      if (name.exists()) return name
    }

    return null
  }

  private fun resolveEnvDirs(env: String, vararg defaults: String): List<File> {
    val libraryEnv = System.getenv(env)
    // The defaults are not checked for existence, and a set variable never falls back to them,
    // even when every entry is filtered out.
    if (libraryEnv == null || libraryEnv.isEmpty()) {
      return defaults.map { File(it) }
    }
    // On Unix, "a:/x:/x:" splits to "a", "/x", "/x" and ""; the filter keeps "/x" twice, distinct
    // leaves one, and the result holds it only if it exists.
    val resolved = libraryEnv.split(File.pathSeparatorChar)
      .filter { it.isNotEmpty() && it.contains('/') }
      .distinct()
      .map { File(it) }
      .filter { it.exists() }
    return resolved
  }

  /**
   * Has no backing field, so each access re-reads the environment, and searchDirs can use it even
   * though it is declared later.
   */
  val libraryDirs: List<File>
    get() = resolveEnvDirs(strings[35], strings[30], strings[54])

  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(57)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 8
    var key = 32
    var pos = -1
    // Each pass skips the length character, decodes one chunk, and then reads the next chunk's
    // length from the character that follows it.
    while (true) {
      pos++
      decoded[index++] = decodeString(key, prepareChars(data.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos < length) {
        chunkLength = data[pos].code
        continue
      }
      // Key 112 marks the second block, so finishing it ends the loop.
      if (key == 112) break
      // the second block of the table is decoded with another key
      data = ""
      length = data.length
      chunkLength = 14
      key = 112
      pos = -1
    }
    // Safe only if the two blocks yield exactly 57 chunks: fewer leave null slots, and more
    // overrun the array.
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    // A one-character chunk gets an extra XOR with 12; for example 'A' (65) becomes 77.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 12).toChar()
    }

    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The second mask cycles with period 7, so index 8 uses 8 % 7 = 1, giving 60.
      chars[index] = (chars[index].code xor key xor
          when (index % 7) {
      0 -> 85
      1 -> 60
      2 -> 64
      3 -> 116
      4 -> 114
      5 -> 86
      else -> 12
    }).toChar()
    }

    // intern returns the canonical instance, so equal entries share one object.
    return (java.lang.String(chars) as String).intern()
  }
}
