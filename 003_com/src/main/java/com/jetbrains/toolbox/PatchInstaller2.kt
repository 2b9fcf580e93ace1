/*
 * Builds a patched copy of an installed app: the install directory is copied into a fresh target
 * directory, then each patch in sources is applied in list order. For each patch, installComponent
 * verifies it through the shared resolver and builds a command line from the patch settings,
 * filling in three path placeholders. It runs that command with stdout and stderr filters that
 * raise a flag on configured regex matches, then checks the file entries listed in the patch
 * manifest against the copied tree. Any failure is wrapped by CompositeThrower and stops the
 * install, and log text comes from the strings table built once in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

class PatchInstaller2(private val context: InstalledApp, private val sources: List<Pair<Patch, File>>, private val targetDir: File, private val listeners: List<ActionHandlerBase>) {
    companion object {

        // Decodes the string table, stored as two blocks of length-prefixed chunks.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u000f'.code
            var offset = -1
            var key = 58
            var lastBlock = false
            while (true) {
                offset++
                decoded[count++] = decodeChars(key, xorChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = "".length
                chunkLength = '\u0013'.code
                offset = -1
                key = 77
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            (decoded as Array<String>)
        }

        @JvmField
        val resolver = PatchInstaller3(null)

        /**
         * Single-character chunks get an extra XOR with 0x46 before decodeChars runs; longer
         * chunks pass through unchanged.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        /**
         * XORs every char with key xor a mask chosen by position mod 7. For example, index 8 under
         * key 58 uses mask 99, giving 58 xor 99 = 89. Results are interned, so equal strings share
         * one instance.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 23
                    1 -> 99
                    2 -> 54
                    3 -> 23
                    4 -> 24
                    5 -> 88
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun install() {
        W7.a(strings[36] + context + strings[27])
        val sourceDir = File(context.installPath)
        // File equality compares paths as written, so two different spellings of the same
        // directory pass this check.
        if (sourceDir == targetDir) throw CompositeThrower.throwWrapped(strings[28])

        // The copy must finish before any patch runs, because installComponent works inside
        // targetDir.
        copyTree(sourceDir, targetDir)
        W7.a(strings[29] + sources + strings[4] + targetDir)
        sources.forEach { installComponent(it.first, it.second) }
    }

    private fun copyTree(sourceDir: File, targetDir: File) {
        try {
            // Clears any earlier target so that no stale files survive into the copy; a failure
            // here aborts before anything is copied.
            targetDir.deleteRecursively()
        } catch (throwable: Throwable) {
            throw CompositeThrower.throwWrapped(strings[0] + strings[22] + throwable.message, throwable)
        }

        sourceDir.copyRecursively(targetDir)
        // Listeners are called only after the full copy has completed.
        listeners.forEach { it.onCleanup(targetDir) }
    }

    private fun installComponent(patch: Patch, jdkDir: File) {
        W7.a(strings[11] + patch)
        try {
            resolver.verifyPatch(patch)
        } catch (throwable: Throwable) {
            throw CompositeThrower.throwWrapped(strings[32] + strings[23] + throwable.message, throwable)
        }

        // This is the home directory relative to the install path. For example, install /opt/app
        // and home /opt/app/jbr give "jbr", so the patch acts on targetDir/jbr.
        val jdkDirName = context.homeDirectory.toRelativeString(File(context.installPath))
        W7.a(strings[10] + jdkDirName)
        val fileTargetDir = File(targetDir, jdkDirName)
        W7.a(strings[1] + fileTargetDir)

        val jbrDir = try {
            resolver.resolveFile(context, context.homeDirectory)
        } catch (throwable: Throwable) {
            throw CompositeThrower.throwWrapped(strings[13] + context + strings[23] + throwable.message, throwable)
        }

        val settings = patch.getSettingsNode()
        val jdkPath = jdkDir.canonicalPath
        val targetPath = fileTargetDir.canonicalPath
        val jbrPath = jbrDir.canonicalPath
        // Each element of the settings array becomes one argument, with three placeholders
        // replaced by the canonical paths of the resolved file, the patch's source directory and
        // the copied home.
        val arguments = settings.a(strings[12]).asArrayOrEmpty().map { node ->
            node.asString()
                .replace(strings[3], jbrPath)
                .replace(strings[24], jdkPath)
                .replace(strings[41], targetPath)
        }.toMutableList()

        if (arguments.isEmpty()) {
            W7.c(strings[34])
            throw CompositeThrower.throwWrapped(strings[8])
        }

        // The first argument is the program to run. If it is not an existing file it is looked up
        // by name, and !! throws if that lookup returns null.
        val executablePath = arguments.removeAt(0)
        var executable = File(executablePath)
        if (!executable.isFile) {
            executable = ToolboxPaths.findExecutable(executablePath)!!
        }

        // Set by either filter when an output line matches. It is checked only after the process
        // returns, so the whole output is seen first.
        var foundError = false
        try {
            ProcessUtils.runWithCallbacks(executable, arguments, executable.parentFile,
                patch.createOutputFilter(StreamType.STDOUT) {
                    foundError = true
                },
                patch.createOutputFilter(StreamType.STDERR) {
                    foundError = true
                })
        } catch (throwable: Throwable) {
            throw CompositeThrower.throwWrapped(strings[19] + patch + strings[23] + throwable.message, throwable)
        }
        W7.a(strings[5] + patch + strings[33])
        if (foundError) throw CompositeThrower.throwWrapped(strings[9])

        patch.extractEntries(fileTargetDir)
    }

    private fun Patch.getManifest(): fR {
        return getSettingsNode().a(strings[42]).asObjectOrEmpty()
    }

    private fun Patch.readStreamLines(stream: StreamType): List<String> {
        val source = getManifest().a(strings[20]).asObjectOrEmpty()
        return when(stream) {
            StreamType.STDOUT -> source.a(strings[37]).asArrayOrEmpty()
            StreamType.STDERR -> source.a(strings[14]).asArrayOrEmpty()
        }.map { it.asString() }
    }

    private fun Patch.createOutputFilter(stream: StreamType, callback: () -> Unit): (String) -> Unit {
        val patterns = readStreamLines(stream)
        // With no patterns, the filter never flags anything.
        if (patterns.isEmpty()) return { _ -> }

        // Joins the patterns as alternatives; for example, [fail, error] gives (fail)|(error),
        // which is matched case-insensitively anywhere in a line.
        val text = patterns.fold("") { s, pattern ->
            (if (s.isNotEmpty()) s + "|" else s) + "(${pattern})" }
        W7.a(strings[6] + stream + " " + text)

        val regex = Regex(text, RegexOption.IGNORE_CASE)
        return { line -> if (regex.containsMatchIn(line)) callback() }
    }

    private fun Patch.getFileEntries(): List<Pair<String, fR>> {
        val array = getManifest().a(strings[35]).asArrayOrEmpty()
        val entries = array.map { it.asObjectOrEmpty().let { fileEntry -> fileEntry.a(strings[31]).asString() to fileEntry } }
        // Entries whose path is empty are dropped.
        return entries.filter{ it.first.isNotEmpty() }
    }

    private fun Patch.extractEntries(targetDir: File) {
        // Every entry is checked before throwing, so all problems are logged in one pass.
        var error = false
        getFileEntries().forEach { entry ->
            val entryFile = File(targetDir, entry.first)
            if (!entryFile.isFile) {
                W7.c(strings[16] + entryFile.absolutePath + strings[39])
                error = true
            }
            try {
                ObfuscatedStrings.verifyResource(entry.second, entryFile)
            } catch (throwable: Throwable) {
                W7.c(throwable, strings[26] + entryFile.absolutePath + strings[40] + throwable.message)
                error = true
            }
        }
        if (error) throw CompositeThrower.throwWrapped(strings[25])
    }
}
