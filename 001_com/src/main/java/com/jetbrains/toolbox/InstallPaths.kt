/*
 * Works out the per-platform locations the program uses: home, data, settings, tools, runtime
 * state, backup, updates, cache, config, root and versions directories. Each one is computed once,
 * when the object is first accessed. Platform-dependent values branch on Settings.instance's OS
 * checks and often prefer an environment variable or system property, falling back to a path under
 * the home directory. Where a branch ends in error, an unrecognized OS makes initialization throw.
 * All names and path segments come from an encoded table that is decoded first, and findExecutable
 * looks up programs by direct path, then along the search path.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok

import java.io.File

object InstallPaths {
    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * This must stay below the string table, because Kotlin runs object initializers in textual
     * order, and moving it above would read the table before it is assigned.
     */
    val homeDir = File(System.getProperty(strings[32]))
    /**
     * On Windows and Linux an environment variable wins if set; otherwise a table suffix is
     * appended to the canonical home path.
     */
    private val dataDirPath = when {
        Settings.instance.isWindowsOs() -> System.getenv(strings[43]) ?: "${homeDir.canonicalPath}${strings[15]}"
        Settings.instance.isMacOs() -> "${homeDir.canonicalPath}${strings[18]}"
        Settings.instance.isLinuxOs() -> System.getenv(strings[24]) ?: "${homeDir.canonicalPath}${strings[56]}"
        else -> error(strings[14])
    }

    private val settingsDir = File(dataDirPath).resolveFile(strings[38]).resolveFile(strings[13])
    private val settingsDirPath = settingsDir.absolutePath
    /**
     * On macOS this is a fixed absolute path rather than one under home. It is also appended to
     * existingDirs.
     */
    val toolsDir = when {
        Settings.instance.isLinuxOs() -> homeDir.resolveFile(strings[12]).resolveFile(strings[52]).resolveFile(strings[30])
        Settings.instance.isWindowsOs() -> File(dataDirPath).resolveFile(strings[28]).resolveFile(strings[48]).resolveFile(strings[41]).resolveFile(strings[17])
        Settings.instance.isMacOs() -> File(strings[26])
        else -> error(strings[31])
    }
    val runtimeDirPath = when {
        Settings.instance.isWindowsOs() -> ok.a(oj.F) ?: "${homeDir.canonicalPath}${strings[3]}"
        Settings.instance.isMacOs() -> "${homeDir.canonicalPath}${strings[7]}"
        Settings.instance.isLinuxOs() -> System.getenv(strings[51]) ?: "${homeDir.canonicalPath}${strings[54]}"
        else -> error(strings[31])
    }
    private val extraPath = when {
        Settings.instance.isWindowsOs() -> ok.a(oj.E) ?: "${homeDir.canonicalPath}${strings[21]}"
        else -> ""
    }

    /**
     * The state and backup directories append the same two segments to different bases.
     */
    val stateDir = File(runtimeDirPath).resolveFile(strings[25]).resolveFile(strings[10])
    val backupDir = File(extraPath).resolveFile(strings[25]).resolveFile(strings[10])
    val stateDirPath: String = stateDir.absolutePath

    val updatesDir = when {
        Settings.instance.isLinuxOs() -> File(System.getenv(strings[4]) ?: "${homeDir.canonicalPath}${strings[29]}")
        Settings.instance.isMacOs() -> homeDir.resolveFile(strings[55]).resolveFile(strings[49])
        // On Windows, updates share the state directory instead of having a location of their own.
        Settings.instance.isWindowsOs() -> stateDir
        else -> error(strings[31])
    }

    private val cacheDir = when {
        Settings.instance.isLinuxOs() -> File(System.getenv(strings[42]) ?: "${strings[50]}${System.getProperty(strings[46])}")
        Settings.instance.isMacOs() -> homeDir.resolveFile(strings[37]).resolveFile(strings[53])
        Settings.instance.isWindowsOs() -> homeDir
        else -> error(strings[31])
    }
    val configDir = homeDir.resolveFile(strings[1])
    val rootDir: File = when {
        // Windows takes the parent of the config directory from Settings, macOS climbs two levels
        // above a system property's path, and other systems use the property unchanged.
        Settings.instance.isWindowsOs() -> Settings.instance.configDir.parentFile
        Settings.instance.isMacOs() -> File(System.getProperty(strings[22])).parentFile.parentFile
        else -> File(System.getProperty(strings[44]))
    }

    val versionsDir = if (Settings.instance.isMacOs()) {
        rootDir.resolveFile(strings[23]).resolveFile(strings[39]).resolveFile(strings[8])
    } else {
        rootDir.resolveFile(strings[40])
    }


    /**
     * As a getter, this rereads the environment on every access, whereas existingDirs is fixed at
     * initialization.
     */
    val candidateDirs: List<File>
        get() = resolveEnvDirs(strings[47],
            strings[2], strings[0]
        )
    /**
     * The same child name is appended to each candidate and only existing results are kept;
     * toolsDir is then added last whether or not it exists.
     */
    val existingDirs = candidateDirs.map {
        File(it, strings[35])
    }
        .filter { it.exists() } + toolsDir

    val tempDir = File(System.getProperty(strings[34]))

    /**
     * A path that exists as given, relative to the working directory, is returned at once;
     * otherwise search-path entries are scanned in order, and null is returned when none match.
     */
    fun findExecutable(executable: String): File? {
        val file = File(executable)
        if (file.exists()) {
            return file
        }
        val systemPaths = System.getenv(strings[20])
        systemPaths.split(File.pathSeparator).forEach { dir ->
            var candidate = File(dir, executable)
            // Extensions are tried in listed order, and the first existing file is returned.
            if (Settings.instance.isWindowsOs()) {
                // On Windows, also try the executable with each listed extension appended
                System.getenv(strings[19]).split(File.pathSeparator).forEach { extension ->
                    candidate = File(dir, executable + extension)
                    if (candidate.exists()) {
                        return candidate
                    }
                }
            }
            if (candidate.exists()) {
                return candidate
            }
        }
        return null
    }

    /**
     * Defaults are used only when the variable is unset or empty. For example, with a Unix value
     * "a:/x:/x:", "a" and the blanks are dropped and duplicates are merged, giving just /x if it
     * exists. If nothing survives the filters, the result is an empty list, not the defaults.
     */
    private fun resolveEnvDirs(env: String, vararg defaults: String) = System.getenv(env)
        ?.takeIf { it.isNotEmpty() }
        ?.split(File.pathSeparatorChar)
        ?.filter { s -> s.isNotEmpty() && s.contains('/') }
        ?.distinct()
        ?.map { File(it) }
        ?.filter { it.exists() }
        ?: defaults.map { File(it) }

    /**
     * The second block starts at the index the first returns, so the two blocks fill the 57 slots
     * end to end, which the unchecked cast depends on.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(57)
        val next = decodeBlock("", 10, 37, result, 0)
        decodeBlock("", 7, 75, result, next)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Each block holds length-prefixed segments; the first segment's length is given separately
    private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        // Each segment is decoded into the next slot; the character right after it gives the next
        // segment's length, and the next free index is returned once the data runs out.
        var index = start
        var length = firstLength
        var position = 0
        while (true) {
            target[index++] = decodeChars(key, toChars(data.substring(position, position + length)))
            position += length
            if (position >= data.length) {
                return index
            }
            length = data[position].code
            position++
        }
    }

    private fun toChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Single-character segments get an extra xor before the shared decoding step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x46).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions. For example, at index 8 the mask is 78, so with
            // key 37 the character is xored with 37 xor 78 = 107.
            val mask = when (index % 7) {
                0 -> 80
                1 -> 78
                2 -> 108
                3 -> 83
                4 -> 6
                5 -> 43
                else -> 70
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
