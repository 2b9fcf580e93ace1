/*
 * Turns an installed tool's package into a local bundle under installDir on macOS, and removes or
 * repairs that bundle when the tool's lifecycle hooks fire. Construction first clears leftover
 * plain files from installDir. Start, update and repair all go through installPackage, which
 * stages a copy of a source directory in a temp folder, writes bundle settings there and then runs
 * a final external command that targets the local package path. Uninstall and repair use
 * loadContent to find an earlier bundle and delete it. Every log and error text is looked up in
 * the shared strings table.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ToolboxInstallAction(private val installDir: File, source: ItemDescriptorSource) :
    FileActionHandler(source) {

    companion object {
        /**
         * Filled once by the companion init, with 56 slots, and only ever read by index
         * afterwards.
         */
        private val strings: Array<String>

        // Encoded string table, decoded once when the class is loaded
        init {
            // The data is read in two passes with different keys (73, then 110). In each pass, the
            // character just after a chunk gives the next chunk's length.
            val table = arrayOfNulls<String>(56)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u0012'.code
            var offset = -1
            var key = 73
            var secondPart = false
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = '#'.code
                offset = -1
                key = 110
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * deleteRecursively returns false if any part of the tree could not be removed, so a false
         * result can leave a partial deletion behind.
         */
        fun removeFile(file: File): Boolean {
            return file.deleteRecursively()
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x7f before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key combined with a mask that cycles every seven positions.
         * For example, with key 73 at index 0 the char is XORed with 73 xor 47 = 102. Interning
         * makes equal decoded entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 9
                    2 -> 10
                    3 -> 77
                    4 -> 89
                    5 -> 82
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Startup cleanup deletes only plain files that pass SuffixEntryFilter, never directories. A
     * null listing counts as empty, and any error is logged rather than thrown, so cleanup can't
     * stop construction.
     */
    init {
        W7.i.a("${strings[22]}$installDir")
        try {
            for (file in installDir.listFiles(SuffixEntryFilter) ?: emptyArray()) {
                if (file.isFile) {
                    removeFile(file)
                }
            }
        } catch (t: Throwable) {
            W7.i.c(t)
        }
    }

    override fun getId(): String {
        return strings[38]
    }

    override fun onStart(installedItem: AnalysisResult) {
        installPackage(installedItem)
    }

    override fun onUpdate(currentActive: AnalysisResult, newItem: AnalysisResult) {
        installPackage(currentActive)
    }

    override fun onStop(installedItem: AnalysisResult) {
    }

    override fun onUninstall(installedItem: AnalysisResult) {
        removeExisting(installedItem)
    }

    /**
     * If the stored location differs from the path built from the current label, the old copy is
     * deleted before reinstalling so a renamed bundle doesn't remain. For example, a label change
     * from "A" to "B" removes A's bundle.
     */
    override fun onRepair(installedItem: AnalysisResult) {
        val packagePath = loadContent(installedItem)
        val installDir = buildPath(installedItem, this.getLabel(installedItem))
        W7.i.b("${strings[49]}$packagePath${strings[26]}$installDir")
        if (packagePath != installDir) {
            removeFile(File(packagePath))
        }
        installPackage(installedItem)
    }

    /**
     * The cleaned metadata name wins when it is non-empty. Otherwise a channel matching
     * strings[11] uses the prefix alone, and any other channel uses the prefix, a space and the
     * build titles.
     */
    override fun getLabel(item: AnalysisResult): String {
        val toolName = FileUtils.cleanString(findMetadata(item))
        val toolSettings = item.settings
        val prefix = toolSettings.prefix
        return when {
            toolName.isNotEmpty() -> toolName
            item.channelId == strings[11] -> prefix
            else -> "$prefix ${toolSettings.buildInfo.titles}"
        }
    }

    /**
     * The bundle path is installDir plus the label with the fixed suffix strings[4], so it changes
     * whenever getLabel changes.
     */
    override fun buildPath(item: AnalysisResult, label: String): String {
        return FileUtils.resolve(installDir, label + strings[4])
            .absolutePath
    }

    private fun installPackage(item: AnalysisResult) {
        // This value is only checked later to decide whether a missing icon skips the copy
        // attempt.
        val algorithm = AnalysisResult.buffer()
        // Non-macOS hosts and items whose credential identifier matches neither strings[29] nor
        // strings[13] return early after a log line, so they install nothing.
        if (!PlatformInfo.isMac()) {
            W7.i.a(strings[48])
            return
        }

        val credentials = item.settings.credentials.identifier()
        if (credentials != strings[29] &&
            item.settings.credentials.identifier() != strings[13]
        ) {
            W7.i.a(strings[40])
            return
        }

        val packagePath = item.installPath
        val packages = File(packagePath)
            .listFiles(SuffixDirectoryFilter) ?: emptyArray()
        // The package directory must hold exactly one entry that passes SuffixDirectoryFilter.
        // With zero or several entries the names are logged and reported through ErrorReporter.
        if (packages.size != 1) {
            W7.i.a("${strings[39]}${packages.joinToString(strings[52])}${strings[42]}$packagePath")
            ErrorReporter.throwWrapped("${strings[8]}$packagePath")
        }

        val packageFile = packages[0]
        if (!installDir.exists() && !installDir.mkdirs()) {
            ErrorReporter.throwWrapped("${strings[7]}$installDir")
        }

        val localPackage = this.writeContent(item)
        W7.i.a("${strings[6]}$packageFile")
        W7.i.a("${strings[41]}$localPackage")
        val tempDir = File(createTempDir().path)
        val stagingDir = FileUtils.resolve(tempDir, strings[12])
        val label = FileUtils.cleanString(this.findMetadata(item))
        // A blank metadata name falls back to the short name, and the result is used in the
        // failure message.
        val toolName = if (label.isEmpty()) item.settings.shortName else label
        val sourceDir = FileUtils.resolve(FileUtils.resolve(AppDirectories.instance.parentDir, strings[15]), strings[21])
        if (!sourceDir.isDirectory) {
            ErrorReporter.throwWrapped("${strings[35]}${sourceDir.absolutePath}")
        }
        val failureMessage =
            "${strings[20]}$toolName${strings[33]}"

        // Errors from the first command are rewrapped with a message naming the tool.
        try {
            ShellExecutor.instance
                .runWithTimeout(
                    File(strings[30]),
                    listOf(strings[27], sourceDir.absolutePath, stagingDir.absolutePath)
                )
        } catch (t: Throwable) {
            ErrorReporter.throwWrapped(
                "$failureMessage${strings[3]}${t.message}",
                t
            )
        }

        // Exceptions from this second command are not caught here, so they propagate unchanged.
        ShellExecutor.instance
            .runWithTimeout(
                File(strings[5]),
                listOf(strings[46], "$stagingDir${strings[23]}")
            )

        FileUtils.resolve(stagingDir, strings[0]).mkdirs()
        val parser = DocumentBuilders.xmlConfigManager
        val settings = parser.readLocations(packageFile)
        val unzippedToolboxIconFile =
            FileUtils.resolve(stagingDir, strings[43])
        // Any icon already in the staging folder is deleted first so that a failed copy can't
        // leave it in place.
        if (unzippedToolboxIconFile.exists()) {
            unzippedToolboxIconFile.delete()
        }

        val iconFile = File(settings.getIconFilePath())
        run copy@{
            // With a null algorithm the copy is still attempted even when the icon path is
            // missing, and its failure is only logged.
            if (!iconFile.isFile) {
                W7.i.d("${strings[25]}${settings.getIconFilePath()}")
                if (algorithm != null) {
                    return@copy
                }
            }

            try {
                iconFile.copyTo(unzippedToolboxIconFile, true)
            } catch (t: Throwable) {
                W7.i.d("${strings[53]}${settings.getIconFilePath()}${strings[34]}$unzippedToolboxIconFile")
            }
        }

        // The second field is strings[9] followed by the short name with all strings[16] regex
        // matches removed.
        val model = AppBundleInfo(
            toolName,
            "${strings[9]}${Regex(strings[16]).replace(item.settings.shortName, "")}",
            item.settings.channel,
            File(settings.getTargetLocation()).canonicalPath,
            strings[55]
        )
        W7.i.b(
            "${strings[54]}${model.getTargetLocation()}${strings[32]}${model.getIconFilePath()}"
        )
        DocumentBuilders.xmlConfigManager
            .writeSettings(stagingDir, model)
        // An existing local package is deleted first. If that fails it is only logged, and the
        // final command still runs.
        if (File(localPackage).exists() && !removeFile(File(localPackage))) {
            W7.i.d("${strings[47]}$localPackage")
        }

        // This text prefixes any failure of the final command, which receives the staging folder
        // and the local package path.
        val diskImage = "${strings[14]}$localPackage${strings[45]}$packageFile"
        try {
            ShellExecutor.instance.runWithTimeout(
                File(strings[19]),
                listOf(stagingDir.canonicalPath, localPackage)
            )
        } catch (t: Throwable) {
            ErrorReporter.throwWrapped("$diskImage${strings[3]}${t.message}", t)
        }
    }

    /**
     * A location that doesn't exist counts as already removed. Only a failed deletion of an
     * existing path is reported.
     */
    private fun removeExisting(recipient: AnalysisResult) {
        val location = loadContent(recipient)
        val file = File(location)
        W7.i.a("${strings[28]}$file")
        if (file.exists() && !removeFile(file)) {
            ErrorReporter.throwWrapped("${strings[51]}$file${strings[17]}")
        }
    }
}
