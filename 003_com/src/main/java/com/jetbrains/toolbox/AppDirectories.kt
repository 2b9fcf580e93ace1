/*
 * Resolves per-OS directories (app data, settings, cache, logs, bin, runtime, launcher) once, when
 * the object is initialized, from system properties, environment variables and fallback suffixes
 * appended to the home directory, and searches PATH for executables. Property initializers run in
 * declaration order, so STRINGS must come first and derived fields must follow the fields they
 * read, as logsDir follows cacheDirectoryPath. On an OS that is neither Windows, Mac nor Linux,
 * each field with an else branch that throws fails initialization with IllegalStateException.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.FeatureFlags.PlatformInfo
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File

object AppDirectories {
    // String constants are stored encoded and decoded once when the object is initialized
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * Its canonicalPath is the base for each suffix fallback below.
     */
    val homeDir = File(System.getProperty(STRINGS[34]))

    /**
     * On Windows and Linux an environment variable takes precedence, and only when it is unset is
     * a suffix appended to the canonical home path; Mac always uses the suffix.
     */
    private val appDataDirectoryPath: String =
        when {
            PlatformInfo.isWindows() ->
                System.getenv(STRINGS[21])
                    ?: "${homeDir.canonicalPath}${STRINGS[35]}"
            PlatformInfo.isMac() -> "${homeDir.canonicalPath}${STRINGS[50]}"
            PlatformInfo.isLinux() ->
                System.getenv(STRINGS[11])
                    ?: "${homeDir.canonicalPath}${STRINGS[0]}"
            else -> throw IllegalStateException(STRINGS[2])
        }

    /**
     * Nested two levels under the app data directory.
     */
    private val settingsDirectory: File =
        DirUtils.child(DirUtils.child(File(appDataDirectoryPath), STRINGS[10]), STRINGS[42])
    private val settingsPath = settingsDirectory.absolutePath

    /**
     * Linux nests three levels under home, Windows four under app data, and Mac uses a single
     * fixed path, so only Mac ignores homeDir.
     */
    val cacheDir: File =
        when {
            PlatformInfo.isLinux() ->
                DirUtils.child(DirUtils.child(DirUtils.child(homeDir, STRINGS[8]), STRINGS[17]), STRINGS[22])
            PlatformInfo.isWindows() ->
                DirUtils.child(
                    DirUtils.child(
                        DirUtils.child(DirUtils.child(File(appDataDirectoryPath), STRINGS[29]), STRINGS[47]),
                        STRINGS[13]
                    ),
                    STRINGS[14]
                )
            PlatformInfo.isMac() -> File(STRINGS[54])
            else -> throw IllegalStateException(STRINGS[48])
        }

    val cacheDirectoryPath: String =
        when {
            PlatformInfo.isWindows() ->
                rA.a(rz.F)
                    ?: "${homeDir.canonicalPath}${STRINGS[39]}"
            PlatformInfo.isMac() -> "${homeDir.canonicalPath}${STRINGS[45]}"
            PlatformInfo.isLinux() ->
                System.getenv(STRINGS[5])
                    ?: "${homeDir.canonicalPath}${STRINGS[12]}"
            else -> throw IllegalStateException(STRINGS[48])
        }

    /**
     * Reads cacheDirectoryPath, which must therefore already be initialized.
     */
    val logsDir: File = DirUtils.child(DirUtils.child(File(cacheDirectoryPath), STRINGS[51]), STRINGS[55])
    val logsPath: String = logsDir.absolutePath

    val binDir: File =
        when {
            PlatformInfo.isLinux() ->
                File(System.getenv(STRINGS[40]) ?: "${homeDir.canonicalPath}${STRINGS[30]}")
            PlatformInfo.isMac() -> DirUtils.child(DirUtils.child(homeDir, STRINGS[16]), STRINGS[1])
            PlatformInfo.isWindows() -> logsDir
            else -> throw IllegalStateException(STRINGS[48])
        }

    /**
     * On Linux, when the variable is unset, the path is a constant prefix joined directly with a
     * system property value.
     */
    private val runtimeDir: File =
        when {
            PlatformInfo.isLinux() ->
                File(System.getenv(STRINGS[27]) ?: "${STRINGS[36]}${System.getProperty(STRINGS[24])}")
            PlatformInfo.isMac() -> DirUtils.child(DirUtils.child(homeDir, STRINGS[44]), STRINGS[31])
            PlatformInfo.isWindows() -> homeDir
            else -> throw IllegalStateException(STRINGS[48])
        }

    val dataDir = DirUtils.child(homeDir, STRINGS[3])

    /**
     * On Mac the system property path is climbed two parent levels; other non-Windows platforms
     * use the property value as is.
     */
    val parentDir: File =
        when {
            PlatformInfo.isWindows() -> PlatformInfo.getDataDir().parentFile
            PlatformInfo.isMac() -> File(System.getProperty(STRINGS[28])).parentFile.parentFile
            else -> File(System.getProperty(STRINGS[46]))
        }

    /**
     * Mac nests three levels under parentDir, every other platform one.
     */
    val launcherDir: File =
        if (PlatformInfo.isMac()) DirUtils.child(DirUtils.child(DirUtils.child(parentDir, STRINGS[26]), STRINGS[32]), STRINGS[18])
        else DirUtils.child(parentDir, STRINGS[20])

    fun getPathDirs(): List<File> = resolveEnvDirs(STRINGS[52], STRINGS[23], STRINGS[41])

    /**
     * Path directories whose fixed-name child is missing are dropped, but cacheDir is appended
     * without any existence check.
     */
    val existingDirs: List<File> =
        getPathDirs().map { File(it, STRINGS[53]) }.filter { it.exists() } + cacheDir

    /**
     * An existing path as given wins before any PATH search; PATH entries are then tried in order
     * and the first existing match is returned.
     */
    fun findExecutable(project: String): File? {
        val file = File(project)
        if (file.exists()) {
            return file
        }

        val environmentPATH = System.getenv(STRINGS[25])

        val paths = environmentPATH.split(File.pathSeparator)
        for (path in paths) {
            var file = File(path, project)
            // Each PATHEXT extension is appended to the name and tried before the plain check
            // below.
            if (PlatformInfo.isWindows()) {
                val pathext = System.getenv(STRINGS[4])
                for (extension in pathext.split(File.pathSeparator)) {
                    //for windows PATH variables usually are not used to write the extensions
                    file = File(path, project + extension)
                    if (file.exists()) {
                        return file
                    }
                }
            }

            if (file.exists()) {
                return file
            }
        }

        return null
    }

    /**
     * An unset or empty variable returns the alternatives without checking existence; otherwise
     * entries must be non-empty, contain '/' and exist. With ':' as separator, "a:/usr/bin:"
     * yields only /usr/bin, and only if it exists.
     */
    private fun resolveEnvDirs(environmentalVariable: String, vararg alternatives: String): List<File> {
        val paths = System.getenv(environmentalVariable)
        if (paths.isNullOrEmpty()) {
            //the env variable might not be defined
            // in this case use the alternative folders if there are any
            return alternatives.map { File(it) }
        }
        return paths.split(File.pathSeparatorChar)
            .filter { it.isNotEmpty() && it.contains('/') }.toList().map { File(it) }.filter { it.exists() }
    }

    val workingDir = File(System.getProperty(STRINGS[9]))

    /**
     * Two blocks with different keys fill the 56 slots; the first block's returned count is where
     * the second block starts, and the cast assumes every slot was filled.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(56)
        var count = decodeBlock("", 73, table, 0)
        count = decodeBlock("", 48, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each block starts with a 13 char segment; every following segment is prefixed by its length char
    private fun decodeBlock(block: String, key: Int, table: Array<String?>, start: Int): Int {
        // The first segment is 13 chars long ('\r'.code); each later length is read from the char
        // before it. With a 13-char segment, a length char of code 5 and 5 chars, index goes 0,
        // 13, 14, 19, two entries are written and start + 2 is returned.
        var count = start
        var segmentLength = '\r'.code
        var index = 0
        while (true) {
            table[count++] = decode(key, toKeyChars(block.substring(index, index + segmentLength)))
            index += segmentLength
            if (index >= block.length) {
                return count
            }
            segmentLength = block[index].code
            index++
        }
    }

    private fun toKeyChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char segments get this extra xor; longer segments pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x37).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles with period 7, so position 8 uses the index-1 mask 23; with key 73
            // that char is xored with 73 xor 23 = 94.
            val mask = when (index % 7) {
                0 -> 81
                1 -> 23
                2 -> 94
                3 -> 36
                4 -> 73
                5 -> 76
                else -> 55
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
