/*
 * Starts an installed application as a separate process, picking a launch route from the item's
 * customization and the operating system. On macOS, launch tries the directory-based route first
 * and falls back to the other routes if it throws. After that, an explicit executable path wins,
 * then the archive type chooses between the directory route and the single-executable folder
 * route, and any other type raises an error. Every route ends in startProcess, which hands
 * PermissionManager the file, arguments, parent directory and environment. Messages come from a
 * companion table that is decoded once, when the class is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Holds the item to start and the settings store, which is read only when choosing the elevation
 * level.
 */
class AppLauncher(private val app: InstalledItem, private val registry: FileSettingsStore) {

    /**
     * The order of the checks matters: on macOS any Throwable from the directory route is logged
     * and swallowed, so the routes below still run; on other systems the directory route is
     * reached only for Dmg archives.
     */
    fun launch(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = mapOf()) {
        Logger.info(strings[10] + app.details + strings[11] + app.key + strings[26] + app.details.version())

        if (OsType.isMac) {
            try {
                launchFromDirectory(arguments, wait, background, additionalEnvironment)
                return
            } catch (exception: Throwable) {
                Logger.info(strings[19] + app.installDir + strings[21] + exception.message)
            }
        }

        val customization = app.details.customization()

        val executable = customization.executablePath()
        // A non-empty explicit path skips the archive-type dispatch entirely and is resolved
        // against the item key directory.
        if (executable != "") {
            launchExecutable(executable, arguments, wait, additionalEnvironment)
            return
        }

        if (customization.archiveType() == com.jetbrains.toolbox.serialization.ArchiveType.Dmg) {
            launchFromDirectory(arguments, wait, background, additionalEnvironment)
            return
        }

        if (customization.archiveType() == com.jetbrains.toolbox.serialization.ArchiveType.Run || customization.archiveType() == com.jetbrains.toolbox.serialization.ArchiveType.Copy)  {
            launchFromFolder(arguments, wait, additionalEnvironment)
            return
        } else {
            // Unsupported archive types log the customization id and then go to ErrorReporter, so
            // no process is started for them.
            Logger.c(strings[4] + customization.id())
            ErrorReporter.throwWithCause(strings[14] + customization.archiveType() + strings[6])
        }
    }

    fun launchDefault() {
        launch(emptyList())
    }

    /**
     * Checks that the path exists first, so a missing project fails here instead of being handed
     * to the application.
     */
    fun launchProject(projectPath: String) {
        if (!File(projectPath).exists()) {
            throw Exception(strings[17] + projectPath)
        }
        launch(listOf(projectPath))
    }

    /**
     * The URL is passed on unchecked, as the only argument.
     */
    fun launchUrl(url: String) {
        launch(listOf(url))
    }

    /**
     * Requires macOS and an existing key directory, then resolves the bundle: with searchInside it
     * is the single file found inside, otherwise the directory itself, provided its path ends with
     * strings[29]. It then tries three things in turn: a background binary, an explicit
     * executable, and finally the fixed launcher command.
     */
    private fun launchFromDirectory(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OsType.isMac) {
            ErrorReporter.throwWithCause(strings[23])
        }
        val locationDir = File(app.key)
        if (!locationDir.exists()) {
            ErrorReporter.throwWithCause(strings[9] + locationDir.canonicalPath)
        }

        val search = if (app.details.customization().searchInside()) FileUtils.findSingleFile(locationDir) else if (locationDir.canonicalPath.endsWith(strings[29])) {
            locationDir
        } else {
            ErrorReporter.throwWithCause(strings[8] + locationDir.canonicalPath)
        }

        Logger.a(strings[27] + search)

        // In background mode, default arguments are prepended only when the caller passed
        // arguments; with none, the binary starts with an empty list.
        if (background) {
            val backendPath = BinaryLocator.findExecutable(app.installDir)
            if (backendPath != null) {
                if (arguments.isNotEmpty()) {
                    startProcess(backendPath, app.details.customization().defaultArguments() + arguments, wait, additionalEnvironment = additionalEnvironment)
                } else {
                    startProcess(backendPath, emptyList(), wait, additionalEnvironment = additionalEnvironment)
                }
                return
            }
        }

        val explicitExecutable = app.details.customization().executablePath()
        if (explicitExecutable.isNotEmpty()) {
            var backendPath: File? = FileUtils.resolveInside(app.installDir, app.details.customization().executablePath())
            // If the resolved explicit path is missing, the same binary lookup used for background
            // launches is tried; if that gives null too, control falls through to the launcher
            // command.
            if (!backendPath.exists()) {
                backendPath = BinaryLocator.findExecutable(app.installDir)
            }
            if (backendPath != null) {
                startProcess(backendPath, app.details.customization().defaultArguments() + arguments, wait, additionalEnvironment = additionalEnvironment)
                return
            }
        }

