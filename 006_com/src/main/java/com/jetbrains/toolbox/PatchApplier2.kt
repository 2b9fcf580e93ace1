/*
 * Copies an installed app's tree into an output directory and then runs each patch against that
 * copy. applyPatches clears outputDir, copies the install path into it, hands each hook a
 * LocalItemSource for the copied app location, then calls applyPatch for every patch and file
 * pair. applyPatch fills placeholders in the patch's paths to build a command line, runs it, and
 * flags an error when output lines match the patch's expected patterns. It then extracts the
 * patch's file entries under the copied app path. Log and error texts come from a string table
 * built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileEntry
import com.jetbrains.toolbox.model.Patch
import kotlin.Pair
import kotlin.text.Regex
import kotlin.text.RegexOption
import java.io.File
import org.tinylog.kotlin.Logger

class PatchApplier2(
    private val app: InstalledItem,
    private val patchFiles: List<Pair<Patch, File>>,
    private val outputDir: File,
    private val callbacks: List<InstallPipelineHook>
) {

    fun applyPatches() {
        Logger.a(strings[18] + app + strings[24])

        val appPath = File(app.installPath)
        // The output directory is deleted next, so it must not be the install path itself.
        if (appPath == outputDir) {
            ErrorReporter.report(strings[22])
        }
        try {
            // Clearing first makes the copy below start from an empty target.
            FileUtils.deletePath(outputDir)
        } catch (err: Throwable) {
            ErrorReporter.report(strings[12] + strings[6] + err.message, err)
        }
        FileUtils.copyTree(appPath, outputDir)
        // For example, installPath /opt/app and location /opt/app/bin/tool give bin/tool, which is
        // then resolved under outputDir.
        val appTargetName = app.location.toRelativeString(File(app.installPath))

        Logger.a(strings[1] + appTargetName)
        val file = File(outputDir, appTargetName)
        Logger.a(strings[0] + file)

        // Hooks see the copied location before any patch runs.
        val item = LocalItemSource(this, file)
        callbacks.forEach {
            it.onFeedItemPrepared(item)
        }
        Logger.a(strings[17] + patchFiles + strings[15] + outputDir + strings[26] + file)
        // Patches run in list order on the same copy, so each one sees the changes made by the
        // earlier ones.
        patchFiles.forEach { (patch, localFile) ->
            applyPatch(file, patch, localFile)
        }
    }

    private fun applyPatch(
        appPath: File,
        item: Patch,
        patchFile: File
    ) {
        Logger.a(strings[13] + item)

        try {
            patchTool.validatePatch(item)
        } catch (err: Throwable) {
            ErrorReporter.report(strings[7] + strings[19] + err.message, err)
        }

        // The expected file is resolved from the original install location, not from the copy.
        val expFile = try {
            patchTool.resolveAppFileFor(app, app.location)
        } catch (err: Throwable) {
            ErrorReporter.report(strings[8] + app + strings[6] + err.message, err)
        }

        val src = mutableListOf<String>()

        val patchFilePath = patchFile.canonicalPath
        val appPathStr = appPath.canonicalPath
        val expFilePath = expFile.canonicalPath

        // Each template gets three placeholder replacements in a fixed order. The first resulting
        // element is the program and the rest are its arguments.
        item.paths.forEach {
            val out = it
                .replace(strings[14], expFilePath)
                .replace(strings[31], patchFilePath)
                .replace(strings[2], appPathStr)

            src.add(out)

        }

        if (src.isEmpty()) {
            Logger.b(strings[34])
            ErrorReporter.report(strings[11])
        }

        // The first entry is taken as the executable and removed, so src holds only the arguments.
        val firstParam = src.first()
        var path = File(firstParam)
        src.removeAt(0)

        // When the first entry is not an existing file, it is looked up as an executable name
        // instead.
        if (!path.isFile) {
            val found = AppPaths.findExecutable(firstParam)
            path = found!!
        }

        // Set by either stream handler when a line matches, and checked after execute returns.
        var error = false

        try {
            // The process runs with the executable's parent directory as its working directory.
            ProcessTools.execute(
                path,
                src,
                path.parentFile,
                createStreamHandler(item, ProcessStream.STDOUT) { error = true },
                createStreamHandler(item, ProcessStream.STDERR) { error = true }
            )
        } catch (err: Throwable) {
            ErrorReporter.report(strings[36] + item + strings[6] + err.message, err)
        }

        Logger.a(strings[33] + item + strings[3])
        if (error) {
            ErrorReporter.report(strings[32])
        }

        // File entries are written only after the process has run.
        writeEntries(item, appPath)
    }

    /**
     * A missing output or stream list yields an empty list, so that stream is not checked.
     */
    private fun getStreamLines(
        item: Patch,
        stream: ProcessStream
    ): List<String> {
        val out = item.output?.let {
            when (stream) {
                ProcessStream.STDOUT -> it.streams?.stdout
                ProcessStream.STDERR -> it.streams?.stderr
            }
        }

        return out ?: listOf()
    }

    private fun createStreamHandler(
        item: Patch,
        stream: ProcessStream,
        onExit: () -> Unit
    ): (String) -> Unit {
        val validatorLines = getStreamLines(item, stream)
        // With no patterns, the handler does nothing and never sets the error flag.
        if (validatorLines.isEmpty()) {
            return { }
        }

        // For example, lines "fail" and "denied" give "(fail)|(denied)". Each line is used as a
        // regex as it stands and is matched case-insensitively anywhere in a line.
        var pattern = ""
        validatorLines.forEach {
            if (pattern.isNotEmpty()) {
                pattern += "|"
            }

            pattern += "(" + it + ")"
        }

        Logger.a(strings[10] + stream + " " + pattern)
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)

        // Invokes the callback whenever an output line matches one of the expected patterns
        return { line -> if (regex.containsMatchIn(line)) onExit() }
    }

    private fun getFileEntries(patch: Patch): List<Pair<String, FileEntry>> {
        // A null output or null fileEntries yields an empty list.
        val out = patch.output?.fileEntries ?: return listOf()
        val entries = mutableListOf<Pair<String, FileEntry>>()
        out.forEach {
            entries.add(Pair(it.path, it))
        }

        return entries
    }

    private fun writeEntries(
        patch: Patch,
        appPath: File
    ) {

        // Failures are collected so that every entry is attempted before a single report.
        var failed = false
        val basePath = appPath.canonicalFile.toPath()

        getFileEntries(patch).forEach {
            val destFile = File(appPath, it.first)

            // Rejects entries whose canonical path leaves appPath. For example, with appPath
            // /tmp/out, the entry ../etc resolves to /tmp/etc and is skipped.
            if (!destFile.canonicalFile.toPath().startsWith(basePath)) {
                Logger.b("File entry " + it.first + " does not resolve inside " + appPath.absolutePath)
                failed = true
                return@forEach
            }

            // A destination that is not an existing file is marked as failed, but extraction is
            // still attempted.
            if (!destFile.isFile) {
                Logger.b(strings[20] + destFile.absolutePath + strings[9])
                failed = true
            }

            try {
                PatchVerifier.extract(it.second, destFile)
            } catch (err: Throwable) {
                // An extraction error is logged and marked, and the loop goes on to the next
                // entry.
                Logger.c(err, strings[28] + destFile.absolutePath + strings[25] + err.message)
                failed = true
            }
        }

        if (failed) {
            ErrorReporter.report(strings[23])
        }
    }

    companion object {
        /**
         * Both values are shared by all instances.
         */
        private val patchTool = InstallValidator()
        private val strings = buildStrings()

        // The string table is stored as two encoded segments of length-prefixed entries
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // 37 slots are filled by two segments. The second segment starts at the index returned
            // by the first.
            val table = arrayOfNulls<String>(37)
            val next = decodeSegment("", 16, 58, table, 0)
            decodeSegment("", 15, 19, table, next)
            return table as Array<String>
        }

        /**
         * The first entry is firstLength chars long, and each later entry's length is the char
         * code just before it. Each entry is decoded with key, and the method returns the next
         * free table index.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[index++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char entries get an extra XOR before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over char positions and is XORed with key.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 66
                    2 -> 121
                    3 -> 80
                    4 -> 43
                    5 -> 60
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
