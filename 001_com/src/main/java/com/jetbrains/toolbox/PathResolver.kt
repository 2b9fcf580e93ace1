/*
 * Finds a writable per-user directory that also appears on a search path, once, when the object is
 * constructed. The search path defaults to an environment variable named by the table, or to an
 * empty string when that variable is unset. findSearchPath picks candidates by OS and keeps the
 * first writable directory. path holds that directory only if isOnSearchPath accepts it, and is
 * null otherwise.
 */
package com.jetbrains.toolbox

import java.io.File

class PathResolver(private val searchPath: String = System.getenv(encodedStrings[5]) ?: "") {

  /**
   * This is evaluated once at creation, so later changes on disk or in the environment are not
   * reflected.
   */
  val path: String? = findSearchPath()

  private fun findSearchPath(): String? {
    val foundPath: String?
    if (Settings.instance.isLinuxOs()) {
      foundPath = findInstallPath()
    } else if (Settings.instance.isMacOs()) {
      foundPath = findFallbackPath()
    } else {
      foundPath = null
    }
    // On any OS other than Linux or Mac, the result is null without consulting the search path.
    return if (foundPath?.let(::isOnSearchPath) == true) foundPath else null
  }

  /**
   * Two candidates under the home directory are tried in order; the first writable one wins and is
   * returned as its canonical path.
   */
  private fun findInstallPath(): String? {
    val localWinAppDataPath =
        FileUtils2.resolveFile(InstallPaths.getHomeDir(), encodedStrings[3])
    if (isWritableDirectory(localWinAppDataPath)) {
      return localWinAppDataPath.canonicalPath
    }
    val localUnixAppDataPath =
        FileUtils2.resolveFile(
            FileUtils2.resolveFile(InstallPaths.getHomeDir(), encodedStrings[2]), encodedStrings[4])
    if (isWritableDirectory(localUnixAppDataPath)) {
      return localUnixAppDataPath.canonicalPath
    }
    return null
  }

  private fun findFallbackPath(): String? {
    val path = encodedStrings[0]
    // This fixed candidate is returned as written, without canonicalization.
    return if (isWritableDirectory(File(path))) path else null
  }

  private fun isWritableDirectory(dir: File): Boolean {
    return dir.isDirectory && dir.canWrite()
  }

  private fun isOnSearchPath(value: String): Boolean {
    // The separator follows its own Windows check rather than the branch chosen in findSearchPath.
    val separator = if (Settings.instance.isWindowsOs()) ';' else ':'
    return searchPath.b(separator).contains(value)
  }

  companion object {
    // String table, decoded once when the class is loaded.
    private val encodedStrings: Array<String> =
        ArrayList<String>(6)
            .also {
              // The two calls fill the six-slot table in order, so indices continue from the first
              // call into the second.
              unpack("", '\u000e', 22, it)
              unpack("", '\u0003', 92, it)
            }
            .toTypedArray()

    private fun unpack(blob: String, firstLength: Char, key: Int, out: MutableList<String>) {
      var index = 0
      var length = firstLength.code
      while (true) {
        out.add(decode(key, blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) {
          return
        }
        length = blob[index].code
        index++
      }
    }

    /**
     * Uses the same scheme as the command builder's decoder, but with its own salts and an extra
     * XOR with 8 for one-char strings.
     */
    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 8).toChar()
      }
      for (i in chars.indices) {
        val salt =
            when (i % 7) {
              0 -> 14
              1 -> 89
              2 -> 113
              3 -> 20
              4 -> 62
              5 -> 57
              else -> 8
            }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
