/*
 * Works out, once per process, where the program keeps its data, shared, cache, settings, install,
 * update, local and temp directories, choosing each by the platform flags on Settings2. Every
 * property name, environment variable name and path piece comes from a string table that is
 * decoded before anything else is built. If no platform flag is set, the first property that needs
 * one throws and the object fails to initialize. findOnPath and getEnvDirs also look files up
 * through environment variables when they are called.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import kotlin.b.sU

object AppPaths {
    /**
     * Declared first because object properties are initialized top to bottom, and every later
     * initializer reads this table.
     */
    private val stringTable: Array<String> = decodeStringTable()

    val homeDir = File(System.getProperty(stringTable[14]))
    /**
     * On Windows and Linux an environment variable wins when it is set; otherwise the home
     * directory's canonical path is joined with a suffix from the table.
     */
    private val dataRootPath: String = if (Settings2.isWindows) {
      System.getenv(stringTable[6]) ?: "${homeDir.canonicalPath}${stringTable[47]}"
    } else if (Settings2.isMac) {
      "${homeDir.canonicalPath}${stringTable[30]}"
    } else if (Settings2.isLinux) {
      System.getenv(stringTable[35]) ?: "${homeDir.canonicalPath}${stringTable[31]}"
    } else {
      throw IllegalStateException(stringTable[34])
    }

    private val dataRoot = File(dataRootPath).resolveChild(stringTable[40])
                                         .resolveChild(stringTable[12])
    private val dataRootAbsolutePath = dataRoot.absolutePath
    /**
     * The Windows branch builds on the raw dataRootPath, not on dataRoot with its two extra
     * children.
     */
    val sharedDir = if (Settings2.isLinux) {
      homeDir.resolveChild(stringTable[18]).resolveChild(stringTable[4]).resolveChild(stringTable[3])
    } else if (Settings2.isWindows) {
      File(dataRootPath).resolveChild(stringTable[25]).resolveChild(stringTable[19])
          .resolveChild(stringTable[36]).resolveChild(stringTable[42])
    } else if (Settings2.isMac) {
      File(stringTable[17])
    } else {
      throw IllegalStateException(stringTable[2])
    }
    val cacheRootPath: String = if (Settings2.isWindows) {
      // Falls back to a path under the home directory when the call returns null.
      rA.a(rz.F) ?: "${homeDir.canonicalPath}${stringTable[8]}"
    } else if (Settings2.isMac) {
      "${homeDir.canonicalPath}${stringTable[20]}"
    } else if (Settings2.isLinux) {
      System.getenv(stringTable[48]) ?: "${homeDir.canonicalPath}${stringTable[1]}"
    } else {
      throw IllegalStateException(stringTable[2])
    }

    val cacheRoot = File(cacheRootPath).resolveChild(stringTable[29]).resolveChild(stringTable[13])
    val cacheRootAbsolutePath: String = cacheRoot.absolutePath
    /**
     * On Windows, settings share the cacheRoot directory itself instead of getting a separate one.
     */
    val settingsDir = if (Settings2.isLinux) {
      File(System.getenv(stringTable[28])
             ?: "${homeDir.canonicalPath}${stringTable[16]}")
    } else if (Settings2.isMac) {
      homeDir.resolveChild(stringTable[15]).resolveChild(stringTable[38])
    } else if (Settings2.isWindows) {
      cacheRoot
    } else {
      throw IllegalStateException(stringTable[2])
    }

    /**
     * On Linux with the variable unset, the path is a table prefix followed by the value of a
     * system property.
     */
    private val installDir = if (Settings2.isLinux) {
      File(System.getenv(stringTable[24])
             ?: "${stringTable[21]}${System.getProperty(stringTable[9])}")
    } else if (Settings2.isMac) {
      homeDir.resolveChild(stringTable[44]).resolveChild(stringTable[45])
    } else if (Settings2.isWindows) {
      homeDir
    } else {
      throw IllegalStateException(stringTable[2])
    }
    val localDir = homeDir.resolveChild(stringTable[51])
    val parentDir: File = if (Settings2.isWindows) {
       Settings2.defaultDir.parentFile
    } else if (Settings2.isMac) {
       // Steps two levels up from the path held in the system property.
       File(System.getProperty(stringTable[11])).parentFile.parentFile
    } else {
       File(System.getProperty(stringTable[50]))
    }
    val updateDir = if (Settings2.isMac) {
      parentDir.resolveChild(stringTable[22]).resolveChild(stringTable[23]).resolveChild(stringTable[39])
    } else {
      parentDir.resolveChild(stringTable[37])
    }
    /**
     * Computed once at initialization, so directories created later are not picked up. Only
     * existing candidates are kept, but sharedDir is always added last.
     */
    val searchDirs: List<File> = getEnvDirs()
                                         .map({ File(it, stringTable[53]) })
                                         .filter({ it.exists() })
                                         .plus(sharedDir)
    val tempDir = File(System.getProperty(stringTable[52]))

    // Returns the file as given if it exists, otherwise searches the directories listed in an environment variable.
    fun findOnPath(name: String): File? {
        val file = File(name)
        if (file.exists()) {
          return file
        }
        // A name that exists relative to the working directory wins before any search. Otherwise
        // the listed directories are tried in order, and the first match is returned.
        for (dir in System.getenv(stringTable[10]).split(File.pathSeparator)) {
          var candidate = File(dir, name)
          if (Settings2.isWindows) {
            // On Windows the name is also tried with each suffix listed in a second variable
            for (suffix in System.getenv(stringTable[0]).split(File.pathSeparator)) {
              candidate = File(dir, name + suffix)
              if (candidate.exists()) {
                return candidate
              }
            }
          }
          // On Windows the suffixed names are tried before the bare name in each directory, for
          // example d/x.a, then d/x.b, then d/x.
          if (candidate.exists()) {
            return candidate
          }
        }
        return null
    }

    fun getEnvDirs(): List<File> {
        return splitEnvDirs(stringTable[55], stringTable[33], stringTable[32])
    }

    /**
     * When the variable is unset or empty, the defaults are returned without checking that they
     * exist. Otherwise entries are split on the platform separator and kept only if non-empty and
     * containing '/'. For example, "a/b::c" split on ':' keeps only "a/b".
     */
    private fun splitEnvDirs(envName: String, vararg strings: String): List<File> {
        var stringsToUse = System.getenv(envName)
        if (stringsToUse == null || stringsToUse.isEmpty()) {
            return strings.map { File(it) }
        }
        var res = stringsToUse.split(File.pathSeparatorChar)
                .filter({ it.length > 0 && it.contains('/') })
        return sU.k(res)
                .map { File(it) }
                .filter { it.exists() }
    }

    // Builds the string table from two encoded blocks, each with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStringTable(): Array<String> {
        // The second block is written starting at the count that the first block returns.
        val table = arrayOfNulls<String>(56)
        val count = decodeBlock(table, 0, "", 7, 20)
        decodeBlock(table, count, "", 21, 35)
        return table as Array<String>
    }

    // Each entry is preceded by a char holding its length, except the first whose length is given.
    private fun decodeBlock(table: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
        var count = start
        var entryLength = firstLength
        // Starting at -1 puts the first entry at index 0. On later passes the increment skips the
        // length char that position points at.
        var position = -1
        while (true) {
            position++
            table[count++] = decodeChars(key, prepareChars(block.substring(position, position + entryLength)))
            position += entryLength
            if (position >= block.length) {
                return count
            }
            // For example, with a first length of 3, the entry covers [0,3), block[3] gives the
            // next length, and the next entry starts at 4.
            entryLength = block[position].code
        }
    }

    private fun prepareChars(entry: String): CharArray {
        val chars = entry.toCharArray()
        // Only single-char entries get this extra XOR before the key mask is applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every 7 chars, and indices 5 and 6 share one mask. For example, key
            // 7 at index 0 gives 7 xor 125 = 122.
            val mask = when (index % 7) {
                0 -> 125
                1 -> 94
                2 -> 126
                3 -> 99
                4 -> 18
                5 -> 32
                else -> 32
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
