/*
 * Starts a product's process by choosing a strategy from its launch settings. A non-empty targetId
 * resolves an executable inside options.path; otherwise sourceId picks either the macOS installer
 * route or the Windows directory scan, and any other source is logged and raised through
 * ErrorReporter2. Every successful route ends in launchProcess, which runs in the executable's
 * parent directory as either a background process with a timeout or a user process whose admin
 * mode comes from resolveRunMode. Messages and keys come from the strings table, which the
 * companion object's init builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sF
import kotlin.b.sU
import org.tinylog.a.W7

class ProcessLauncher(private val options: ProductDescriptor, private val resolver: FileDataStore) {

    /**
     * targetId is checked before sourceId, so a descriptor that has both always goes through
     * launchInDirectory.
     */
    fun launch(cli: List<String>, isBackgroundProcess: Boolean = false, useExtract: Boolean = false, envs: Map<String, String> = mapOf()) {
        W7.i.b(strings[23] + options.handle + strings[22] + options.path + strings[31] + options.handle.summary)
        val guid = options.handle.launchSettings.targetId
        if (guid != "") {
            launchInDirectory(guid, cli, isBackgroundProcess, envs)
        } else if (options.handle.launchSettings.sourceId == strings[26]) {
            launchInstaller(cli, isBackgroundProcess, useExtract, envs)
        } else if (options.handle.launchSettings.sourceId == strings[9] || options.handle.launchSettings.sourceId == strings[6]) {
            launchFromDirectory(cli, isBackgroundProcess, envs)
        } else {
            // The raw settings are logged before the throw, so the log records the whole settings
            // object that failed.
            W7.i.d(strings[24] + options.handle.launchSettings.raw)
            ErrorReporter2.throwWrapped(strings[21] + options.handle.launchSettings.sourceId + strings[13])
        }
    }

    fun runDefault() {
        launch(emptyList())
    }

    /**
     * A missing file raises a plain Exception here rather than going through ErrorReporter2.
     */
    fun launchFile(fileName: String) {
        if (File(fileName).exists()) {
            launch(listOf(fileName))
        } else {
            throw Exception(strings[27] + fileName)
        }
    }

    @Suppress("unused")
    fun launchPath(path: String) {
        launch(listOf(path))
    }

    /**
     * Only foreground launches call this. If the stored entry is absent, or it lacks the checked
     * key, the result is RunAsUser; a present but null boolean is logged and also yields
     * RunAsUser.
     */
    private fun resolveRunMode(): ExecutionMode {
        // Comparing with true lets a null or false value fall through to the stored entry.
        if (options.enabled == true) {
            return ExecutionMode.RunAsAdministrator
        }
        val entry = resolver.loadEntry(options)
        if (entry != null) {
            if (DataStore.reader.hasKey(entry, strings[19])) {
                val asAdmin = DataStore.reader.readBoolean(entry, strings[34])
                return if (asAdmin == null) {
                    W7.i.d(strings[1] + options.location.displayName)
                    ExecutionMode.RunAsUser
                } else {
                    if (asAdmin) {
                        ExecutionMode.RunAsAdministrator
                    } else {
                        ExecutionMode.RunAsUser
                    }
                }
            }
        }
        return ExecutionMode.RunAsUser
    }

    private fun launchInstaller(
        cli: List<String>,
        isBackgroundProcess: Boolean,
        useExtract: Boolean,
        envs: Map<String, String>
    ) {
        if (PlatformInfo.instance.isMac()) {
            val directory = File(options.path)
            if (directory.exists()) {
                var toLaunch = directory
                // When this setting reads as true (JsonDsl.getBoolean is given true as its second
                // argument), the target is the directory's single child; otherwise the directory
                // itself is launched once its canonical path passes the b check.
                if (JsonDsl.getBoolean(options.handle.launchSettings.raw.get(strings[3]), true)) {
                    toLaunch = FileCopier.findOnlyChild(directory)
                } else {
                    val appBundlePath = directory.canonicalPath
                    if (!appBundlePath.b(strings[32])) {
                        ErrorReporter2.throwWrapped(strings[17] + directory.canonicalPath)
                    }
                }

                W7.i.a(strings[2] + toLaunch)
                // With extraction on and a resolvable path, the resolved file runs directly.
                // Dependencies are prepended only when cli is non-empty, so an empty cli passes no
                // arguments at all. A null resolution falls through to the fixed launcher below.
                if (useExtract) {
                    val resolvePath = SymlinkResolver.instance.resolve(options.directory)
                    if (resolvePath != null) {
                        val finalArgs = if (cli.isNotEmpty()) {
                            options.handle.launchSettings.dependencies + cli
                        } else emptyList()
                        launchProcess(resolvePath, finalArgs, isBackgroundProcess, envs)
                        return
                    }
                }
                // The launcher always gets strings[10] and the target path; the separator,
                // dependencies and cli follow only when cli is non-empty.
                val appLauncherArguments = sU.c(
                    *arrayOf(
                        strings[10],
                        toLaunch.canonicalPath
                    )
                )
                if (cli.isNotEmpty()) {
                    appLauncherArguments.add(strings[11])
                    appLauncherArguments.addAll(options.handle.launchSettings.dependencies)
                    appLauncherArguments.addAll(cli)
                }
                launchProcess(File(strings[30]), appLauncherArguments, isBackgroundProcess, envs)
            } else {
                ErrorReporter2.throwWrapped(strings[14] + directory.canonicalPath)
            }
        } else {
            ErrorReporter2.throwWrapped(strings[16])
        }
    }

    private fun launchInDirectory(
        guid: String,
        cli: List<String>,
        isBackgroundProcess: Boolean,
        envs: Map<String, String>
    ) {
        val resolved = FileCopier.resolveInside(File(options.path), guid)
        // Unlike the installer route, dependencies are always prepended here, even when cli is
        // empty.
        val finalArgs = options.handle.launchSettings.dependencies + cli
        launchProcess(resolved, finalArgs, isBackgroundProcess, envs)
    }

    private fun launchFromDirectory(cli: List<String>, isBackgroundProcess: Boolean, envs: Map<String, String>) {
        if (PlatformInfo.instance.isWindows()) {
            val parentDirectory = File(options.path)
            if (parentDirectory.exists()) {
                val executableFiles = parentDirectory.listFiles(ToolboxFileFilter)
                // Exactly one match is required. Zero matches, several matches or a null listing
                // all lead to the error; for a null listing the message ends in "null" through
                // string concatenation.
                if (executableFiles != null && executableFiles.size == 1) {
                    val executableFile = sF.c(executableFiles)
                    W7.i.a(strings[15] + executableFile)
                    val finalArgs = options.handle.launchSettings.dependencies + cli
                    launchProcess(executableFile, finalArgs, isBackgroundProcess, envs)
                } else {
                    val error = strings[28] + (executableFiles?.joinToString(strings[4]))
                    W7.i.a(error)
                    ErrorReporter2.throwWrapped(error)
                }
            } else {
                ErrorReporter2.throwWrapped(strings[12] + parentDirectory.canonicalPath)
            }
        } else {
            ErrorReporter2.throwWrapped(strings[0])
        }
    }

    private fun launchProcess(
        executable: File,
        args: List<String>,
        isBackgroundProcess: Boolean,
        envs: Map<String, String>
    ) {
        val workingDirectory = executable.parentFile
        // Background launches skip resolveRunMode, so admin settings never affect them.
        if (isBackgroundProcess) {
            ProcessManager.executeWithTimeout(executable, args, workingDirectory, envs)
        } else {
            val asAdmin = resolveRunMode()
            ProcessManager.executeAsUser(executable, args, workingDirectory, envs, asAdmin)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Filled once in init; each index used in this class refers to a fixed position in this
         * table.
         */
        private val strings: Array<String>

        /**
         * Each chunk's length is the char code that precedes it. For example, with chunkLength 3
         * and index at -1, the chunk is data[0..2], index becomes 3, data[3] gives the next
         * length, and the next chunk starts at 4. After the first part runs out, the walk restarts
         * on the second part with key 127 and an initial length of '\t'.
         */
        init {
            val decoded = arrayOfNulls<String>(35)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '0'.code
            var index = -1
            var key = 7
            var lastPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) break
                // the table is stored in two encoded parts with different keys
                lastPart = true
                data = ""
                length = "".length
                chunkLength = '\t'.code
                index = -1
                key = 127
            }
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every 7 positions. For example, at i = 8 (8 % 7 = 1) with key 7,
                // the char is XORed with 7 xor 70 = 65.
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 70
                    2 -> 55
                    3 -> 88
                    4 -> 97
                    5 -> 28
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
