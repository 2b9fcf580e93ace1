/*
 * Works out the directories the program uses on Windows, Mac and Linux: home, data, install,
 * cache, log, binary, library, runtime and search paths. These are fixed once, when the object is
 * first used, from environment variables, system properties and suffixes held in a string table.
 * The table is decoded first and every later property reads it by index, so properties set up in
 * the order they are declared and each may only use those above it. Several properties throw
 * IllegalStateException on any other platform, so the object then fails to set up. findOnPath and
 * getExistingDirs read the environment each time they are called.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rB
import java.io.File

object AppDirs {
    // Encrypted string table, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * Every home-based fallback below is built on this property, so it must stay above them.
     */
    val homeDir: File = File(System.getProperty(strings[23]))

    /**
     * On Windows and Linux an environment variable comes first; if it is unset, a table suffix is
     * added to the home path instead.
     */
    private val dataPath: String = if (CurrentPlatform.isWindows) {
        var localAppData: String? = System.getenv(strings[9])
        if (localAppData == null) localAppData = homeDir.canonicalPath + strings[7]
        localAppData
    } else if (CurrentPlatform.isMac) {
        homeDir.canonicalPath + strings[19]
    } else if (CurrentPlatform.isLinux) {
        var xdgConfigHome: String? = System.getenv(strings[2])
        if (xdgConfigHome == null) xdgConfigHome = homeDir.canonicalPath + strings[5]
        xdgConfigHome
    } else {
        throw IllegalStateException(
            strings[42]
        )
    }

    private val configDir = FileUtils.resolveFile(
        FileUtils.resolveFile(
            File(dataPath),
            strings[35]
        ), strings[10]
    )

    private val configDirPath = configDir.absolutePath

    /**
     * Each platform builds the path from its own fixed table segments. Windows starts from
     * dataPath, so dataPath must be set up first.
     */
    val installDir: File = if (CurrentPlatform.isLinux) {
        FileUtils.resolveFile(
            FileUtils.resolveFile(
                FileUtils.resolveFile(homeDir, strings[36]),
                strings[16]
            ), strings[51]
        )
    } else if (CurrentPlatform.isWindows) {
        FileUtils.resolveFile(
            FileUtils.resolveFile(
                FileUtils.resolveFile(
                    FileUtils.resolveFile(
                        File(dataPath),
                        strings[29]
                    ), strings[32]
                ), strings[0]
            ), strings[17]
        )
    } else if (CurrentPlatform.isMac) {
        File(strings[43])
    } else {
        throw IllegalStateException(strings[38])
    }

    /**
     * On Windows the value comes from the rB.a call. If that call returns null, a table suffix is
     * added to the home path instead.
     */
    val localDataPath: String = if (CurrentPlatform.isWindows) {
        var localAppData: String? = rB.a(rA.F)
        if (localAppData == null) localAppData = homeDir.canonicalPath + strings[33]
        localAppData
    } else if (CurrentPlatform.isMac) {
        homeDir.canonicalPath + strings[45]
    } else if (CurrentPlatform.isLinux) {
        var xdgCacheHome: String? = System.getenv(strings[25])
        if (xdgCacheHome == null) xdgCacheHome = homeDir.canonicalPath + strings[21]
        xdgCacheHome
    } else {
        throw IllegalStateException(
            strings[38]
        )
    }

    private val secondaryDataPath: String = if (CurrentPlatform.isWindows) {
        var localAppData: String? = rB.a(rA.E)
        if (localAppData == null) localAppData = homeDir.canonicalPath + strings[8]
        localAppData
    } else {
        ""
    }

    val cacheDir: File = FileUtils.resolveFile(
        FileUtils.resolveFile(File(localDataPath), strings[48]),
        strings[24]
    )

    /**
     * This uses the same two segments as cacheDir but starts from secondaryDataPath. Outside
     * Windows that base is the empty string.
     */
    val logDir: File = FileUtils.resolveFile(
        FileUtils.resolveFile(File(secondaryDataPath), strings[48]),
        strings[24]
    )

    val cacheDirPath: String = cacheDir.absolutePath

    /**
     * On Windows this is the same File as cacheDir, so cacheDir must be declared above it.
     */
    val binDir: File = if (CurrentPlatform.isLinux) {
        var xdgBinHome: String? = System.getenv(strings[4])
        if (xdgBinHome == null) xdgBinHome = homeDir.canonicalPath + strings[34]
        File(xdgBinHome)
    } else if (CurrentPlatform.isMac) {
        FileUtils.resolveFile(
            FileUtils.resolveFile(homeDir, strings[20]),
            strings[27]
        )
    } else if (CurrentPlatform.isWindows) {
        cacheDir
    } else {
        throw IllegalStateException(strings[38])
    }

    private val toolsDir: File = if (CurrentPlatform.isLinux) {
        var xdgDataHome: String? = System.getenv(strings[22])
        // When the variable is unset, the fallback puts a table prefix in front of a system
        // property value rather than building on homeDir.
        if (xdgDataHome == null) xdgDataHome = strings[52] + System.getProperty(strings[3])
        File(xdgDataHome)
    } else if (CurrentPlatform.isMac) {
        FileUtils.resolveFile(
            FileUtils.resolveFile(
                homeDir,
                strings[39]
            ),
            strings[49]
        )
    } else if (CurrentPlatform.isWindows) {
        homeDir
    } else {
        throw IllegalStateException(
            strings[38]
        )
    }

    val libDir: File = FileUtils.resolveFile(
        homeDir,
        strings[18]
    )

    /**
     * On Mac this goes two parent levels above a system property path. Every platform other than
     * Windows and Mac takes the Linux branch.
     */
    val parentDir: File = if (CurrentPlatform.isWindows) {
        CurrentPlatform.getDataDir().parentFile
    } else if (CurrentPlatform.isMac) {
        File(System.getProperty(strings[53])).parentFile.parentFile
    } else {
        // linux
        File(System.getProperty(strings[11]))
    }

    val runtimeDir: File = if (CurrentPlatform.isMac) {
        FileUtils.resolveFile(
            FileUtils.resolveFile(
                FileUtils.resolveFile(
                    parentDir,
                    strings[37]
                ),
                strings[28]
            ),
            strings[26]
        )
    } else {
        FileUtils.resolveFile(parentDir, strings[15])
    }

    /**
     * Each existing directory is joined with the same table name, and only joins that exist are
     * kept. installDir is then added at the end whether it exists or not.
     */
    val searchPaths: List<File> = getExistingDirs()
        .map { File(it, strings[41]) }
        .filter { it.exists() } + installDir


    /**
     * An unset or empty variable gives the extras. Otherwise only absolute '/' entries are kept,
     * with duplicates removed through a HashSet, so their order is not kept. Example: "/a:/a:rel"
     * becomes just /a, if it exists. A set variable with no surviving entries gives an empty list,
     * not the extras.
     */
    private fun getEnvDirs(envName: String, vararg extras: String): List<File> {
        val path = System.getenv(envName)?.takeIf { it.isNotEmpty() }

        return path?.let { p ->
            p.split(File.pathSeparatorChar)
                .filter { it.isNotEmpty() && it[0] == '/' }
                .toHashSet()
                .map { File(it) }
                .filter { it.exists() }
        } ?: extras.map { File(it) }
    }

    val workingDir: File = File(System.getProperty(strings[40]))

    fun findOnPath(fileName: String): File? {
        val shared = AppContext.getSharedValues()

        // The name as given is tried first, so an absolute path, or one relative to the current
        // working directory, wins over any search.
        File(fileName).also {
            if (it.exists()) {
                return@findOnPath it
            }
        }

        val pathEntries = System.getenv(strings[54]).split(File.pathSeparator)

        for (pathEntry in pathEntries) {
            if (CurrentPlatform.isWindows) {
                // Each extension is added to the name exactly as it is, with nothing between them.
                val extensions = System.getenv(strings[47]).split(File.pathSeparator)

                for (extension in extensions) {
                    File(pathEntry, "$fileName$extension").also {
                        if (it.exists()) {
                            return@findOnPath it
                        }
                    }

                    // When there are no shared values, only the first extension is tried here. The
                    // outer check below also limits the search to the first path entry.
                    if (shared == null) {
                        break
                    }
                }
            } else {
                File(pathEntry, fileName).also {
                    if (it.exists()) {
                        return@findOnPath it
                    }
                }
            }

            if (shared == null) {
                break
            }
        }

        return null
    }

    fun getExistingDirs(): List<File> {
        return getEnvDirs(strings[50], strings[6], strings[31])
    }

    /**
     * The source is read as two segments that fill one table one after the other. Each segment has
     * its own key and its own length for the first chunk.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(57)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = '\n'.code
        var index = -1
        var key = 56
        var lastSegment = false
        while (true) {
            index++
            table[count++] = decrypt(key, prepareChars(source.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                // each chunk is preceded by its length
                chunkLength = source[index].code
                continue
            }
            if (lastSegment) break
            // the second segment is decoded with its own key
            source = ""
            length = source.length
            chunkLength = '\u0012'.code
            index = -1
            key = 121
            lastSegment = true
        }
        // Slots that were never written stay null, so the cast relies on every index that is used
        // having been filled.
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only one-char chunks get this extra XOR, which is done before decrypt.
            chars[0] = (chars[0].code xor 0x28).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The mask repeats every seven positions. Example: position 9 gives 9 % 7 = 2, so mask
            // 83 is used.
            val mask = when (position % 7) {
                0 -> 67
                1 -> 124
                2 -> 83
                3 -> 77
                4 -> 116
                5 -> 14
                else -> 40
            }
            // XOR undoes itself, so the same key and mask give back the original char.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // intern returns the shared JVM copy of each decoded string.
        return String(chars).intern()
    }
}
