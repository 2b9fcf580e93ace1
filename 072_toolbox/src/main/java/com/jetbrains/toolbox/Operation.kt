/*
 * Starts the application described by `context`, choosing how to run it from the platform and the
 * context's launch spec. `launch` first tries a direct run when the platform supports it, and
 * falls back only if that attempt throws. The fallback dispatches on the spec: a non-empty version
 * names an executable inside `context.path`; otherwise the spec name selects a direct run, a
 * single-installer run, or an error. Every successful path ends in `execute`, which runs either
 * with a timeout or in a `RunMode` taken from the context flag and the data returned by
 * `provider`. All literal text comes from the companion's decoded string table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import kotlin.b.c
import org.tinylog.a.W9

class Operation(
    private val context: AppContext,
    private val provider: FileDataStore,
) {
    /**
     * Any `Throwable` from the direct attempt is only logged before falling through to the
     * spec-based dispatch. That dispatch can call `runWithArgs` again, and a second failure there
     * propagates to the caller.
     */
    fun launch(
        args: List<String>,
        withTimeout: Boolean = false,
        resolveSymlinks: Boolean = false,
        env: Map<String, String> = emptyMap(),
    ) {
        W9.i.b(strings[5] + context.data + strings[29] + context.path + strings[15] + context.data.details())
        if (AppState.CurrentPlatform.supportsDirectLaunch()) {
            try {
                runWithArgs(args, withTimeout, resolveSymlinks, env)
                return
            } catch (e: Throwable) {
                W9.i.b(strings[9] + context.directory + strings[28] + e.message)
            }
        }
        val proto = context.data.launchSpec()
        val version = proto.version
        if (version.isNotEmpty()) {
            launchNamed(version, args, withTimeout, env)
        } else {
            if (proto.name == strings[27]) {
                runWithArgs(args, withTimeout, resolveSymlinks, env)
            } else if (proto.name == strings[6] || proto.name == strings[24]) {
                launchSingleInstaller(args, withTimeout, env)
            } else {
                W9.i.d(strings[10] + proto.proto)
                throwWithSuppressed(strings[16] + proto.name + strings[13])
            }
        }
    }

    fun launchDetached() {
        launch(emptyList())
    }

    /**
     * Unlike `launchNow`, this checks that the startup file exists before launching, and throws
     * with its path if it does not.
     */
    fun launchFile(startupFile: String) {
        if (File(startupFile).exists()) {
            launch(listOf(startupFile))
        } else {
            throw Exception(strings[32] + startupFile)
        }
    }

    fun launchNow(startupFile: String) {
        launch(listOf(startupFile))
    }

    /**
     * The platform check is repeated here because the fallback in `launch` can reach this method
     * without the first check. `throwWithSuppressed` is used as a `File`-typed branch value, so it
     * never returns normally.
     */
    private fun runWithArgs(
        args: List<String>,
        withTimeout: Boolean,
        resolveSymlinks: Boolean,
        env: Map<String, String>,
    ) {
        if (!AppState.CurrentPlatform.supportsDirectLaunch()) {
            throwWithSuppressed(strings[26])
        }
        val dir = File(context.path)
        if (!dir.exists()) {
            throwWithSuppressed(strings[8] + dir.canonicalPath)
        }
        // The spec property defaults to true when absent, which selects `FileUtils.findSoleFile`.
        // Otherwise the directory itself is used, but only if its canonical path passes the `b`
        // check.
        val exec = if (booleanOrDefault(context.data.launchSpec().proto.property(strings[20]), true)) {
            FileUtils.findSoleFile(dir)
        } else {
            var canonical = dir.canonicalPath
            if (canonical.b(strings[1])) {
                dir
            } else {
                throwWithSuppressed(strings[19] + dir.canonicalPath)
            }
        }
        W9.i.a(strings[31] + exec)
        // A resolved executable is run directly. The spec files and args are passed only when args
        // is non-empty. With no args, both are dropped and the list is empty.
        if (resolveSymlinks) {
            val directPath: File? = SymlinkResolver.resolveExecutable(context.directory)
            if (directPath != null) {
                val files: List<String> = if (args.isNotEmpty()) {
                    context.data.launchSpec().files + args
                } else {
                    listOf()
                }
                execute(directPath, files, withTimeout, env)
                return
            }
        }
        // For args ["a"] and spec files ["x"], the command becomes [s22, exec path, s17, "x", "a"]
        // and runs through File(strings[11]). With no args, only the first two entries remain.
        val list = mutableListOf(strings[22], exec.canonicalPath)
        if (args.isNotEmpty()) {
            list.add(strings[17])
            list.addAll(context.data.launchSpec().files)
            list.addAll(args)
        }
        execute(File(strings[11]), list, withTimeout, env)
    }

    /**
     * The spec files always come first, with the caller's args after them, even when args is
     * empty.
     */
    private fun launchNamed(version: String, args: List<String>, withTimeout: Boolean, env: Map<String, String>) {
        val executable = FileUtils.resolveInside(File(context.path), version)
        val files: List<String> = context.data.launchSpec().files + args
        execute(executable, files, withTimeout, env)
    }

    /**
     * Exactly one directory entry must pass `NameSuffixFileFilter`. With zero or several matches,
     * or a null listing, the names are logged and then thrown. A null listing concatenates as
     * "null".
     */
    private fun launchSingleInstaller(args: List<String>, withTimeout: Boolean, env: Map<String, String>) {
        if (!AppState.CurrentPlatform.supportsDirectInstallerLaunch()) {
            throwWithSuppressed(strings[33])
        }
        val dir = File(context.path)
        if (!dir.exists()) {
            throwWithSuppressed(strings[0] + dir.canonicalPath)
        }
        val files = dir.listFiles(NameSuffixFileFilter.instance)
        if (files != null && files.size == 1) {
            val executable = files.c()
            W9.i.a(strings[35] + executable)
            val options = context.data.launchSpec().files + args
            execute(executable, options, withTimeout, env)
        } else {
            val filesList = strings[12] + files?.joinToString(strings[2])
            W9.i.a(filesList)
            throwWithSuppressed(filesList)
        }
    }

    /**
     * Both branches use the executable's parent directory as the working directory. The timeout
     * branch never consults `resolveRunMode`.
     */
    private fun execute(
        executable: File,
        files: List<String>,
        withTimeout: Boolean,
        env: Map<String, String>,
    ) {
        if (withTimeout) {
            SystemCleaner.runWithTimeout(executable, files, executable.parentFile, env)
        } else {
            SystemCleaner.runWithMode(executable, files, executable.parentFile, env, resolveRunMode())
        }
    }

    /**
     * Only a flag that is exactly true forces administrator mode; null and false fall through.
     * Missing data or a missing field selects user mode. The presence check uses strings[34], but
     * the value is read from strings[30]. If that value is not a boolean, a warning is logged and
     * user mode is used.
     */
    private fun resolveRunMode(): RunMode {
        val adminMode = context.flag
        if (adminMode == true) {
            return RunMode.RunAsAdministrator
        }
        val dataObject: fR? = provider.load(context)

        if (dataObject == null) {
            return RunMode.RunAsUser
        }

        if (!JsonValues.hasField(dataObject, strings[34])) {
            return RunMode.RunAsUser
        }
        val adminToken = JsonValues.booleanOrNull(dataObject, strings[30])
        if (adminToken == null) {
            W9.i.d(strings[3] + context.location.displayName())
            return RunMode.RunAsUser
        } else {
            return if (adminToken) {
                RunMode.RunAsAdministrator
            } else {
                RunMode.RunAsUser
            }
        }
    }

    companion object {
        // Encoded string table, decoded once on class load in two parts with different keys
        private val strings: Array<String>

        /**
         * Two passes fill consecutive slots of one table. The first pass uses key 101; once its
         * source is exhausted, the second pass starts with its own first-chunk length and key 42.
         * `lastPart` ends the loop after that second pass.
         */
        init {
            val table = arrayOfNulls<String>(37)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = '!'.code
            var position = -1
            var key = 101
            var lastPart = false
            while (true) {
                position++
                table[index++] = decode(key, prepare(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                length = "".length
                chunkLength = '\u0012'.code
                position = -1
                key = 42
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * A one-character chunk is first XORed with 0x53. Longer chunks pass unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        /**
         * For example, index 9 uses mask 17 (9 mod 7 is 2), so with key 42 that character is XORed
         * with 42 xor 17. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 96
                    2 -> 17
                    3 -> 77
                    4 -> 99
                    5 -> 66
                    else -> 83
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
