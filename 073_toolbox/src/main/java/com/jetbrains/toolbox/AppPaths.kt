/*
 * Works out, once per run and per operating system, the directories the program uses (data,
 * config, install, app data, binaries, downloads, cache, tools, temp) and offers lookups for
 * search directories and executables. Each property is built in declaration order from the decoded
 * string table, system properties, environment variables and OperatingSystem checks, and later
 * values such as configDir, roamingDir and binDir reuse earlier ones. An operating system that
 * matches none of the Windows, Mac or Linux branches makes the object's initialization throw
 * IllegalStateException.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.nU
import com.sun.jna.platform.win32.nV
import java.io.File

object AppPaths {
    // Encoded string table; must be decoded before any other property is initialized
    private val strings: Array<String> = decodeStrings()

    val homeDir = File(System.getProperty(strings[49]))

    /**
     * On Windows and Linux an environment variable wins, and when it is unset the path falls back
     * to the canonical home path plus a fixed suffix. Mac uses the suffix alone.
     */
    private val dataDirPath = if (OperatingSystem.isWindows()) {
        System.getenv(strings[55])
            ?: (homeDir.canonicalPath + strings[29])
    } else if (OperatingSystem.isMac())
        homeDir.canonicalPath + strings[7]
    else if (OperatingSystem.isLinux())
        System.getenv(strings[3])
            ?: (homeDir.canonicalPath + strings[46])
    else throw IllegalStateException(strings[19])

    private val configDir = FileUtils.resolveChild(
        FileUtils.resolveChild(File(dataDirPath), strings[45]),
        strings[14]
    )

    private val configDirPath = configDir.absolutePath

    val installDir = if (OperatingSystem.isLinux())
        FileUtils.resolveChild(
            FileUtils.resolveChild(
                FileUtils.resolveChild(homeDir, strings[4]),
                strings[27]
            ),
            strings[36]
        )
    else if (OperatingSystem.isWindows()) {
        // On Windows the install location sits four levels below dataDirPath, added one child at a
        // time.
        var file = File(dataDirPath)

        file = FileUtils.resolveChild(file, strings[1])
        file = FileUtils.resolveChild(file, strings[42])
        file = FileUtils.resolveChild(file, strings[52])

        FileUtils.resolveChild(file, strings[32])
    } else if (OperatingSystem.isMac())
        File(strings[39])
    else throw IllegalStateException(strings[56])

    val appDataPath = if (OperatingSystem.isWindows()) {
        // When this lookup returns null, the path falls back to the canonical home path plus a
        // suffix.
        nV.a(nU.F)
            ?: (homeDir.canonicalPath + strings[25])
    } else if (OperatingSystem.isMac())
        homeDir.canonicalPath + strings[0]
    else if (OperatingSystem.isLinux())
        System.getenv(strings[5])
            ?: (homeDir.canonicalPath + strings[18])
    else throw IllegalStateException(strings[56])

    /**
     * Only Windows computes this path, yet localDir below is built from it on every OS.
     */
    private val localAppDataPath = if (OperatingSystem.isWindows()) {
        nV.a(nU.E)
            ?: (homeDir.canonicalPath + strings[23])
    } else ""

    val roamingDir = FileUtils.resolveChild(
        FileUtils.resolveChild(File(appDataPath), strings[34]),
        strings[50]
    )

    val localDir = FileUtils.resolveChild(
        FileUtils.resolveChild(File(localAppDataPath), strings[34]),
        strings[50]
    )

    val roamingDirPath = roamingDir.absolutePath

    val binDir = if (OperatingSystem.isLinux())
        File(
            System.getenv(strings[48])
                ?: (homeDir.canonicalPath + strings[28])
        )
    else if (OperatingSystem.isMac())
        FileUtils.resolveChild(
            FileUtils.resolveChild(homeDir, strings[15]),
            strings[13]
        )
    else if (OperatingSystem.isWindows())
        /**
         * Windows binaries share roamingDir rather than getting their own folder.
         */
        roamingDir
    else throw IllegalStateException(strings[56])

    private val downloadDir = if (OperatingSystem.isLinux())
        /**
         * The Linux fallback joins a fixed prefix with a system property value, not with the home
         * path.
         */
        File(
            System.getenv(strings[38])
                ?: (strings[11] + System.getProperty(strings[33]))
        )
    else if (OperatingSystem.isMac())
        FileUtils.resolveChild(FileUtils.resolveChild(homeDir, strings[6]), strings[20])
    else if (OperatingSystem.isWindows())
        homeDir
    else throw IllegalStateException(strings[56])

    val cacheDir = FileUtils.resolveChild(homeDir, strings[53])

    val appRootDir = if (OperatingSystem.isWindows())
        OperatingSystem.getHomeDirectory().parentFile
    else if (OperatingSystem.isMac())
        /**
         * Mac climbs two parent levels from the path held in a system property.
         */
        File(System.getProperty(strings[2])).parentFile.parentFile
    else File(System.getProperty(strings[12]))

    val toolsDir = if (OperatingSystem.isMac())
        FileUtils.resolveChild(
            FileUtils.resolveChild(
                FileUtils.resolveChild(appRootDir, strings[16]),
                strings[51]
            ),
            strings[31]
        ) else FileUtils.resolveChild(appRootDir, strings[30])

    /**
     * The three defaults apply only when the environment variable is unset or empty.
     */
    fun getSearchDirs() = getEnvDirs(strings[47], strings[35], strings[24])

    /**
     * installDir is appended whether or not it exists, so this list always has at least one entry.
     */
    val existingDirs = getSearchDirs()
        .map { File(it, strings[37]) }
        .filter { it.exists() } + installDir


    /**
     * Returns the path as given if it exists, otherwise the first match found across the
     * directories of a separator-split environment variable. Returns null when nothing matches.
     */
    fun findExecutable(executable: String): File? {
        val envName = Environment.getName()
        val file = File(executable)
        if (file.exists()) return file

        System.getenv(strings[9]).split(File.pathSeparator)
            .forEach { dir ->
                var file = File(dir, executable)
                if (OperatingSystem.isWindows()) {
                    // Windows tries each listed extension appended to the name, so for dir D and
                    // name N it checks D/N plus the first extension, then D/N plus the next, and
                    // so on.
                    val extensions = System.getenv(strings[8]).split(File.pathSeparator)
                    for (ext in extensions) {
                        file = File(dir, executable + ext)
                        if (file.exists()) return file
                        // With no environment name only the first extension and, below, only the
                        // first directory are tried.
                        if (envName == null) break
                    }
                }
                if (file.exists())
                    return file
                else if (envName == null)
                    return null
            }
        return null
    }

    val tmpDir = File(System.getProperty(strings[10]))

    /**
     * An unset or empty variable yields the defaults unchecked. Otherwise entries are kept only if
     * they contain '/', are unique and exist, so "/x:/x" gives one File when /x exists.
     */
    private fun getEnvDirs(env: String, vararg defaults: String): List<File> {
        val dirs = System.getenv(env) ?: ""
        return if (dirs.isEmpty())
            defaults.map { File(it) }
        else dirs.split(File.pathSeparatorChar)
            .filter { it.isNotEmpty() && it.contains('/') }
            .distinct()
            .map { File(it) }
            .filter { it.exists() }
    }

    // Each encoded block holds length-prefixed segments; the first segment length is given
    private fun decodeStrings(): Array<String> {
        // Slot count matches the highest index read above, 56. index is shared, so the second
        // block continues where the first stopped.
        val temp = Array(57) { "" }
        var index = 0

        fun decodeSegments(encoded: String, firstLength: Int, key: Int) {
            var length = firstLength
            // Starts at -1 so the increment lands on 0 for the first segment and, later, steps
            // past each length character.
            var position = -1
            while (true) {
                position++
                temp[index++] = decryptString(
                    key,
                    toCharArrayForXor(encoded.substring(position, position + length))
                )
                position += length
                if (position >= encoded.length) break
                // The character right after a segment holds the next segment's length. A first
                // length of 3 decodes chars 0 to 2, reads char 3 as n, then decodes chars 4 to
                // 3+n.
                length = encoded[position].code
            }
        }

        decodeSegments("", 28, 77)
        decodeSegments("", 7, 103)

        return temp
    }

    private fun decryptString(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            // The mask repeats every 7 characters, so index 8 uses the same mask as index 1.
            val mask = when (index % 7) {
                0 -> 49
                1 -> 47
                2 -> 106
                3 -> 29
                4 -> 61
                5 -> 48
                else -> 29
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }

    private fun toCharArrayForXor(string: String): CharArray {
        val chars = string.toCharArray()
        // One-character segments get an extra XOR before decryptString applies its own.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1d).toChar()
        }
        return chars
    }
}
