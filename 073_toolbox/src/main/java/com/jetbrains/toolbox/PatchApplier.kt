/*
 * Applies a list of update patches to a working copy of an installed application. It clears
 * tempDir, copies the install tree into it, lets each ProductInfo task clean up against the copied
 * app file, and then handles the patches in list order. For each patch, applyPatch verifies it and
 * fills placeholders in its argument list with canonical paths. It then launches the first
 * argument as a process, flags output lines that match case-insensitive patterns, and checks the
 * patch's listed file entries. Failures go through ErrorReporter.fail, and all log and error text
 * comes from the companion's strings table, filled once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FileEntry
import com.jetbrains.toolbox.serialization.UpdateInfo
import java.io.File
import org.tinylog.b.VX

/**
 * tempDir is wiped and reused as the patch target, so it must differ from the install directory.
 */
class PatchApplier(private val app: BuildInfo, private val patches: List<Pair<UpdateInfo, File>>, private val tempDir: File, private val tasks: List<ProductInfo>) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two runs of length-prefixed entries, each run decoded with its own key
        private fun decodeStrings(): Array<String> {
            // The size must equal the total entry count of both runs, because the cast at the
            // return assumes every slot was written.
            val table = arrayOfNulls<String>(37)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 11, 88), Triple("", 5, 97))) {
                var length = firstLength
                var index = 0
                while (true) {
                    table[count++] = decodeEntry(key, data.substring(index, index + length))
                    index += length
                    if (index >= data.length) break
                    // After the first entry, each entry's length is read from the single character
                    // that precedes it.
                    length = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeEntry(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character entries get one extra XOR before the position-based pass below.
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 68
                    2 -> 106
                    3 -> 38
                    4 -> 99
                    5 -> 11
                    else -> 83
                }
                // Each character is XORed with the run key combined with a mask that repeats every
                // seven positions.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun applyPatches() {
        VX.j.a(strings[24] + app + strings[36])
        val appDir = File(app.getInstallPath())
        // Deleting tempDir below would wipe the installation if both named the same directory.
        if (appDir == tempDir) {
            ErrorReporter.fail(strings[26])
        }

        try {
            // Clearing first leaves no files from an earlier run in the copy.
            FileUtils.deleteRecursively(tempDir)
        } catch (e: Throwable) {
            ErrorReporter.fail(strings[6] + strings[7] + e.message, e)
        }

        val updateCopy = tempDir
        FileUtils.copyTree(appDir, updateCopy, false)
        // For example, install path /opt/app and file /opt/app/bin/app give bin/app, which is then
        // located under the copy.
        val relativePath = app.getFile().toRelativeString(File(app.getInstallPath()))
        VX.j.a(strings[14] + relativePath)
        val installLocation = File(updateCopy, relativePath)
        VX.j.a(strings[3] + installLocation)
        val itemFile = ItemFile(this, installLocation)
        // Cleanup tasks receive the copied location, not the original, and run before any patch.
        tasks.forEach { it.cleanup(itemFile) }
        VX.j.a(strings[13] + patches + strings[27] + updateCopy + strings[1] + installLocation)
        patches.forEach { (info, file) ->
            applyPatch(installLocation, info, file)
        }
    }

    private fun applyPatch(appPath: File, patch: UpdateInfo, patchFile: File) {
        VX.j.a(strings[32] + patch)

        val verifyMessage = strings[12]
        try {
            verifyPatchFor(patch)
        } catch (e: Throwable) {
            ErrorReporter.fail(verifyMessage + strings[25] + e.message, e)
        }

        val resolveMessage = strings[23] + app
        val resolvedAppFile = try {
            // The resolved file's canonical path fills the app-file placeholder below.
            resolveAppFileFor(app, app.getFile())
        } catch (e: Throwable) {
            ErrorReporter.fail(resolveMessage + strings[25] + e.message, e)
        }

        val appFile = resolvedAppFile
        val patchPath = patchFile.canonicalPath
        val appPathCanonical = appPath.canonicalPath
        val appFilePath = appFile.canonicalPath
        // Substitute the path placeholders in each command-line argument
        val args = patch.getTags()
            .map { arg -> arg.replace(strings[2], appFilePath).replace(strings[18], patchPath).replace(strings[5], appPathCanonical) }
            .toCollection(ArrayList())
        // An empty argument list leaves no command to run.
        if (args.isEmpty()) {
            VX.j.c(strings[11])
            ErrorReporter.fail(strings[10])
        }

        // The first argument is the program, and the rest are passed to it.
        val cmd = args.first()
        var cmdFile = File(cmd)
        args.removeAt(0)

        if (!cmdFile.isFile) {
            // A name that is not an existing file is looked up through AppPaths; the !! throws
            // NullPointerException if no executable is found.
            cmdFile = AppPaths.instance.findExecutable(cmd)!!
        }

        // Set by the output callbacks and checked only after the process returns, so all output is
        // scanned before failing.
        var hasError = false

        val runMessage = strings[34] + patch

        try {
            ProcessHelper.runProcessWithCallbacks(cmdFile, args,
                cmdFile.parentFile,
                createStreamHandler(patch, ProcessStream.STDOUT) {
                    hasError = true
                },
                createStreamHandler(patch, ProcessStream.STDERR) {
                    hasError = true
                }
            )
        } catch (e: Throwable) {
            ErrorReporter.fail(runMessage + strings[25] + e.message, e)
        }

        VX.j.a(strings[19] + patch + strings[30])
        if (hasError) {
            ErrorReporter.fail(strings[21])
        }

        // File checks run only after the process has finished without flagged output.
        applyFileEntries(patch, appPath)
    }

    private fun getStreamLines(item: UpdateInfo, stream: ProcessStream): List<String> {
        return when (stream) {
            // STDERR uses the labels list and STDOUT the names list; a missing checksum or
            // stop-word set yields no patterns.
            ProcessStream.STDERR -> item.getChecksum()?.getStopWords()?.getLabels()
            ProcessStream.STDOUT -> item.getChecksum()?.getStopWords()?.getNames()
        } ?: emptyList()
    }

    private fun createStreamHandler(item: UpdateInfo, stream: ProcessStream, action: () -> Unit): (String) -> Unit {
        val lines = getStreamLines(item, stream)
        if (lines.isEmpty()) {
            // With no patterns the handler does nothing, so that stream can never set the error
            // flag.
            return {}
        }

        // For example, patterns error and fail become (error)|(fail), matched anywhere in a line;
        // entries are used as regex syntax, not literal text.
        val errorMatcher = lines.joinToString("|") { "(${it})" }
        VX.j.a("${strings[0]}$stream $errorMatcher")
        val regex = Regex(errorMatcher, RegexOption.IGNORE_CASE)
        return { line -> if (regex.containsMatchIn(line)) action() }
    }

    private fun getFileEntries(item: UpdateInfo): List<Pair<String, FileEntry>> {
        // Without a checksum there are no entries to check.
        val words = item.getChecksum()?.getWords() ?: return listOf()

        return words.map { it.getPath() to it }
    }

    private fun applyFileEntries(patch: UpdateInfo, appPath: File) {
        var hasIntegrityError = false
        getFileEntries(patch).forEach { (name, value) ->
            val file = File(appPath, name)
            // A missing file is logged and flagged, and verification is still attempted for it.
            if (!file.isFile) {
                VX.j.c(strings[22] + file.absolutePath + strings[31])
                hasIntegrityError = true
            }
            try {
                ItemVerifier.instance.verifyItem(value, file)
            } catch (e: Throwable) {
                VX.j.c(e, strings[35] + file.absolutePath + strings[29] + e.message)
                hasIntegrityError = true
            }
        }

        // Failure is reported once after all entries are checked, so the log names every bad file.
        if (hasIntegrityError) {
            ErrorReporter.fail(strings[33])
        }
    }
}
