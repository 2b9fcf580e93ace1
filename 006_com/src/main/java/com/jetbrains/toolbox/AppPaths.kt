/*
 * Builds, once when the object is first used, a fixed set of platform-dependent directories and
 * paths, and offers helpers that look up executables and directory lists from the environment. The
 * first init block fills a string table. The second init block reads that table for property
 * names, environment-variable names and path fragments. Declaration order matters: the table is
 * filled before any path is derived, and later paths build on earlier ones (userDataPath feeds
 * dataDir and the Windows toolboxDir; localDataPath and configPath feed binDir and stateDir). On
 * an unrecognised platform initialization fails through error.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import java.io.File

// ---------------------------------------------------------------------------
// Application paths and directory layout that are constant for the lifetime
// of the application run.
// ---------------------------------------------------------------------------
object AppPaths {
    /**
     * Filled in order by decodeSegment through the shared index i; any slot it does not reach
     * keeps its initial value.
     */
    private val _t = Array(57) { "" }

    init {
        // Only a one-character string gets its single char xored with 0x41 here; longer strings
        // pass through unchanged before decodeString.
        fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x41).toChar()
            return chars
        }

        fun decodeString(keyChar: Int, keyChars: CharArray): String {
            for (i in keyChars.indices) {
                // The mask cycles through seven values by position, and each char is xored with
                // keyChar xor mask; for example, index 0 with key 8 uses 8 xor 114 = 122.
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 62
                    2 -> 56
                    3 -> 125
                    4 -> 78
                    5 -> 23
                    else -> 65
                }
                keyChars[i] = (keyChars[i].code xor (keyChar xor mask)).toChar()
            }
            // intern returns the canonical shared instance for equal contents.
            return String(keyChars).intern()
        }

        // A shared write index for both decodeSegment calls, so the second segment continues
        // filling the table where the first stopped.
        var i = 0

        // Each segment is a run of chunks; the char after a chunk gives the length of the next one.
        fun decodeSegment(data: String, key: Int, firstLength: Int) {
            var chunkLength = firstLength
            // pos starts at -1 and is incremented before each chunk, so the first chunk starts at
            // 0 and each later chunk starts just past its length char; with firstLength 3 the
            // first chunk is [0,3), data[3] gives length L, and the next chunk is [4,4+L).
            var pos = -1
            while (true) {
                pos++
                _t[i++] = decodeString(key, toKeyChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
        }

        // The first segment uses key 8 with an initial chunk length of 10, and the second uses key
        // 10 with an initial length of 7.
        decodeSegment("", 8, '\n'.code)
        decodeSegment("", 10, '\u0007'.code)
    }

    val toolboxHome: File
    private val userDataPath: String
    private val dataDir: File
    private val dataDirPath: String?
    val toolboxDir: File
    val localDataPath: String
    private val configPath: String
    val binDir: File
    val stateDir: File
    val binDirPath: String
    val sharedDir: File
    private val backupDir: File
    val updateDir: File
    val installRoot: File
    val installDataDir: File
    val searchDirs: List<File>
    val workingDir: File

    init {
        // Every later use of canonicalPath resolves this directory, and getCanonicalPath can throw
        // IOException during initialization.
        toolboxHome = File(System.getProperty(_t[38]))

        // -- User data path (platform defaults) --
        userDataPath = when {
            // Windows and Linux prefer an environment variable and fall back to toolboxHome plus a
            // suffix; macOS always uses the suffix.
            Capabilities.isWindows() ->
                System.getenv(_t[24]) ?: (toolboxHome.canonicalPath + _t[7])

            Capabilities.isMac() ->
                "${toolboxHome.canonicalPath}${_t[3]}"

            Capabilities.isLinux() ->
                System.getenv(_t[46]) ?: (toolboxHome.canonicalPath + _t[32])

            else -> error(_t[33])
        }

        // -- Data dir --
        dataDir =
            FileUtils.resolveChild(
                FileUtils.resolveChild(File(userDataPath), _t[34]),
                _t[21]
            )
        dataDirPath = dataDir.absolutePath

        // -- Toolbox dir --
        toolboxDir = if (Capabilities.isLinux()) {
            FileUtils.resolveChild(
                FileUtils.resolveChild(
                    FileUtils.resolveChild(toolboxHome, _t[12]),
                    _t[42]
                ),
                _t[40]
            )
        } else if (Capabilities.isWindows()) {
            FileUtils.resolveChild(
                FileUtils.resolveChild(
                    FileUtils.resolveChild(
                        FileUtils.resolveChild(File(userDataPath), _t[41]),
                        _t[18]
                    ),
                    _t[37]
                ),
                _t[25]
            )
        } else if (Capabilities.isMac()) {
            File(_t[28])
        } else {
            error(_t[56])
        }

        // -- Local data path (platform defaults) --
        localDataPath = when {
            // On Windows the value comes from ok.a(oj.F), falling back to a suffix of toolboxHome
            // when that returns null.
            Capabilities.isWindows() ->
                ok.a(oj.F) ?: (toolboxHome.canonicalPath + _t[8])

            Capabilities.isMac() ->
                "${toolboxHome.canonicalPath}${_t[19]}"

            Capabilities.isLinux() ->
                System.getenv(_t[54]) ?: (toolboxHome.canonicalPath + _t[27])

            else -> error(_t[56])
        }

        // -- Config path (Windows only) --
        configPath = if (Capabilities.isWindows()) {
            ok.a(oj.E) ?: (toolboxHome.canonicalPath + _t[26])
        } else ""

        // -- Bin / state dirs --
        binDir = FileUtils.resolveChild(
            FileUtils.resolveChild(File(localDataPath), _t[36]),
            _t[55]
        )
        // Uses the same two child names as binDir, but under configPath instead of localDataPath.
        stateDir = FileUtils.resolveChild(
            FileUtils.resolveChild(File(configPath), _t[36]),
            _t[55]
        )
        binDirPath = binDir.absolutePath

        // -- Shared dir --
        sharedDir = if (Capabilities.isLinux()) {
            File(System.getenv(_t[22]) ?: (toolboxHome.canonicalPath + _t[31]))
        } else if (Capabilities.isMac()) {
            FileUtils.resolveChild(
                FileUtils.resolveChild(toolboxHome, _t[43]),
                _t[14]
            )
        } else if (Capabilities.isWindows()) {
            // On Windows sharedDir is the very same File instance as binDir.
            binDir
        } else {
            error(_t[56])
        }

        // -- Backup dir --
        backupDir = if (Capabilities.isLinux()) {
            // Without the environment variable, Linux joins table entry 0 with the value of a
            // system property.
            File(System.getenv(_t[35]) ?: (_t[0] + System.getProperty(_t[10])))
        } else if (Capabilities.isMac()) {
            FileUtils.resolveChild(
                FileUtils.resolveChild(toolboxHome, _t[9]),
                _t[48]
            )
        } else if (Capabilities.isWindows()) {
            // On Windows the backup directory is toolboxHome itself.
            toolboxHome
        } else {
            error(_t[56])
        }

        // -- Update dir --
        updateDir = FileUtils.resolveChild(toolboxHome, _t[4])

        // -- Install root & data dir --
        installRoot = when {
            // Windows takes the parent of Capabilities.dataDirectory, macOS goes two levels up
            // from a property path, and every other platform uses the property path directly.
            Capabilities.isWindows() ->
                Capabilities.dataDirectory.parentFile

            Capabilities.isMac() ->
                File(System.getProperty(_t[49])).parentFile.parentFile

            else ->
                File(System.getProperty(_t[5]))
        }

        installDataDir = if (Capabilities.isMac()) {
            FileUtils.resolveChild(
                FileUtils.resolveChild(
                    FileUtils.resolveChild(installRoot, _t[44]),
                    _t[16]
                ),
                _t[2]
            )
        } else {
            FileUtils.resolveChild(installRoot, _t[39])
        }

        // -- Search dirs --
        searchDirs = candidateDirs
            .map { File(it, _t[52]) }
            .filter { it.exists() } + toolboxDir

        // -- Working dir --
        workingDir = File(System.getProperty(_t[51]))
    }

    /**
     * Looks up [executable] as a path first, then in every entry of a path
     * list read from the environment.
     *
     * On Windows, each entry is tried with every extension from a second
     * environment list instead of the bare name.
     */
    fun findExecutable(executable: String): File? {
        fun String.toChildFile(child: String) = File(this, child)
        fun String.toFile() = File(this)

        // A name that already exists as a path is returned before any search.
        val exe = executable.toFile()
        if (exe.exists()) return exe
        // Path-list entries are tried in order, and the first existing candidate is returned.
        System.getenv(_t[17]).split(File.pathSeparator).forEach { path ->
            var file = path.toChildFile(executable)
            if (Capabilities.isWindows()) {
                System.getenv(_t[45]).split(File.pathSeparator).forEach {
                    file = path.toChildFile("$executable$it")
                    if (file.exists()) return file
                }
            }
            if (file.exists()) return file
        }
        return null
    }

    /**
     * Collect unique absolute directories from a path-list env var, filtering to
     * existing ones; falls back to [default] when the variable is unset or empty.
     */
    private fun getPathEnvDirs(env: String, vararg default: String): List<File> {
        fun String.toFile() = File(this)

        // A set but fully filtered variable yields an empty list, not the defaults, and the
        // defaults are never checked for existence; toSet drops duplicates in first-seen order, so
        // "/a::/a:rel:/b" becomes /a and /b before the existence filter.
        return System.getenv(env).takeIf { it.isNullOrEmpty().not() }
            ?.split(File.pathSeparatorChar)
            ?.filter { it.isNotEmpty() && it.startsWith('/') }
            ?.toSet()
            ?.map { it.toFile() }
            ?.filter(File::exists) ?: default.map { it.toFile() }
    }

    /**
     * Recomputed from the environment on every access, with two table entries as fallbacks.
     */
    val candidateDirs: List<File>
        get() = getPathEnvDirs(_t[11], _t[6], _t[29])
}
