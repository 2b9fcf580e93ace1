/*
 * Installs a product into a new directory: the target is wiped, the current installation is copied
 * into it and each listener cleans the copy, then every configured archive is handled in turn. For
 * each archive, a command is built from the entry's descriptor and run, and its output is scanned
 * for failure patterns. The files the descriptor lists are then checked. Copying must come before
 * the entries, because each command writes into the copied tree. Problems are reported through
 * fail, with the cause attached where one was caught.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

/**
 * Copies the current installation into the target directory and extracts the configured archives there.
 */
class ArchiveInstaller(
    private val context: ProductDescriptor,
    private val entries: List<Pair<ProductConfig, File>>,
    private val targetDir: File,
    private val listeners: List<BaseInstallHandler>
) {

    fun install() {
        W7.i.a("${strings[39]}$context${strings[4]}")

        val currentDir = File(context.getInstallPath())

        // The target is wiped before copying, so a target equal to the source would delete the
        // installation that is about to be copied.
        if (currentDir == targetDir) fail(strings[7])

        copyAndNotify(currentDir, targetDir)

        W7.i.a("${strings[36]}$entries${strings[25]}$targetDir")

        for ((config, archive) in entries) {
            installEntry(config, archive)
        }
    }

    /**
     * Deletion failures are reported with their message, while copy failures propagate unchanged.
     * Listeners see the target only after the copy has finished.
     */
    private fun copyAndNotify(currentDir: File, targetDir: File) {
        val whats = strings[12]
        try {
            FileCopier.deleteDirectory(targetDir)
        } catch (t: Throwable) {
            fail("$whats${strings[15]}${t.message}", t)
        }

        FileCopier.copyDirectory(currentDir, targetDir)

        listeners.forEach { listener -> listener.cleanup(targetDir) }
    }

    private fun installEntry(qn1: ProductConfig, archive: File) {
        W7.i.a("${strings[19]}$qn1")

        val patchWhats = strings[16]
        try {
            applyPatch(qn1)
        } catch (e: Throwable) {
            fail("$patchWhats${strings[33]}${e.message}", e)
        }

        // Path of the product id relative to the install root, rebuilt under the target. For
        // example, root /opt/p and id /opt/p/bin/x give bin/x and then targetDir/bin/x.
        val guestOS = context.id.toRelativeString(File(context.getInstallPath()))
        W7.i.a("${strings[35]}$guestOS")

        val target = File(targetDir, guestOS)

        W7.i.a("${strings[0]}$target")

        val whats = "${strings[27]}$context"
        val from = try {
            resolveTarget(context, context.id)
        } catch (t: Throwable) {
            fail("$whats${strings[15]}${t.message}", t)
        }

        val installer = qn1.getNode()

        val finalCommand = mutableListOf<String>()
        val archiveCanonical = archive.canonicalPath
        val targetCanonical = target.canonicalPath
        val sourceCanonical = from.canonicalPath

        // The replacements run one after another on each configured part, using canonical paths
        // for source, archive and target.
        for (node in asArray(installer.a(strings[31]))) {
            // Placeholders in each command part are replaced with the resolved paths
            val part = asString(node)
                .replace(strings[9], sourceCanonical)
                .replace(strings[24], archiveCanonical)
                .replace(strings[38], targetCanonical)
            finalCommand.add(part)
        }

        if (finalCommand.isEmpty()) {
            W7.i.c(strings[11])
            fail(strings[18])
        }

        // The first part names the executable and the remaining parts become its arguments. When
        // it is not an existing file, it is looked up on the search path, and !! throws if that
        // lookup returns null.
        val command = finalCommand.first()
        var exe = File(command)
        finalCommand.removeAt(0)

        if (!exe.isFile) {
            exe = AppPaths.findOnPath(command)!!
        }

        // Set from the output callbacks but checked only after execute returns, so a matching line
        // does not stop the process.
        var failed = false

        val did: String = "${strings[41]}$qn1"

        try {
            // The executable's own directory is used as the working directory.
            ProcessManager.execute(
                exe,
                finalCommand,
                exe.parentFile,
                createOutputMatcher(qn1, StreamType.STDOUT) { failed = true },
                createOutputMatcher(qn1, StreamType.STDERR) { failed = true })
        } catch (t: Throwable) {
            fail("$did${strings[15]}${t.message}", t)
        }

        W7.i.a("${strings[30]}$qn1${strings[13]}")

        if (failed) {
            fail(strings[21])
        }

        verifyFiles(qn1, target)
    }

    private fun readDescriptor(qn1: ProductConfig): fR {
        return asObject(qn1.getNode().a(strings[2]))
    }

    /**
     * Picks the failure-pattern list for one stream from the descriptor's nested object and
     * returns each pattern as a string.
     */
    private fun readStream(qn1: ProductConfig, a: StreamType): List<String> {
        val cfg = asObject(readDescriptor(qn1).a(strings[6]))

        val x = when (a) {
            StreamType.STDERR -> {
                asArray(cfg.a(strings[20]))
            }
            StreamType.STDOUT -> {
                asArray(cfg.a(strings[40]))
            }
        }

        return x.map { node: fN -> asString(node) }
    }

    private fun createOutputMatcher(
        qn1: ProductConfig,
        a: StreamType,
        vp1: () -> Unit
    ): (String) -> Unit {
        // With no patterns the matcher is a no-op, so the stream can never mark the run failed.
        val failurePatterns = readStream(qn1, a)

        if (failurePatterns.isEmpty()) {
            return { }
        }

        var result = ""

        // Joins the patterns into one alternation, so a line trips the callback if any pattern
        // matches. For example, [error, fatal] becomes (error)|(fatal), matched
        // case-insensitively.
        failurePatterns.forEach {
            if (result.isNotEmpty()) {
                result += "|"
            }

            result += "($it)"
        }

        W7.i.a("${strings[22]}$a $result")

        val pattern = Regex(result, RegexOption.IGNORE_CASE)

        return { line: String ->
            if (pattern.containsMatchIn(line)) {
                vp1()
            }
        }
    }

    /**
     * Pairs each listed file name with its descriptor object and drops entries whose name is
     * empty.
     */
    private fun listFiles(qn1: ProductConfig): List<Pair<String, fR>> {
        val files = asArray(readDescriptor(qn1).a(strings[29]))
        val result = files.map {
            val jsonObject = asObject(it)
            asString(jsonObject.a(strings[23])) to jsonObject
        }

        return result.filter { it.first.isNotEmpty() }
    }

    private fun verifyFiles(qn1: ProductConfig, target: File) {
        var error = false

        val files: List<Pair<String, fR>> = listFiles(qn1)

        // Every file is checked before failing, so all problems are logged. A missing file is
        // still passed to ArchiveVerifier.
        files.forEach {
            val hostFile: File = File(target, it.first)
            if (!hostFile.isFile) {
                W7.i.c(strings[26] + hostFile.absolutePath + strings[17])
                error = true
            }
            try {
                ArchiveVerifier.verify(it.second, hostFile)
            } catch (t: Throwable) {
                W7.i.c(t, strings[37] + hostFile.absolutePath + strings[14] + t.message)
                error = true
            }
        }

        if (error) fail(strings[1])
    }

    companion object {
        /**
         * Table of 43 strings, filled once when the class loads.
         */
        private val strings: Array<String>

        // Strings are kept encoded and decoded when the class is loaded
        init {
            // Records are read in two passes with keys 42 and then 106. The first record is 16
            // chars long, and each later record's length is the char that follows the previous
            // record.
            val decoded = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var key = 42
            var secondPart = false
            var chunk = '\u0010'.code
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(key, charsOf(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                key = 106
                chunk = '\u0010'.code
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * A record of a single char gets an extra XOR with 0x4c before the general decoding.
         */
        private fun charsOf(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the pass key combined with a position key, then interns the result.
         * For example, key 42 at position 1 gives 42 xor 121 = 83.
         */
        private fun decodeString(i: Int, encoded: CharArray): String {
            for (j in encoded.indices) {
                encoded[j] =
                    encoded[j].code.xor((i.xor(keyAt(j)))).toChar()
            }
            return String(encoded).intern()
        }

        /**
         * The position key repeats every seven chars, so positions 1 and 8 both give 121.
         */
        private fun keyAt(i: Int): Int {
            when (i % 7) {
                0 -> return 3
                1 -> return 121
                2 -> return 36
                3 -> return 38
                4 -> return 34
                5 -> return 42
                else -> return 76
            }
        }
    }
}
