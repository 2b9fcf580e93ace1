/*
 * Installs a tool as an application bundle under the given directory on macOS, driven by lifecycle
 * callbacks inherited from BaseItemHandler. Prepare, transfer and finish all run installFiles.
 * installFiles finds the single entry in the unpacked source directory and builds a bundle in a
 * temp directory by running external commands. It then writes the icon and config through
 * AppBundle and moves the bundle to the context's target path. Update deletes the install at the
 * cached path, while finish does so only when that path differs from the one buildPath computes.
 * All logged and reported text comes from the table s, filled once with the companion, and
 * construction clears matching plain files from the directory.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class LocalInstaller(private val directory: File, request: Request) : BaseItemHandler(request) {
    companion object {
        /**
         * Filled once when the companion initialises; every s[n] in this class indexes into it, so
         * indices must stay below 56.
         */
        private val s: Array<String> = decodeStrings()

        /**
         * Returns false when anything could not be removed; each caller decides whether that is
         * logged or thrown.
         */
        fun tryDelete(file: File): Boolean = file.deleteRecursively()

        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(56)
            var count = 0
            // The count returned by the first block becomes the start index of the second, so both
            // blocks fill one array in order.
            count = decodeBlock("", 51, 3, strings, count)
            decodeBlock("", 8, 115, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Each entry is a length char followed by that many encoded chars; the first length is passed in
        private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[index++] = decode(key, toChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                // After each entry, the char at pos gives the next entry's length and pos steps
                // past it; the loop ends once pos reaches the end of data.
                length = data[pos].code
                pos++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-char entries get an extra XOR with 0x6a before decode applies its position
            // masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the position; e.g. index 8 gives 8 % 7 = 1,
                // so that char is XORed with key xor 58.
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 58
                    2 -> 79
                    3 -> 87
                    4 -> 55
                    5 -> 36
                    else -> 106
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String get() = s[50]

    override fun onPrepare(installContext: AppContext) {
        installFiles(installContext)
    }

    override fun onTransfer(installContext: AppContext, provider: AppContext) {
        installFiles(installContext)
    }

    override fun onRemove(installContext: AppContext) {}

    override fun onUpdate(installContext: AppContext) {
        deleteExisting(installContext)
    }

    override fun onFinish(installContext: AppContext) {
        // The old install is deleted only when the recorded path differs from the path for the
        // current version, so a version change leaves no stale bundle before reinstalling.
        val installedPath: String = installContext.readCachedOrLoad()
        val expectedPath: String = buildPath(installContext, getVersion(installContext))
        W9.i.b(s[14] + installedPath + s[10] + expectedPath)
        if (installedPath != expectedPath) {
            tryDelete(File(installedPath))
        }

        installFiles(installContext)
    }

    override fun getVersion(installContext: AppContext): String {
        val version: String = installContext.installedVersion.sanitize()
        val item: ToolInfo = installContext.data
        val fullName: String = item.fullName
        // Precedence is the sanitized installed version, then the bare full name for the channel
        // equal to s[21], else the full name, a space and the stats label.
        return if (version.isNotEmpty()) {
            version
        } else if (installContext.channelId == s[21]) {
            fullName
        } else {
            fullName + ' ' + item.stats.label
        }
    }

    override fun buildPath(installContext: AppContext, version: String): String {
        // Path is directory plus version plus suffix s[3], so each distinct version string maps to
        // its own entry.
        val location: File = directory.resolveFile(version + s[3])
        return location.absolutePath
    }

    private fun installFiles(installContext: AppContext) {
        // Read before the platform checks; a non-null result later lets a missing icon skip the
        // copy.
        val shared: Array<ToolInfo>? = AppContext.tools()
        // Outside macOS, or with a platform code other than the two accepted ones, the method logs
        // and returns without installing.
        if (!AppState.CurrentPlatform.isMac) {
            W9.i.a(s[6])
            return
        }
        val platformName: String = installContext.data.platform.code
        if (!(platformName == s[33] || installContext.data.platform.code == s[2])) {
            W9.i.a(s[44])
            return
        }

        val sourceDir: String = installContext.path
        val sourceContents: Array<File> = File(sourceDir).listFiles(DirectoryPrefixFilter2) ?: emptyArray()
        val sourceApp: File
        // Exactly one matching entry is required; zero or several are logged with the listing and
        // then reported through throwWrapped.
        if (sourceContents.size == 1) {
            sourceApp = sourceContents[0]
        } else {
            W9.i.a(s[34] + sourceContents.joinToString(s[41]) + s[15] + sourceDir)
            ErrorReporter.throwWrapped(s[38] + sourceDir)
        }

        if (!directory.exists() && !directory.mkdirs()) {
            ErrorReporter.throwWrapped(s[4] + directory.toString())
        }

        val backupName: String = installContext.targetPath()
        W9.i.a(s[16] + sourceApp)
        W9.i.a(s[11] + backupName)
        val tempDir: File = createTempDir()
        val bundlePath: File = File(tempDir.path).resolveFile(s[32])
        val data: ToolInfo = installContext.data
        val version: String = installContext.installedVersion.sanitize()
        // Falls back to the item title when no installed version is recorded.
        val name: String = if (version.isEmpty()) {
            data.title
        } else {
            version
        }

        val baseDir: File = AppDirs.parentDir
        val wrapper: File = baseDir.resolveFile(s[54]).resolveFile(s[43])
        // The wrapper under AppDirs.parentDir must be a directory before any command runs.
        if (!wrapper.isDirectory) {
            ErrorReporter.throwWrapped(s[29] + wrapper.absolutePath)
        }

        val errorPrefix: String = s[47] + name + s[40]
        // Failures of this first command are rethrown with the tool name and the exception message
        // added.
        try {
            val script: File = File(s[12])
            val args: List<String> = listOf(s[48], wrapper.absolutePath, bundlePath.absolutePath)
            ProcessRunner.runWithTimeout(script, args)
        } catch (e: Throwable) {
            ErrorReporter.throwWrapped(errorPrefix + s[31] + e.message, e)
        }

        // Not wrapped in try, so any exception from this command propagates as thrown.
        ProcessRunner.runWithTimeout(
            File(s[30]),
            listOf(s[51], bundlePath.toString() + s[45])
        )
        bundlePath.resolveFile(s[46]).mkdirs()
        val qualifier: AppBundle.Companion = AppBundle.Companion
        val paths: BundlePaths = qualifier.readPaths(sourceApp)
        val parser: File = bundlePath.resolveFile(s[24])
        if (parser.exists()) {
            parser.delete()
        }

        val iconSource: File = File(paths.icon)
        // A missing icon is logged; when shared is non-null the copy is skipped, otherwise it is
        // still attempted and a failure is only logged.
        copyIcon@ run {
            if (!iconSource.isFile) {
                W9.i.d(s[0] + paths.icon)
                if (shared != null) {
                    return@copyIcon
                }
            }

            try {
                iconSource.copyTo(parser, true)
            } catch (e: Throwable) {
                W9.i.d(s[26] + paths.icon + s[19] + parser)
            }
        }

        // The second argument removes every match of regex s[20] from the title and prefixes
        // s[13]; the target is canonicalised so the config holds a resolved path.
        val meta = AppMeta(
            name,
            s[13] + Regex(s[20]).replace(
                installContext.data.title,
                ""
            ),
            installContext.data.version,
            File(paths.target).canonicalPath,
            s[36]
        )
        W9.i.b(s[8] + meta.targetLocation + s[18] + meta.iconFilePath)
        qualifier.writeConfig(bundlePath, meta)

        // A leftover at the target path is deleted first; a failed delete is only logged, so the
        // move still runs.
        if (File(backupName).exists() && !tryDelete(File(backupName))) {
            W9.i.d(s[37] + backupName)
        }

        val moveErrorPrefix: String = s[7] + backupName + s[27] + sourceApp
        // The final move is wrapped like the first command, so errors name both the target and the
        // source.
        try {
            ProcessRunner.runWithTimeout(
                File(s[52]),
                listOf(bundlePath.canonicalPath, backupName)
            )
        } catch (e: Throwable) {
            ErrorReporter.throwWrapped(moveErrorPrefix + s[31] + e.message, e)
        }
    }

    private fun deleteExisting(installContext: AppContext) {
        val f: File = File(installContext.readCachedOrLoad())
        W9.i.a(s[28] + f)
        // Unlike the target cleanup in installFiles, a failed delete here stops the update with an
        // error.
        if (f.exists() && !tryDelete(f)) {
            ErrorReporter.throwWrapped(s[5] + f + s[55])
        }
    }

    /**
     * Runs at construction and deletes plain files accepted by FileNameSuffixFilter; errors in
     * listing or deleting are logged, not thrown.
     */
    init {
        W9.i.a(s[9] + directory)
        try {
            val existingFiles: Array<File> = directory.listFiles(FileNameSuffixFilter) ?: emptyArray()
            for (file: File in existingFiles) {
                if (file.isFile) {
                    tryDelete(file)
                }
            }
        } catch (e: Throwable) {
            W9.i.c(e)
        }
    }
}
