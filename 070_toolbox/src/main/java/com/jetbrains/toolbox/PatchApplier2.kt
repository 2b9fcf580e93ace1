/*
 * Builds a patched copy of an installed item in a separate directory. It clears the target, copies
 * the install tree into it and tells every listener where the copied file lives, then runs each
 * patch in list order against that same copy. For each patch, placeholder arguments are filled
 * with canonical paths and an external program is run. A boolean box shared with both output
 * handlers is checked after the run. Only if no failure was flagged are the files the patch lists
 * checked in the copy. Log and error texts come from a string table built once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileOperation
import com.jetbrains.toolbox.model.PatchEntry
import com.jetbrains.toolbox.model.PatchInfo

import java.io.File
import java.util.ArrayList

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.jvm.internal.Ref

import org.tinylog.kotlin.Logger

internal class PatchApplier2(
    private val app: InstalledItem,
    private val patches: List<Pair<PatchInfo, File>>,
    private val targetDir: File,
    private val listeners: List<PipelineHandler>
) {

    /**
     * The copy must finish before any patch runs, because every patch edits files under targetDir
     * rather than the install directory.
     */
    fun apply() {
        Logger.a(StringBuilder().append(strings[12]).append(this.app).append(strings[7]).toString())
        val sourceDir = File(this.app.getInstallPath())
        // Deleting targetDir when it is the install directory would erase the source before it
        // could be copied.
        if (sourceDir == this.targetDir) {
            ErrorLog.failWith(strings[28])
        } else {
            try {
                FileUtils.deleteRecursively(this.targetDir)
            } catch (throwable: Throwable) {
                ErrorLog.failWith(strings[4] + strings[6] + throwable.message, throwable)
            }

            FileUtils.copyRecursively(sourceDir, this.targetDir)
            // The executable's path is taken relative to the install root and re-rooted under
            // targetDir; for example, /opt/app with file /opt/app/bin/run gives bin/run, then
            // targetDir/bin/run.
            val executableName = this.app.getFile().toRelativeString(File(this.app.getInstallPath()))
            Logger.a(strings[3] + executableName)
            val appPath = File(this.targetDir, executableName)
            Logger.a(strings[36] + appPath)
            val item = ItemEntry(this, appPath)
            // Listeners receive the item before any patch is applied.
            for (listener in this.listeners) {
                listener.onBaseImageItem(item as BaseImageItem)
            }

            Logger.a(strings[22] + this.patches + strings[24] + this.targetDir + strings[20] + appPath)
            // Patches run one after another on the same appPath, so each one starts from the
            // result of the previous ones.
            for (entry in this.patches) {
                this.applyPatch(appPath, entry.first, entry.second)
            }

        }
    }

    private fun applyPatch(appPath: File, patch: PatchInfo, patchFile: File) {
        Logger.a(strings[34] + patch)
        try {
            PatchApplier.verifyPatch(com.jetbrains.toolbox.PatchApplier2.engine, patch)
        } catch (throwable: Throwable) {
            ErrorLog.failWith(strings[35] + strings[14] + throwable.message, throwable)
        }

        val appFile: File = try {
            PatchApplier.resolveAppFile(com.jetbrains.toolbox.PatchApplier2.engine, this.app, this.app.getFile())
        } catch (throwable: Throwable) {
            ErrorLog.failWith(strings[33] + this.app + strings[6] + throwable.message, throwable)
        }

        val prefixedArgs = ArrayList<String>()
        val patchPath = patchFile.canonicalPath
        val targetPath = appPath.canonicalPath
        val sourcePath = appFile.canonicalPath
        for (element in patch.getExtras()) {
            // Three table entries act as placeholders, replaced by the canonical paths of the
            // installed file, the patch file and the copied file, in that order.
            val resolvedArg = element.replace(strings[1], sourcePath).replace(strings[26], patchPath).replace(strings[30], targetPath)
            prefixedArgs.add(resolvedArg)
        }

        if (prefixedArgs.isEmpty()) {
            Logger.b(strings[0])
            ErrorLog.failWith(strings[13])
        } else {
            // The first resolved argument names the program and the rest become its arguments. A
            // value that is not an existing file is looked up through DefaultDirs.findExecutable,
            // and the !! throws if that returns null.
            val executable = prefixedArgs.first()
            val executableFileRef = Ref.ObjectRef<File>()
            executableFileRef.element = File(executable)
            prefixedArgs.removeAt(0)
            if (!executableFileRef.element.isFile) {
                executableFileRef.element = DefaultDirs.findExecutable(executable)!!
            }

            // The flag is a Ref box so both stream handlers share one mutable value with this
            // method. It is read only after runProcess returns.
            val failedRef = Ref.BooleanRef()
            failedRef.element = false
            try {
                // The process runs with the executable's parent directory as its working
                // directory.
                ProcessRunner.runProcess(executableFileRef.element, prefixedArgs, executableFileRef.element.parentFile, createStreamHandler(patch, StreamKind.STDOUT, StdoutHandler(this, executableFileRef, prefixedArgs, patch, failedRef)), createStreamHandler(patch, StreamKind.STDERR, StderrHandler(this, executableFileRef, prefixedArgs, patch, failedRef)))
            } catch (throwable: Throwable) {
                ErrorLog.failWith(strings[32] + patch + strings[6] + throwable.message, throwable)
            }

            Logger.a(strings[10] + patch + strings[23])
            if (failedRef.element) {
                ErrorLog.failWith(strings[8])
            } else {
                // File checks run only when neither handler flagged a failure.
                this.applyFileOperations(patch, appPath)
            }
        }
    }

    /**
     * Expected lines are joined into one case-insensitive alternation: ["done", "ok"] becomes
     * "(done)|(ok)". They are inserted as regex text, not escaped. With no expected lines, output
     * on that stream is not matched at all.
     */
    private fun createStreamHandler(patch: PatchInfo, stream: StreamKind, handler: () -> Unit): (String) -> Unit {
        val expectedLines = this.getStreamLines(patch, stream)
        if (expectedLines.isEmpty()) {
            return NoOpHandler.INSTANCE
        } else {
            // Every expected line becomes a parenthesized group of one pattern
            var labelText = ""
            for (element in expectedLines) {
                if (labelText.length != 0) {
                    labelText += "|"
                }

                labelText = StringBuilder().append(labelText).append('(').append(element).append(')').toString()
            }

            Logger.a(strings[5] + stream + ' ' + labelText)
            val normalizedLabel: String = labelText
            val expectedPattern = Regex(normalizedLabel, RegexOption.IGNORE_CASE)
            return LineMatcher(expectedPattern, handler)
        }
    }

    /**
     * STDOUT reads the first element of the meta options and STDERR the second. A null at any step
     * yields an empty list.
     */
    private fun getStreamLines(patch: PatchInfo, stream: StreamKind): List<String> {
        val lines: List<String>? = when (stream) {
            StreamKind.STDERR -> patch.getMeta()?.getOptions()?.getSecond()
            StreamKind.STDOUT -> patch.getMeta()?.getOptions()?.getFirst()
        }

        return lines ?: emptyList()
    }

    /**
     * Each term is keyed by its own path, which is later resolved against the copied file's path.
     */
    private fun getFileOperations(patch: PatchInfo): List<Pair<String, PatchEntry>> {
        return patch.getMeta()?.getTerms()?.map({ item -> item.getPath() to item }) ?: emptyList()
    }

    /**
     * Every listed file is checked before failing once, so all problems are logged together. A
     * missing file still goes through verification after being flagged.
     */
    private fun applyFileOperations(patch: PatchInfo, appPath: File) {
        var hasErrors = false
        for (operation in this.getFileOperations(patch)) {
            val targetFile = File(appPath, operation.first)
            if (!targetFile.isFile) {
                Logger.b(strings[16] + targetFile.getAbsolutePath() + strings[11])
                hasErrors = true
            }

            try {
                // A term that is not a FileOperation throws inside the try, so it is logged and
                // counted like any other verification error.
                PackageVerifier.verify(operation.second as FileOperation, targetFile)
            } catch (throwable: Throwable) {
                Logger.c(throwable, strings[29] + targetFile.getAbsolutePath() + strings[27] + throwable.message)
                hasErrors = true
            }
        }

        if (hasErrors) {
            ErrorLog.failWith(strings[17])
        }
    }

    companion object {
        /**
         * Holds 37 entries, indexed directly by the log and error calls above.
         */
        private val strings: Array<String>

        init {
            // Decodes the string table from two blobs of length-prefixed chunks, each with its own key
            val decoded = arrayOfNulls<String>(37)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk length is fixed. Each later length is read from the character just
            // after the previous chunk.
            var chunkLength = 38
            var index = -1
            var salt = 49
            var lastBlob = false
            while (true) {
                index++
                decoded[count++] = unmaskString(salt, toCharArrayMasked(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }

                if (lastBlob) {
                    break
                }

                // Once the first blob is consumed, the loop switches exactly once to the second
                // blob with its own chunk length and salt, then stops at that blob's end.
                lastBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 17
                index = -1
                salt = 112
            }

            // The cast assumes all 37 slots were filled by the loop.
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        @JvmField
        val engine: PatchApplier = PatchApplier(null as DefaultConstructorMarker?)

        private fun toCharArrayMasked(input: String): CharArray {
            val chars = input.toCharArray()
            // Only one-character inputs are changed here; longer arrays are returned untouched.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 47).toChar()
            }

            return chars
        }

        /**
         * Each character is XORed with the salt combined with a mask chosen by position modulo 7,
         * so positions seven apart share a mask. Interning makes equal entries share one String
         * instance.
         */
        private fun unmaskString(salt: Int, decoded: CharArray): String {
            for (i in decoded.indices) {
                val ch = decoded[i]
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 47
                    2 -> 53
                    3 -> 43
                    4 -> 55
                    5 -> 6
                    else -> 47
                }
                decoded[i] = (ch.code xor (salt xor mask)).toChar()
            }

            return String(decoded).intern()
        }
    }
}
