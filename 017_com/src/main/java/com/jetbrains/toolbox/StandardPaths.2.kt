/*
 * Resolves the per-user, system-wide and application directories the program uses, choosing each
 * value by the first matching OS check at object initialization. Kotlin initializes object
 * properties top to bottom, so later paths such as AppDataLocationFile and ConfigLocationFile can
 * reuse earlier ones. Every property reads its environment variable, system property and path
 * fragment names from strings. findExecutable checks the given path and then the search-path
 * variable, and the xdgDataDirs and xdgConfigDirs getters rebuild their lists from the environment
 * on each access.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object StandardPaths {
  // Strings are kept encoded and decoded once, before any other property is initialized.
  private val strings: Array<String> = decodeStrings()

  val Home = File(System.getProperty(strings[21]))
  /**
   * Each when takes the first branch whose OS check is true; if none matches, error throws
   * IllegalStateException during initialization, so the whole object fails to load.
   */
  val AppData = when {
    OS.isWindows() -> System.getenv(strings[45]) ?: "${Home.canonicalPath}${strings[56]}"
    OS.isMac() -> "${Home.canonicalPath}${strings[52]}"
    OS.isLinux() -> System.getenv(strings[11]) ?: "${Home.canonicalPath}${strings[40]}"
    else -> error(strings[17])
  }
  val AppDataLocationFile = File(AppData) / strings[8] / strings[61]
  val AppDataLocation = AppDataLocationFile.absolutePath

  val ApplicationsLocationFile = when {
    OS.isLinux() -> Home / strings[32] / strings[13] / strings[44]
    OS.isWindows() -> File(AppData) / strings[46] / strings[24] / strings[27] / strings[23]
    OS.isMac() -> File(strings[59])
    else -> error(strings[37])
  }

  val LocalAppData = when {
    OS.isWindows() -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: "${Home.canonicalPath}${strings[41]}"
    OS.isMac() -> "${Home.canonicalPath}${strings[19]}"
    OS.isLinux() -> System.getenv(strings[47]) ?: "${Home.canonicalPath}${strings[33]}"
    else -> error(strings[37])
  }

  val RoamingAppData = when {
    // Only the OS.isWindows() branch yields a path; otherwise the empty string makes
    // AppRoamingDataLocationFile below start from an empty path.
    OS.isWindows() -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: "${Home.canonicalPath}${strings[57]}"
    else -> ""
  }

  val AppLocalDataLocationFile = File(LocalAppData) / strings[4] / strings[12]
  val AppRoamingDataLocationFile = File(RoamingAppData) / strings[4] / strings[12]
  val AppLocalDataLocation: String = AppLocalDataLocationFile.absolutePath

  val ConfigLocationFile = when {
    OS.isLinux() -> File(System.getenv(strings[62]) ?: "${Home.canonicalPath}${strings[31]}")
    OS.isMac() -> Home / strings[5] / strings[54]
    // Reuses the same File as local app data instead of a separate config root.
    OS.isWindows() -> AppLocalDataLocationFile
    else -> error(strings[37])
  }

  val RuntimeLocationFile = when {
    OS.isLinux() -> File(System.getenv(strings[10]) ?: "${strings[42]}${System.getProperty(strings[29])}")
    OS.isMac() -> Home / strings[9] / strings[6]
    OS.isWindows() -> Home
    else -> error(strings[37])
  }

  val DesktopLocation = Home / strings[20]
  val ApplicationDir: File = when {
    OS.isWindows() -> OS.applicationExecutable.parentFile
    // The two parentFile steps drop the last two components of the property's path.
    OS.isMac() -> File(System.getProperty(strings[35])).parentFile.parentFile
    else -> File(System.getProperty(strings[18]))
  }
  val ApplicationFile = when {
    OS.isMac() -> ApplicationDir / strings[60] / strings[38] / strings[28]
    else -> ApplicationDir / strings[16]
  }
  /**
   * Evaluated once at initialization: the existing subdirectories of the current data dirs,
   * followed by ApplicationsLocationFile, which is appended whether or not it exists.
   */
  val ApplicationDirs = xdgDataDirs.map { File(it, strings[30]) }.filter { it.exists() } + ApplicationsLocationFile
  val TempDir = File(System.getProperty(strings[2]))

  val SystemAppData = when {
    OS.isLinux() -> strings[36]
    OS.isMac() -> strings[39]
    // The suffix is appended to either the known-folder result or the fallback.
    OS.isWindows() -> (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: strings[58]) + strings[49]
    else -> error(strings[37])
  }

  val SystemAppDataFile = File(SystemAppData)

  /**
   * Find an executable, either at the given path or in one of the directories
   * listed in the search path environment variable.
   *
   * @param executable The name of the executable
   * @return a File to the executable or null if not found
   */
  fun findExecutable(executable: String): File? {
    val shell = File(executable)
    if (shell.exists()) return shell

    // Possibly this thing is in the path.
    val envPath = System.getenv(strings[34])
    // Folders are tried in search-path order and the first existing match wins, after the direct
    // check above.
    envPath.split(File.pathSeparator).forEach { folder ->
      var exe = File(folder, executable)

      if (OS.isWindows()) {
        // On Windows, also try each extension from the environment-provided list
        val pathExt = System.getenv(strings[48])
        // Each listed extension is appended to the bare name in order, returning the first file
        // that exists.
        pathExt.split(File.pathSeparator).forEach {
          exe = File(folder, executable + it)
          if (exe.exists()) return exe
        }
      }

      if (exe.exists()) return exe
    }

    return null
  }

  /**
   * An unset or empty variable gives the defaults. "/a::/a:rel" splits to "/a", "", "/a", "rel",
   * keeps "/a" twice, then dedupes to one entry. If the variable is set but no entry survives the
   * filters, the result is an empty list, not the defaults.
   */
  private fun getXdgDirs(env: String, vararg default: String) = (System.getenv(env)?.takeUnless { it.isEmpty() }?.split(':')?.filter { line -> line.isNotEmpty() && line.startsWith('/') }?.distinct()?.map { File(it) }?.filter { it.exists() }
    ?: default.map { File(it) })

  /**
   * A getter, so the environment is read again on every access.
   */
  val xdgDataDirs: List<File> get() = getXdgDirs(strings[55], strings[25], strings[0])
  val xdgConfigDirs: List<File> get() = getXdgDirs(strings[3], strings[15])

  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(63)
    // The first call fills slots from 0 and returns the next free index, where the second call
    // starts. The unchecked cast relies on the two calls together filling all 63 slots.
    val count = decodeChunks("", 10, 119, decoded, 0)
    decodeChunks("", 7, 35, decoded, count)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  // Each chunk after the first is preceded by a character holding its length.
  private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var offset = 0
    // With firstLength 10, the first chunk is characters 0–9. The character at 10 gives the next
    // length n, so the next chunk is 11 to 10+n. The loop returns once offset reaches the blob's
    // end.
    while (true) {
      target[index++] = decode(key, prepareChars(blob.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= blob.length) return index
      chunkLength = blob[offset].code
      offset++
    }
  }

  private fun prepareChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get this extra XOR with 0x4a before the per-position masks.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x4a).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every seven positions and is combined with the key. With key 119 at index
      // 8, the mask is 121, so that char is XORed with 119 xor 121 = 14.
      val mask = when (index % 7) {
        0 -> 41
        1 -> 121
        2 -> 36
        3 -> 38
        4 -> 118
        5 -> 13
        else -> 74
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal results share one String object.
    return String(chars).intern()
  }
}