        // The process started is the fixed file strings[1], not the bundle; the bundle path is the
        // second element of its argument list.
        val command = mutableListOf(strings[25], search.canonicalPath)

        // Example: with defaults [a] and arguments [p], the list becomes [strings[25], bundle,
        // strings[0], a, p]; with no arguments it stays at the first two elements, and the
        // defaults are left out.
        if (arguments.isNotEmpty()) {
            command.add(strings[0])
            command.addAll(app.details.customization().defaultArguments())
            command.addAll(arguments)
        }

        startProcess(File(strings[1]), command, wait, additionalEnvironment = additionalEnvironment)
    }

    private fun launchExecutable(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The executable path is resolved relative to the item key directory, and the default
        // arguments come before the caller's.
        startProcess(FileUtils.resolveFile(File(app.key), execPath), app.details.customization().defaultArguments() + arguments, wait, additionalEnvironment = additionalEnvironment)
    }

    /**
     * Windows only: the key directory must hold exactly one entry accepted by DirectoryFilter2.
     * Zero entries, several entries, or a failed listing (null) are logged and reported.
     */
    private fun launchFromFolder(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OsType.isWindows) {
            ErrorReporter.throwWithCause(strings[28])
        }

        val locationDir = File(app.key)
        if (!locationDir.exists()) {
            ErrorReporter.throwWithCause(strings[7] + locationDir.canonicalPath)
        }

        val candidates = locationDir.listFiles(DirectoryFilter2)

        if (candidates == null || candidates.size != 1) {
            // When the listing is null, joinToString is skipped and string concatenation appends
            // the text "null" after strings[16].
            val errorMessage = candidates?.joinToString(separator = strings[12]).let { strings[16] + it }
            Logger.a(errorMessage)
            ErrorReporter.throwWithCause(errorMessage)
        }

        val executable = candidates.single()
        Logger.a(strings[3] + executable)
        startProcess(executable, app.details.customization().defaultArguments() + arguments, wait, additionalEnvironment = additionalEnvironment)
    }

    /**
     * The working directory is always the executable's parent. With wait set, the timeout call is
     * used and no run level is passed; otherwise resolveRunLevel decides the elevation.
     */
    private fun startProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        val parent = path.parentFile
        if (wait) {
            PermissionManager.executeWithTimeout(path, arguments, parent, additionalEnvironment)
        } else {
            PermissionManager.executeAs(path, arguments, parent, additionalEnvironment, resolveRunLevel())
        }
    }

    /**
     * Pinned items always run as administrator; otherwise the per-item setting decides, and an
     * item with no stored settings runs as the user.
     */
    private fun resolveRunLevel(): ExecutionMode {
        if (app.isPinned) {
            return ExecutionMode.RunAsAdministrator
        }
        val wantsElevation = registry.settingsFor(app)?.runAsAdministrator() ?: return ExecutionMode.RunAsUser
        return if (wantsElevation) ExecutionMode.RunAsAdministrator else ExecutionMode.RunAsUser
    }

    companion object {
        // Strings are stored XOR-encoded in length-prefixed chunks, split over two blocks with different keys.
        private val strings: Array<String> = arrayOfNulls<String>(30).let { table ->
            val count = decodeChunks("", 6, 119, table, 0)
            decodeChunks("", 48, 58, table, count)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Reads chunkLength characters, decodes them into target[count], and then uses the code of
         * the character after the chunk as the next chunk's length. For example, with firstLength
         * 3, characters 0 to 2 form the first chunk, character 3 gives the next length, and the
         * next chunk starts at 4. It returns the next free slot, so the second call continues the
         * table.
         */
        private fun decodeChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                target[count++] = decodeString(key, toXorChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= data.length) return count
                chunkLength = data[position].code
            }
        }

        /**
         * Chunks of a single character get an extra XOR with 0x18 before the per-position
         * decoding.
         */
        private fun toXorChars(value: String): CharArray = value.toCharArray().also { chars ->
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
        }

        /**
         * Each character is XORed with the key combined with a value that repeats every seven
         * positions; for example, index 8 uses the entry for 8 % 7 = 1. The result is interned.
         */
        private tailrec fun decodeString(key: Int, chars: CharArray, index: Int = 0): String {
            if (chars.size <= index) return String(chars).intern()
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 0x3e
                1 -> 0x30
                2 -> 0x03
                3 -> 0x4d
                4 -> 0x52
                5 -> 0x64
                else -> 0x18
            })).toChar()
            return decodeString(key, chars, index + 1)
        }
    }
}
