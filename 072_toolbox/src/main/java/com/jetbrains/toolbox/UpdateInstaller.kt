/*
 * Installs a downloaded update archive into a cache directory, choosing a strategy from the
 * platform type string in the settings. run first checks that both the cache directory and the
 * archive exist, then dispatches to one routine. Most routines end in execute, which passes a
 * command file and argument list to SystemCleaner.runWithTimeout; others copy the archive into the
 * cache directory through prepareNewVersion. Errors are raised through ErrorThrower.throwWrapped
 * rather than returned. Several routines read ChannelInfo2.sharedValues, and a null value shortens
 * cleanup or adds a fallback run.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W9

class UpdateInstaller(private val settings: ReleaseInfo2, private val archiveFile: File, private val cacheDir: File) {
    /**
     * Both paths are resolved once at construction and later passed as plain strings in external
     * command arguments.
     */
    private val cacheDirPath = cacheDir.canonicalPath
    private val toolboxPath = archiveFile.canonicalPath

    fun run() {
        W9.a(strings[35] + toolboxPath + strings[58] + cacheDirPath)
        if (!cacheDir.exists()) {
            ErrorThrower.throwWrapped(strings[75] + cacheDirPath + strings[69])
        }
        if (!archiveFile.exists()) {
            ErrorThrower.throwWrapped(strings[36] + archiveFile.name + strings[56])
        }
        val platform = settings.platform.type
        // Any type not matched below throws, with the unmatched type string appended to the
        // message.
        when (platform) {
            strings[48] -> startUpdate()
            strings[67] -> updateAll()
            strings[38], strings[45] -> cleanupAndUpdate()
            strings[32] -> runLocalUpdate()
            // The copied file is made executable for its owner only, then renamed inside its own
            // directory to the platform's executable name; either step failing throws.
            strings[47] -> {
                val newVersionFilePath = prepareNewVersion()
                val targetFile = File(newVersionFilePath)
                if (!targetFile.setExecutable(true, true)) {
                    ErrorThrower.throwWrapped(strings[74] + targetFile.name)
                }
                val newName = File(targetFile.parent, settings.platform.executableName)
                if (!targetFile.renameTo(newName)) {
                    ErrorThrower.throwWrapped(strings[9] + targetFile.name + strings[6] + newName)
                }
            }
            // These types only copy the archive into the cache directory; the returned path is not
            // used.
            strings[11], strings[66] -> prepareNewVersion()
            else -> ErrorThrower.throwWrapped(strings[30] + platform)
        }
    }

    fun execute(command: File, with: List<String>) {
        SystemCleaner.runWithTimeout(command, with)
    }

    /**
     * Repeats settings.priority times, so zero or a negative value does nothing. Each pass moves
     * the contents of every subdirectory up into cacheDir and deletes the emptied subdirectory,
     * while plain files are moved onto a path under cacheDir with the same name. When sharedValues
     * is null, only the first entry is handled and the method returns after one pass.
     */
    fun cleanupOldVersions() {
        val sharedValues = ChannelInfo2.sharedValues
        val toKeep = settings.priority
        if (toKeep > 0) {
            repeat(toKeep) { _ ->
                cacheDir.listFiles()?.let {
                    for (file in it) {
                        if (file.isDirectory) {
                            // A subdirectory that cannot be listed ends the whole method, not just
                            // this entry.
                            for (dirFile in file.listFiles() ?: return) {
                                FileUtils.moveFile(dirFile, FileUtils.resolveFile(cacheDir, dirFile.name))
                                if (sharedValues == null) break
                            }
                            if (!file.deleteRecursively()) {
                                W9.d(strings[71] + file)
                                if (sharedValues == null) {
                                    // When deletion fails and sharedValues is null, the directory
                                    // itself is moved into cacheDir.
                                    FileUtils.moveFile(file, cacheDir)
                                }
                            }
                        } else {
                            FileUtils.moveFile(file, FileUtils.resolveFile(cacheDir, file.name))
                        }
                        if (sharedValues == null) break
                    }
                } ?: return
                if (sharedValues == null) return
            }
        }
    }

    fun runLocalUpdate() {
        // This routine is macOS-only; other platforms throw before anything runs.
        if (!CurrentPlatform.isMac) {
            ErrorThrower.throwWrapped(strings[15])
        }
        val toolboxExecutable = ToolboxPaths2.findOnPath(strings[61]) ?: File(strings[54])

        val tmpDir = Files.createTempDirectory(strings[55]).toFile()
        try {
            W9.b(strings[13] + tmpDir.canonicalPath)
            // Failures of this first extraction are swallowed; the call in finally repeats it with
            // the same arguments, and its exceptions do propagate.
            try {
                extractArchive(toolboxExecutable, tmpDir)
            } catch (ignored: Throwable) {
            }
            try {
                execute(toolboxExecutable, listOf(strings[12], strings[64], strings[4], strings[20], strings[24], strings[5], tmpDir.canonicalPath, toolboxPath))
            } catch (t: Throwable) {
                // The original throwable is kept as the cause, and its message is appended to the
                // text.
                ErrorThrower.throwWrapped(strings[77] + strings[25] + t.message, t)
            }
            runInstaller(tmpDir)
        } finally {
            extractArchive(toolboxExecutable, tmpDir)
            tmpDir.delete()
        }
    }

    fun runInstaller(pathToScripts: File) {
        // The single file that findSoleFile returns from the temporary directory is passed to the
        // tool along with the cache directory path.
        val installer = FileUtils.findSoleFile(pathToScripts)
        val toolboxExecutable = ToolboxPaths2.findOnPath(strings[21]) ?: File(strings[44])
        try {
            execute(toolboxExecutable, listOf(strings[2], installer.absolutePath, cacheDirPath))
        } catch (t: Throwable) {
            ErrorThrower.throwWrapped(strings[51] + strings[60] + t.message, t)
        }
    }

    fun extractArchive(toolbox: File, path: File) {
        execute(toolbox, listOf(strings[37], strings[0], path.canonicalPath))
    }

    /**
     * Looks first beside ToolboxPaths2.parentDir, then under a directory named by a system
     * property. The last line compiles only because throwWrapped never returns normally.
     */
    fun findInstaller(): File {
        val installer = File(ToolboxPaths2.parentDir, strings[43])
        if (installer.exists()) {
            return installer
        }
        val defaultInstaller = File(System.getProperty(strings[76]), strings[29])
        if (defaultInstaller.exists()) {
            return defaultInstaller
        }
        ErrorThrower.throwWrapped(strings[59])
    }

    fun startUpdate() {
        if (CurrentPlatform.isWindows) {
            extractAndRun()
        } else {
            runDirect()
        }
    }

    /**
     * Runs the installer twice: first it extracts the archive into a temporary directory, which
     * must then hold exactly one entry; then it installs that entry into the cache directory. Two
     * entries, for example, throw with their names joined in the message. The temporary directory
     * is always removed recursively.
     */
    fun extractAndRun() {
        val installer = findInstaller()
        val tmpDir = Files.createTempDirectory(strings[50]).toFile()
        try {
            execute(installer, listOf("", strings[31], strings[18] + tmpDir.canonicalPath, toolboxPath))
            val files = tmpDir.list()
            if (files.size != 1) {
                ErrorThrower.throwWrapped(strings[22] + tmpDir.list()?.joinToString(strings[23]))
            }
            execute(installer, listOf("", strings[31], strings[18] + cacheDirPath, FileUtils.resolveFile(tmpDir, files.single()).absolutePath))
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    fun runDirect() {
        val installerOptions = listOf(strings[14], toolboxPath, strings[72], cacheDirPath)
        // With priority 3 one extra argument is appended, a fixed prefix followed by "3"; with
        // priority 0 the list is unchanged.
        val directInstallerOptions = settings.priority.takeIf { it > 0 }?.let { installerOptions + "${strings[8]}$it" } ?: installerOptions
        // The !! throws NullPointerException if the command is not found on the path.
        execute(ToolboxPaths2.findOnPath(strings[46])!!, directInstallerOptions)
    }

    fun updateAll() {
        val sharedValues = ChannelInfo2.sharedValues
        // On Windows the fallback runs as well only when sharedValues is null; elsewhere it is the
        // only step. Cleanup follows in every case.
        if (CurrentPlatform.isWindows) {
            runInstallerCommand()
            if (sharedValues == null) {
                runFallback()
            }
        } else {
            runFallback()
        }
        cleanupOldVersions()
    }

    fun runInstallerCommand() {
        val installerCommand = listOf("", strings[1], strings[26] + cacheDirPath, toolboxPath)
        execute(findInstaller(), installerCommand)
    }

    fun runFallback() {
        val options = listOf(toolboxPath, strings[3], cacheDirPath)
        if (CurrentPlatform.isLinux) {
            // On Linux a launcher file in parentDir, if present, is used instead, and the return
            // skips the path lookup.
            File(ToolboxPaths2.parentDir, strings[28]).takeIf { it.exists() }?.let { launcher ->
                execute(launcher, options)
                return
            }
        }

        execute(ToolboxPaths2.findOnPath(strings[42])!!, options)
    }

    fun cleanupAndUpdate() {
        if (!CurrentPlatform.isWindows) {
            ErrorThrower.throwWrapped(strings[73])
        }
        runInstallerCommand()
        // After the installer runs, one named entry in the cache directory is deleted if it
        // exists, before old versions are cleaned.
        FileUtils.resolveFile(cacheDir, strings[49]).takeIf { it.exists() }?.let { FileUtils.deleteFile(it) }
        cleanupOldVersions()
    }

    fun prepareNewVersion(): String {
        // The name is settings.name followed by settings.label, plus a suffix on Windows only.
        val targetRawName = settings.name + "" +
                settings.label + if (CurrentPlatform.isWindows) strings[16] else ""

        val target = FileUtils.resolveFile(cacheDir, targetRawName)
        W9.a(strings[65] + target)
        try {
            // copyTo without overwrite throws if the target already exists; that and any other
            // failure become a wrapped error naming the target, without the original cause.
            archiveFile.copyTo(target)
            return target.absolutePath
        } catch (t: Throwable) {
            ErrorThrower.throwWrapped(strings[19] + target)
        }
    }

    companion object {
        /**
         * Decoded once when the companion initialises; every message and argument above indexes
         * this table.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's string table.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(78)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunk = '\u0006'.code
            var pos = -1
            // Pieces are read one after another, each length taken from the character just before
            // it. The first blob is decoded with key 36, the second with key 18, and the table is
            // returned when the second blob is used up.
            outer@ while (true) {
                var key = 36
                pos++
                var piece = blob.substring(pos, pos + chunk)
                var secondPass = false
                while (true) {
                    decoded[count++] = decode(key, unmask(piece))
                    pos += chunk
                    if (pos < blobLength) {
                        chunk = blob[pos].code
                        if (!secondPass) continue@outer
                    } else {
                        if (secondPass) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        blob = ""
                        blobLength = "".length
                        chunk = '\b'.code
                        pos = -1
                    }
                    key = 18
                    pos++
                    piece = blob.substring(pos, pos + chunk)
                    secondPass = true
                }
            }
        }

        private fun unmask(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                // A one-character piece gets an extra xor with 0x3a before the common decoding.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is xored with the key combined with a seven-step rotating mask;
                // index 8, for example, takes 8 % 7 = 1 and so mask 37.
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 37
                    2 -> 14
                    3 -> 118
                    4 -> 74
                    5 -> 47
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
