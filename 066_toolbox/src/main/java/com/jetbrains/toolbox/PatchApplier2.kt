/*
 * Builds a patched copy of an installed item. applyPatches empties targetDir, copies the item's
 * key directory into it, and runs every stage handler on the copy. It then applies each patch in
 * list order: it checks the patch, resolves the target, and runs the external command taken from
 * the patch tags. It watches that command's output for error patterns, then writes the patch's
 * file records into the copy. Every failure is raised through ThrowUtil, and the message fragments
 * come from a string table that is built once in the companion init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.PatchRecord
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.ArrayList

/**
 * patchFiles pairs each patch with the directory that holds its files, and the list order is the
 * order the patches are applied in.
 */
class PatchApplier2(private val context: InstalledItem, private val patchFiles: List<Pair<BuildPatch, File>>, private val targetDir: File, private val patchSteps: List<ItemStageHandler>) {

    companion object utils {
        private val strings: Array<String>

        init {
            // The string table is split into two blobs, each decoded with its own key;
            // every entry after the first one of a blob is preceded by its length.
            val decoded = arrayOfNulls<String>(37)
            // Each pass decodes chunkLength chars that start just after offset. After the first
            // entry of a blob, the char at the new offset gives the next entry's length. The loop
            // switches blob and key once, then stops when the second blob is used up.
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 2
            var offset = -1
            var key = 118
            var lastBlob = false
            while (true) {
                offset++
                decoded[index++] = decode(key, unmask(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = 20
                offset = -1
                key = 124
                lastBlob = true
            }
            // The cast holds only if the two blobs together fill all 37 slots.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun applyPatchOn(patch: BuildPatch) {
            PatchApplier.applyPatchOn(patch)
        }

        private fun resolveTargetOn(item: InstalledItem, dir: File): File {
            return PatchApplier.resolveTargetOn(item, dir)
        }

        /**
         * Only a single-char chunk is changed here, XORed with 0x16 (for example 'a' 0x61 becomes
         * 'w' 0x77). Longer chunks are returned as they are.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that cycles every 7 positions, so position 7
         * reuses position 0's mask. Interning makes equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 112
                    2 -> 114
                    3 -> 4
                    4 -> 122
                    5 -> 93
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun applyPatches() {
        Logger.a(strings[19] + context + strings[3])
        val appDir = File(context.key)
        // Refused because the deletion below would otherwise wipe the source before it is copied.
        if (appDir == targetDir) {
            ThrowUtil.throwWithCause(strings[20])
        }
        val message = strings[9]
        try {
            // Deletion runs before the copy so that no stale files from a previous run stay in
            // targetDir.
            deleteFile(targetDir)
        } catch (e: Throwable) {
            ThrowUtil.throwWithCause(message + strings[25] + e.message, e)
        }
        copyDirectory(appDir, targetDir)
        // installDir's place inside the key directory is carried over to the copy. For example,
        // key /apps/x with installDir /apps/x/bin gives "bin", so installedAppDir is
        // targetDir/bin.
        val path = context.installDir.toRelativeString(File(context.key))
        Logger.a(strings[5] + path)
        val installedAppDir = File(targetDir, path)
        Logger.a(strings[34] + installedAppDir)
        val installedItem: ImageFeedItem = LocatedItem(this, installedAppDir)
        // Stage handlers see the copied item before any patch runs.
        for (step in patchSteps) {
            step.onFeedItem(installedItem)
        }
        Logger.a(strings[13] + patchFiles + strings[14] + targetDir + strings[15] + installedAppDir)
        for (entry in patchFiles) {
            applyPatch(installedAppDir, entry.first, entry.second)
        }
    }

    private fun applyPatch(installedAppDir: File, patch: BuildPatch, patchDir: File) {
        Logger.a(strings[18] + patch)
        val checkMessage = strings[31]
        try {
            applyPatchOn(patch)
        } catch (e: Throwable) {
            ThrowUtil.throwWithCause(checkMessage + strings[0] + e.message, e)
        }
        val resolveMessage = strings[35] + context
        val contextDir: File
        try {
            // The target is resolved from the original install, not the copy, so newPath and
            // oldPath point to different trees.
            contextDir = resolveTargetOn(context, context.installDir)
        } catch (e: Throwable) {
            ThrowUtil.throwWithCause(resolveMessage + strings[0] + e.message, e)
        }
        val patchPath = patchDir.canonicalPath
        val oldPath = installedAppDir.canonicalPath
        val newPath = contextDir.canonicalPath
        var cmdLine = ArrayList<String>()
        for (arg in patch.tags) {
            // The three placeholders are replaced in this order. A path put in by an earlier
            // replace that contains a later placeholder would be replaced again.
            cmdLine.add(arg.replace(strings[10], newPath, false).replace(strings[23], patchPath, false).replace(strings[30], oldPath, false))
        }
        if (cmdLine.isEmpty()) {
            Logger.b(strings[33])
            ThrowUtil.throwWithCause(strings[27])
        }
        // The first tag is the executable and the rest are its arguments. A name that is not an
        // existing file is searched by findExecutable, and the !! throws if nothing is found.
        val cmd = cmdLine.first()
        var cmdExec = File(cmd)
        cmdLine.removeAt(0)
        if (!cmdExec.isFile) {
            cmdExec = ToolboxPaths.instance.findExecutable(cmd)!!
        }
        var errAccumulator = false
        val runMessage = strings[7] + patch
        try {
            // an error pattern matching the process output marks the run as failed
            ProcessRunner.execute(cmdExec, cmdLine, cmdExec.parentFile,
                    createStreamHandler(patch, StreamType.STDOUT) { errAccumulator = true },
                    createStreamHandler(patch, StreamType.STDERR) { errAccumulator = true })
        } catch (e: Throwable) {
            ThrowUtil.throwWithCause(runMessage + strings[0] + e.message, e)
        }
        Logger.a(strings[6] + patch + strings[2])
        // File records are written only when no output line matched an error pattern.
        if (errAccumulator) {
            ThrowUtil.throwWithCause(strings[4])
        } else {
            writePatchFiles(patch, installedAppDir)
        }
    }

    private fun getOutputLines(record: BuildPatch, streamType: StreamType): List<String> {
        val list: List<String>? = when (streamType) {
            StreamType.STDOUT -> {
                record.checksum?.errorPatterns?.stdout
            }
            StreamType.STDERR -> {
                record.checksum?.errorPatterns?.stderr
            }
        }
        // A missing checksum or a missing errorPatterns gives an empty list, which means no
        // checks.
        return (list ?: emptyList())
    }

    /**
     * Patterns are joined into one case-insensitive alternation: ["fail", "err.*"] becomes
     * "(fail)|(err.*)". Entries therefore act as regexes, not literal text. The callback runs on
     * every matching line, so it must tolerate repeated calls.
     */
    private fun createStreamHandler(lineProcessor: BuildPatch, stream: StreamType, onEmptySpace: () -> Unit): (String) -> Unit {
        val list = getOutputLines(lineProcessor, stream)
        if (list.isEmpty()) {
            // With no patterns, the handler ignores every line and can never flag an error.
            return {}
        }
        var searchTermstring = ""
        for (item in list) {
            if (searchTermstring.isNotEmpty()) {
                searchTermstring += "|"
            }
            searchTermstring += "(" + item + ")"
        }
        Logger.a(strings[36] + stream + " " + searchTermstring)
        val regex = Regex(searchTermstring, RegexOption.IGNORE_CASE)
        return { line -> if (regex.containsMatchIn(line)) onEmptySpace() }
    }

    private fun getPatchEntries(patch: BuildPatch): List<Pair<String, PatchRecord>> {
        val list: List<Pair<String, PatchRecord>>
        val records = patch.checksum?.files
        list = if (records == null) {
            emptyList()
        } else {
            // Every record is kept in order, including duplicate paths, and each later write goes
            // over the earlier one.
            records.map { record -> record.path to record }
        }
        return list
    }

    /**
     * Every entry is attempted, and problems are only collected. One exception is thrown at the
     * end, after all writes have been tried.
     */
    private fun writePatchFiles(patch: BuildPatch, appDir: File) {
        var writeFailed = false
        val baseDir = appDir.canonicalFile.toPath()
        for (entry in getPatchEntries(patch)) {
            val output = File(appDir, entry.first)
            // Canonical paths resolve ".." and symlinks, so an entry such as "../other" that lands
            // outside appDir is skipped and counted as a failure.
            if (!output.canonicalFile.toPath().startsWith(baseDir)) {
                Logger.b("Patch file path is outside of the application directory: " + output.getAbsolutePath())
                writeFailed = true
                continue
            }
            // A target that is not an existing file is flagged but still written below.
            if (!output.isFile) {
                Logger.b(strings[16] + output.getAbsolutePath() + strings[12])
                writeFailed = true
            }
            try {
                FileWriter2.write(entry.second, output)
            } catch (e: Throwable) {
                Logger.c(e, strings[21] + output.getAbsolutePath() + strings[17] + e.message)
                writeFailed = true
            }
        }
        if (writeFailed) {
            ThrowUtil.throwWithCause(strings[22])
        }
    }
}
