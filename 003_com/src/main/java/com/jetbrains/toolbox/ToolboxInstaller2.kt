/*
 * Installs a launcher build into a fixed per-user location and handles its permissions,
 * verification and follow-up commands, building on AbstractPackageHandler. installFrom copies the
 * download directory to a staging path beside the target, deletes the old target, renames the
 * staging copy into its place, then calls copyFileAsUser. Each of these steps runs only if the one
 * before it succeeded, and any failure ends in an aggregate throw. All text literals come from
 * stringTable, which the companion's init fills once before any of it is used. Every instance
 * shares the companion's commandRunner.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

/**
 * When the environment variable named by stringTable entry 8 is unset, downloadPath falls back to
 * the launcher directory's absolute path.
 */
class ToolboxInstaller2(
    arguments: CommandLineArgs,
    file: File,
    private val downloadPath: String = System.getenv(stringTable[8])
        ?: AppDirectories.instance.getLauncherDir().absolutePath,
) : AbstractPackageHandler(arguments, file) {
    /**
     * Returns one of two fixed stringTable entries, chosen by whether findExecutable gives back an
     * existing regular file; the found file's own path is never returned.
     */
    override val path: String
        get() = AppDirectories.instance.findExecutable(stringTable[37])
            ?.takeIf { it.isFile && it.exists() }?.let { stringTable[33] }
            ?: stringTable[49]

    /**
     * Tries the first executable with s itself; the second executable, given the parent directory
     * of s, is tried only if the first is not found, and nothing runs if neither is found.
     */
    override fun writeToPath(s: String) {
        val f = AppDirectories.instance.findExecutable(stringTable[22])
        if (f != null) {
            ShellExecutor.instance.runWithMode(f, listOf(s), null, mode = ExecutionMode.RunAsUser)
            return
        }

        val f1 = AppDirectories.instance.findExecutable(stringTable[13])
        if (f1 != null) {
            ShellExecutor.instance.runWithMode(
                f1, listOf(File(s).parent), null, mode = ExecutionMode.RunAsUser
            )
        }
    }

    override fun createOperation(source: ItemDescriptorSource): ScriptActionHandler =
        ScriptActionHandler(AppDirectories.instance.getCacheDir().path, source)

    override fun installFrom(targetPath: String) {
        // b carries overall success through every later step, and any failure turns it false for
        // good.
        var b = true

        val installFile = getInstallFile()
        installFile.mkdir()

        var path = if (targetPath.isNotEmpty()) {
            // The budget drops by 500 each round, so 3000 allows at most six checks with
            // one-second sleeps, about six seconds, before going on regardless.
            var maxTries = 3000

            while (maxTries > 0) {
                val filesFound = ShellExecutor.instance.findMatchingFile(listOf(targetPath))
                if (!filesFound) {
                    break
                }
                Thread.sleep(1000)
                maxTries -= 500
            }
            targetPath
        } else {
            // With an empty targetPath, the destination is a child of the install directory named
            // after the launcher directory.
            val toolboxName = AppDirectories.instance.getLauncherDir().name
            FileUtils.resolve(installFile, toolboxName).absolutePath
        }

        W7.i.b(stringTable[28] + path)

        // Staging path: the destination plus a stringTable suffix, so the copy never overwrites
        // the live file until the rename.
        val toolboxName = path + stringTable[10]

        try {
            // Copies with overwrite enabled, and any Throwable, not just IOException, counts as
            // failure.
            File(downloadPath).copyRecursively(File(toolboxName), true)
        } catch (e: Throwable) {
            W7.i.d(stringTable[31] + downloadPath + stringTable[5] + toolboxName)
            b = false
        }

        val file = File(path)
        // The old file is deleted only after a successful copy, so a failed copy leaves the
        // existing install untouched.
        if (b && file.exists()) {
            b = file.delete()
            if (!b) {
                W7.i.d(stringTable[2] + path)
            }
        }

        if (b) {
            b = File(toolboxName).renameTo(file)
            if (!b) W7.i.d(stringTable[23] + toolboxName + stringTable[41] + path)
        }

        // Marks the file executable and calls copyFileAsUser on every path; the success flag is
        // passed on rather than ending the method early.
        file.setExecutable(true)

        copyFileAsUser(getInstallFile(), b)

        if (!b) {
            // The throw comes last so that the executable bit and copyFileAsUser still run after a
            // failure.
            Environment.throwAggregate(stringTable[25])
        }
    }

    override fun setPermissions(flag: Boolean) {
        if (getState().isDone()) {
            return
        }
        // If the check fails, the method reinstalls from the state's executable path and then
        // throws, so commandRunner and super.setPermissions are never reached on that path.
        if (!downloadPath.a(getInstallFile().absolutePath)) {
            W7.i.b(stringTable[27])
            this.installFrom(getState().getExecutablePath())
            throw CustomThrowable(stringTable[55])
        }

        commandRunner.installResource()
        super.setPermissions(flag)
    }

    override fun verifyInternal(s: String) {
        // Accepts s without calling super when the first pattern matches, or when the second
        // matches and the environment-home check passes.
        if (helper.matches(stringTable[0], s)) {
            return
        }
        if (FeatureFlags.PlatformInfo.getEnvHome()
                .d(stringTable[20], true) && helper.matches(stringTable[16], s)
        ) {
            return
        }
        W7.i.b(stringTable[24] + s + stringTable[1])

        super.verifyInternal(s)
    }

    override fun applyPermissions(flag: Boolean) {
        // true ensures the directory exists and applies the config there; false deletes one nested
        // file under the bin directory.
        if (flag) {
            val dir = FileUtils.resolve(AppDirectories.instance.getBinDir(), stringTable[43])
            if (!dir.exists()) {
                dir.mkdir()
            }
            commandRunner.applyConfig(dir, true)
            return
        }
        val match = FileUtils.resolve(
            FileUtils.resolve(
                AppDirectories.instance.getBinDir(), stringTable[30]
            ), stringTable[18]
        )
        match.delete()
    }

    private fun getInstallFile(): File {
        val file = FileUtils.resolve(
            AppDirectories.instance.getLogsDir(), stringTable[52]
        )
        return try {
            // toRealPath throws if the path does not exist, so the fallback returns the unresolved
            // path instead.
            file.toPath().toRealPath().toFile().also {
                W7.i.b(stringTable[42] + it)
            }
        } catch (e: Throwable) {
            W7.i.b(stringTable[38] + e.message)
            file
        }
    }

    override fun discard() {
        val file = FileUtils.resolve(AppDirectories.instance.getCacheDir(), stringTable[51])
        // Removes the permission file before deleting the cache entry.
        applyPermissions(false)
        file.delete()
    }

    override fun finish() {
        // An unset variable becomes an empty string and still goes through every check below,
        // ending in the else branch unless some check matches the empty string.
        val envValue: String = System.getenv(stringTable[44]) ?: ""
        if (envValue.a(stringTable[11])) {
            commandRunner.runFirstAvailable(
                listOf(stringTable[53]),
                listOf(stringTable[56])
            )
            return
        }

        if (envValue.d(stringTable[19], true)) {
            commandRunner.runFirstAvailable(
                listOf(
                    stringTable[4],
                    stringTable[35]
                ), listOf(stringTable[17])
            )
            return
        }

        when (envValue) {
            stringTable[48] -> {
                commandRunner.runFirstAvailable(
                    listOf(stringTable[50]),
                    listOf(stringTable[17])
                )
            }

            stringTable[9] -> {
                commandRunner.runFirstAvailable(listOf(stringTable[21]))
            }

            stringTable[15] -> {
                commandRunner.runFirstAvailable(
                    listOf(
                        stringTable[12],
                        stringTable[3]
                    ), listOf(stringTable[54])
                )
            }

            else -> {
                W7.i.c(stringTable[57] + envValue)
            }
        }
    }

    companion object {
        private const val stringCount = 58

        private val stringTable: Array<String>

        // The packed table holds two segments of length-prefixed chunks, each segment with its own key.
        private fun decryptStrings(): Array<String> {
            // Each chunk's length comes from the character just before it; only the first chunk of
            // each segment uses the preset size.
            val result = arrayOfNulls<String>(stringCount)
            var count = 0
            var data = ""
            var length = data.length
            var chunkSize = 8
            var key = 87
            var index = -1
            var secondSegment = false

            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunkSize)))
                index += chunkSize
                // Once index reaches length, the current segment is used up, and the second pass
                // switches data, size and key.
                if (index < length) {
                    chunkSize = data[index].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                secondSegment = true
                data = ""
                length = data.length
                chunkSize = 7
                key = 84
                index = -1
            }
            // The cast holds only if exactly stringCount chunks were decoded.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a single-character chunk has its character XORed with 0x4b; longer chunks come
            // back unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions, e.g. i = 8 gives 8 % 7 = 1, mask 72, so
                // that character is XORed with key xor 72.
                val mask = when (i % 7) {
                    0 -> 37
                    1 -> 72
                    2 -> 12
                    3 -> 55
                    4 -> 111
                    5 -> 61
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        init {
            stringTable = decryptStrings()
        }

        /**
         * One ToolboxInstaller3 instance is shared by every handler instance through the
         * companion.
         */
        val commandRunner = ToolboxInstaller3()
    }
}
