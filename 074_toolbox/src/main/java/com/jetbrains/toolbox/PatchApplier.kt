/*
 * Copies an installed application into a working directory, then runs each patch artifact as an
 * external process against that copy and checks the result. apply() clears workDir, copies the
 * install, lets every ApplicationScope step prepare one shared LocalItemEntry, then calls
 * applyPatch for each pair in list order. applyPatch validates the artifact, fills path tokens
 * into its argument list, runs the first argument as the executable while matching both output
 * streams against patterns from the artifact, and finally verifies the listed files through
 * applyEntries. Log and abort messages come from a table built once when the companion object
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact
import com.jetbrains.toolbox.model.PatchEntry
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Copies an installed application into [workDir] and applies [patches] to the copy.
 */
class PatchApplier(
    private val appInstall: AppItem,
    private val patches: List<Pair<Artifact, File>>,
    private val workDir: File,
    private val steps: List<ApplicationScope>
) {

    /**
     * Shared by every PatchApplier instance, so one validator serves all patches.
     */
    companion object {
        private val patcher = PatchValidator()

        // Message table, stored encoded and decoded once on class load
        private val strings: Array<String> = decodeStrings()

        /**
         * The table is filled segment by segment in this order, and the indices used in apply and
         * applyPatch depend on that order.
         */
        private fun decodeStrings(): Array<String> {
            val table = ArrayList<String>(37)
            decodeSegment("", 0x1d, 74, table)
            decodeSegment("", 0x10, 112, table)
            return table.toTypedArray()
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Index starts at -1 so the first pre-increment lands on 0. With a first length of 3,
            // chars 0..2 form the chunk, index then sits on char 3, whose code is the next length,
            // and the next chunk starts at 4.
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out.add(decrypt(key, toChars(data.substring(index, index + length))))
                index += length
                if (index >= data.length) return
                length = data[index].code
            }
        }

        /**
         * A one-char chunk gets an extra fixed XOR before decrypt; longer chunks pass through
         * unchanged.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key combined with a mask picked by its position modulo 7, so
         * positions 5 and 6 share the last mask; the result is interned.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 12
                    2 -> 62
                    3 -> 21
                    4 -> 103
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun apply() {
        Logger.a("${strings[14]}$appInstall" + strings[2])
        val baseAppDir = File(appInstall.l())

        // Deleting workDir when it is the install directory would erase the application before it
        // could be copied.
        if (baseAppDir == workDir) {
            abort(strings[10])
        }
        try {
            workDir.deleteRecursively()
        } catch (e: Throwable) {
            abort("${strings[5]}${strings[32]}${e.message}", e)
        }
        // This runs outside the try, so a copy failure propagates as its own exception rather than
        // through abort.
        baseAppDir.copyRecursively(workDir)

        // If l() is /opt/app and b() is /opt/app/bin/x, this gives bin/x, and entryFile becomes
        // workDir/bin/x.
        val workDirEntry = appInstall.b().toRelativeString(File(appInstall.l()))

        Logger.a("${strings[4]}$workDirEntry")

        val entryFile = File(workDir, workDirEntry)

        Logger.a("${strings[36]}$entryFile")

        val itemEntry = LocalItemEntry(this, entryFile)
        steps.forEach { step ->

            step.prepareFeedItem(itemEntry)
        }

        Logger.a("${strings[8]}$patches${strings[21]}$workDir${strings[35]}$entryFile")
        for (artifact in patches) {
            applyPatch(entryFile, artifact.first, artifact.second)
        }
    }

    private fun applyPatch(entryFile: File, artifact: Artifact, findFile: File) {
        Logger.a("${strings[16]}$artifact")

        try {
            patcher.checkPatch(artifact)
        } catch (e: Throwable) {
            abort("${strings[34]}${strings[1]}${e.message}", e)
        }
        val patchFile = try {
            // Called with appInstall and b() rather than the artifact, so every patch in the loop
            // gets its file from the same arguments.
            patcher.resolveFileFor(appInstall, appInstall.b())
        } catch (e: Throwable) {
            abort("${strings[28]}$appInstall${strings[32]}${e.message}", e)
        }

        // Canonical paths are absolute and free of relative segments, so the substituted arguments
        // do not depend on the process working directory.
        val findFilePath = findFile.canonicalPath
        val entryFilePath = entryFile.canonicalPath
        val patchFilePath = patchFile.canonicalPath
        val substitutedArgs = artifact.l().map {
            it.replace(strings[17], patchFilePath)
                .replace(strings[13], findFilePath)
                .replace(strings[6], entryFilePath)
        }

        if (substitutedArgs.isEmpty()) {
            Logger.b(strings[11])
            abort(strings[9])
        }

        // A mutable copy lets the first element be removed as the executable; the rest become its
        // arguments.
        val mutableArgs = ArrayList(substitutedArgs)
        val exe = mutableArgs.removeFirst()
        // An existing file path is used as given; otherwise the name is looked up, and !! throws
        // if no executable is found.
        val binary = File(exe).takeIf { it.isFile }
            ?: Executables.findExecutable(exe)!!

        // Set by either stream callback and checked only after the process ends and its completion
        // is logged.
        var failed = false


        try {
            // The process runs in the binary's own directory, not in workDir.
            ProcessRunner.executeWithCallbacks(
                exe = binary,
                args = mutableArgs,
                cwd = binary.parentFile,
                consumeOut = buildOutputMatcher(artifact, ProcessStream.STDOUT) {
                    failed = true
                },
                consumeErr = buildOutputMatcher(artifact, ProcessStream.STDERR) {
                    failed = true
                },
            )
        } catch (e: Throwable) {
            abort("${strings[25]}$artifact${strings[32]}${e.message}", e)
        }
        Logger.a("${strings[12]}$artifact${strings[0]}")

        if (failed) {
            abort(strings[22])
        }

        applyEntries(artifact, entryFile)
    }

    private fun readOutput(item: Artifact, stream: ProcessStream): List<String> {
        val manifest = item.m()
        return when (stream) {
            // Any null along the chain gives an empty list.
            ProcessStream.STDOUT -> manifest?.a()?.a()
            ProcessStream.STDERR -> manifest?.a()?.b()
        } ?: emptyList()
    }

    private fun buildOutputMatcher(artifact: Artifact, stream: ProcessStream, onMatch: () -> Unit): (String) -> Unit {

        // Patterns ["error", "fail.*"] become "(error)|(fail.*)", matched case-insensitively
        // anywhere in each line.
        val str = readOutput(artifact, stream).joinToString("|") {
            "($it)"
        }
        // With no patterns the callback does nothing, so that stream can never mark the patch as
        // failed.
        if (str.isEmpty()) return {}
        Logger.a("${strings[33]}$stream $str")
        val pattern = str.toRegex(RegexOption.IGNORE_CASE)
        return { line ->
            if (pattern.containsMatchIn(line)) onMatch()
        }
    }

    private fun getPatchEntries(item: Artifact): List<Pair<String, PatchEntry>> {
        // Pairs each entry with its a() value, which applyEntries resolves as a path under the
        // entry directory; a null list gives none.
        return (item.m()?.b()?.map {
            it.a() to it
        }).orEmpty()
    }


    private fun applyEntries(patch: Artifact, dir: File) {
        var failed = false
        // Every entry is checked before aborting, so each missing or unverifiable file is logged,
        // and a missing file is still passed to verify.
        getPatchEntries(patch).forEach { (item, operation) ->
            val patchedFile = File(dir, item)
            if (!patchedFile.isFile) {
                Logger.b("${strings[29]}${patchedFile.absolutePath}${strings[30]}")
                failed = true
            }
            try {
                ArtifactVerifier.verify(operation, patchedFile)
            } catch (e: Throwable) {
                Logger.c(
                    e,
                    "${strings[7]}${patchedFile.absolutePath}${strings[3]}${e.message}"
                )
                failed = true
            }

        }

        if (failed) {
            abort(strings[31])
        }
    }
}
