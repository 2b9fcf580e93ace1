package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File

object AppPaths {
    /**
     * Decoded string table, must be initialized before everything else
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The user's home directory location.
     */
    val homeDir = File(System.getProperty(strings[36]))

    /**
     * The base directory Toolbox resides in.
     */
    private val baseDirPath: String =
        when {
            Platform.isWindows -> System.getenv(strings[12]) ?: (homeDir.canonicalPath + strings[16])
            Platform.isMac -> homeDir.canonicalPath + strings[53]
            Platform.isLinux -> System.getenv(strings[48]) ?: (homeDir.canonicalPath + strings[11])
            else -> throw IllegalStateException(strings[22])
        }

    /**
     * The installation directory for Toolbox as a directory
     */
    private val installDir: File =
        File(baseDirPath).resolveChild(strings[44]).resolveChild(strings[49])

    /**
     * The installation directory for Toolbox as a string
     */
    private val installDirPath = installDir.absolutePath

    /**
     * Per-platform binary location
     */
    val binDir = when {
        Platform.isLinux -> homeDir.resolveChild(strings[32]).resolveChild(strings[3]).resolveChild(strings[50])
        Platform.isWindows -> File(baseDirPath).resolveChild(strings[6]).resolveChild(strings[14]).resolveChild(strings[51]).resolveChild(strings[34])
        Platform.isMac -> File(strings[1])
        else -> throw IllegalStateException(strings[10])
    }

    /**
     * Data directory path, resolved per platform
     */
    val dataDirPath = when {
        Platform.isWindows -> rA.a(rz.F) ?: (homeDir.canonicalPath + strings[38])
        Platform.isMac -> homeDir.canonicalPath + strings[7]
        Platform.isLinux -> System.getenv(strings[47]) ?: (homeDir.canonicalPath + strings[35])
        else -> throw IllegalStateException(strings[10])
    }

    /**
     * Configuration directory
     *
     * This is located in the data directory
     */
    val configDir =
        File(dataDirPath).resolveChild(strings[18]).resolveChild(strings[33])

    /**
     * Configuration directory as a string
     */
    val configDirPath = configDir.absolutePath

    /**
     * The directory used for Toolbox updates
     *
     * On Windows, this is the configuration directory
     */
    val updatesDir = when {
        Platform.isLinux -> File(System.getenv(strings[45]) ?: (homeDir.canonicalPath + strings[46]))
        Platform.isMac -> homeDir.resolveChild(strings[23]).resolveChild(strings[42])
        Platform.isWindows -> configDir
        else -> throw IllegalStateException(strings[10])
    }

    /**
     * Temporary directory
     *
     * On Windows, this is the home directory
     */
    private val tempDir = when {
        Platform.isLinux -> File(System.getenv(strings[54]) ?: (strings[41] + System.getProperty(strings[20])))
        Platform.isMac -> homeDir.resolveChild(strings[26]).resolveChild(strings[24])
        Platform.isWindows -> homeDir
        else -> throw IllegalStateException(strings[10])
    }
    /**
     * Log directory inside the home directory
     */
    val logDir = homeDir.resolveChild(strings[13])

    /**
     * The installation directory to lookup for Toolbox as a directory
     */
    val installParentDir = when {
        Platform.isWindows -> Platform.configDir.parentFile
        Platform.isMac ->
            File(System.getProperty(strings[43])).parentFile.parentFile
        else -> File(System.getProperty(strings[15]))
    }

    /**
     * The library directory for Toolbox as a directory
     */
    val libDir = when {
        Platform.isMac -> {
            installParentDir.resolveChild(strings[5]).resolveChild(strings[2]).resolveChild(strings[31])
        }
        else -> {
            installParentDir.resolveChild(strings[37])
        }
    }


    /**
     * Returns the paths to look for binary files used in Toolbox
     */
    val searchDirs: List<File>
        get() = getPathsFromEnv(strings[19], strings[40], strings[28])

    /**
     * Existing candidates in the search paths, followed by the binary location
     */
    val existingPaths: List<File> =
        searchDirs.map {
            File(it, strings[55])
        }.filter { it.exists() } + binDir

    /**
     * A directory read from a system property
     */
    val baseDir = File(System.getProperty(strings[8]))

    fun findOnPath(path: String): File? {
        val pathFile = File(path)

        if (pathFile.exists()) {
            return pathFile
        }

        //got a relative path
        val pathString = System.getenv(strings[17])

        pathString.split(File.pathSeparator).forEach {
            var found = File(it, path)
            if (Platform.isWindows) {
                val extensions = System.getenv(strings[9]).split(File.pathSeparator)
                //on Windows, also try the name with each listed extension appended
                extensions.forEach { ext ->
                    found = File(it, path + ext)
                    if (found.exists()) return found
                }
            }

            if (found.exists()) {
                return found
            }
        }


        return null
    }

    private fun getPathsFromEnv(envVar: String, vararg default: String): List<File> {
        val localVar = System.getenv(envVar)
        if (localVar.isNullOrEmpty()) {
            return default.map { File(it) }
        }
        return localVar.split(':').filter { it.isNotEmpty() && it.contains('/') }.distinct().map { File(it) }.filter { it.exists() }
    }


    private fun String.deobfuscate(key: Int): String = toXorChars().let { chars ->
        chars.indices.forEach {
            val mask = when (it % 7) {
                0 -> 93
                1 -> 91
                2 -> 77
                3 -> 74
                4 -> 110
                5 -> 71
                else -> 77
            }
            chars[it] = chars[it].code.xor(key.xor(mask)).toChar()
        }

        String(chars).intern()
    }

    /**
     * Converts the string to chars, flipping a single char with a fixed mask
     */
    private fun String.toXorChars() = this.toCharArray().also {
        if (it.size < 2) {
            it[0] = it[0].code.xor(0x4D).toChar()
        }
    }

    /**
     * Decodes the string table from two length-prefixed blobs
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(56)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunk = 18
        var key = 72
        var index = -1
        var lastBlob = false
        while (true) {
            index++
            decoded[count++] = blob.substring(index, index + chunk).deobfuscate(key)
            index += chunk
            if (index < length) {
                chunk = blob[index].code
                continue
            }
            if (lastBlob) {
                break
            }
            blob = ""
            length = blob.length
            chunk = 15
            key = 62
            index = -1
            lastBlob = true
        }
        return decoded as Array<String>
    }
}
