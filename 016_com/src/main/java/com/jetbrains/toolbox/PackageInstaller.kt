/*
 * Builds an installed copy of an application and applies patch packages to it. install clears the
 * target directory, copies the source root into it and runs each post step's cleanup on the copy.
 * It then handles each manifest and archive pair in list order. For each pair it checks the
 * manifest, builds a command from the manifest with placeholders replaced by real paths, and runs
 * that command through ElevatedRunner while matching its output lines against failure patterns.
 * Last, it checks every chunk the manifest lists under the target.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W8

class PackageInstaller(
    private val config: InstalledApp,
    private val entries: List<Pair<AppSettingsKeys, File>>,
    private val targetDir: File,
    private val postSteps: List<BaseInstaller>,
) {
    /**
     * Refuses a target that equals the source root, because the next step deletes the target.
     * Entries run in list order, and the first one that throws stops the rest.
     */
    fun install() {
        W8.a(strings[42] + config + strings[13])
        val sourceDir = File(config.rootPath)
        if (sourceDir == targetDir) {
            throw ErrorUtils.throwAllWithMessage(strings[37])
        }
        // Must come before any patch runs, because every command and chunk check works on the
        // rebuilt copy.
        resolveOutputDirectory(sourceDir, targetDir)
        W8.a(strings[31] + entries + strings[38] + targetDir)
        entries.forEach { n -> installPackage(n.first, n.second) }
    }

    /**
     * Errors from the delete are wrapped with a message. The copy and the cleanup steps run
     * unwrapped, with cleanup steps applied in list order to the destination only.
     */
    private fun resolveOutputDirectory(source: File, destination: File) {
        ErrorUtils.throwWrapped(strings[3]) {
            FileUtils.deleteRecursively(destination)
        }
        FileUtils.copyTree(source, destination)
        postSteps.forEach { step ->
            step.cleanUp(destination)
        }
    }

    private fun installPackage(manifest: AppSettingsKeys, archive: File) {
        W8.a(strings[20] + manifest)

        ErrorUtils.throwWrapped(strings[14]) {
            companion.verifyPatch(manifest)
        }

        // Moves the install location from the source tree into the target tree. For example, root
        // /a with installDir /a/b/c gives rel b/c, so relInstallPath becomes targetDir/b/c.
        val rel = config.installDir.toRelativeString(File(config.rootPath))
        W8.a(strings[0] + rel)
        val relInstallPath = File(targetDir, rel)
        W8.a(strings[40] + relInstallPath)
        val appDir = ErrorUtils.throwWrapped(strings[4] + config) {
            companion.resolveFile(config, config.installDir)
        }

        val archivePath = archive.canonicalPath
        val targetPath = relInstallPath.canonicalPath
        val appPath = appDir.canonicalPath
        // Each command element has three placeholders replaced: one with the resolved app
        // directory, one with the archive and one with the target install path. All three are
        // canonical paths. A missing command array becomes an empty list, which is rejected below.
        val exec = manifest.root.a(strings[36]).asArrayOrNew()
            .mapTo(ArrayList()) { node: fN ->
                node.asString()
                    .replace(strings[2], appPath)
                    .replace(strings[10], archivePath)
                    .replace(strings[7], targetPath)
            }

        if (exec.isEmpty()) {
            W8.c(strings[34])
            throw ErrorUtils.throwAllWithMessage(strings[5])
        }
        // The first element is the program and the rest are its arguments. If it is not an
        // existing file it is looked up through AppPaths, and the !! throws when that lookup
        // returns null.
        val executable = exec.first()
        var executablePath = File(executable)
        exec.removeAt(0)

        if (!executablePath.isFile) {
            executablePath = AppPaths.findExecutable(executable)!!
        }

        // Either stream callback can set this flag. It is read only after launchWithCallbacks
        // returns, so a match does not stop the process.
        var failed = false

        ErrorUtils.throwWrapped(strings[15] + manifest) {
            ElevatedRunner.launchWithCallbacks(
                exec = executablePath,
                args = exec,
                cwd = executablePath.parentFile,

                stdoutCb = createStreamHandler(manifest, StreamType.STDOUT) {
                    failed = true
                },

                stderrCb = createStreamHandler(manifest, StreamType.STDERR) {
                    failed = true
                }
            )
        }


        W8.a(strings[24] + manifest + strings[22])
        if (failed) {
            throw ErrorUtils.throwAllWithMessage(strings[18])
        }

        // Verify the chunks extracted into the installation directory
        extractEntries(manifest, relInstallPath)
    }

    private fun AppSettingsKeys.patchSection(): fR {
        return root.a(strings[41]).asObjectOrNew()
    }

    /**
     * Missing sections come back as empty objects or arrays, so a manifest with no stream patterns
     * gets no handler.
     */
    private fun AppSettingsKeys.asStream(streamType: StreamType): fQ {
        val streams = patchSection().a(strings[19]).asObjectOrNew()
        return when (streamType) {
            StreamType.STDERR -> streams.a(strings[32]).asArrayOrNew()
            StreamType.STDOUT -> streams.a(strings[26]).asArrayOrNew()
        }
    }

    private fun AppSettingsKeys.patchStreamHandlers(target: StreamType): List<String> {
        return this.asStream(target)
            .map { node: fN -> node.asString() }
    }


    /**
     * Joins the patterns into one case-insensitive alternation; for example, patterns a and b give
     * (a)|(b). Any line containing a match calls failureHandler. With no patterns the handler
     * ignores all output.
     */
    private fun createStreamHandler(manifest: AppSettingsKeys, type: StreamType, failureHandler: () -> Unit): (String) -> Unit {
        val streams = manifest.patchStreamHandlers(type)

        if (streams.isEmpty()) {
            return { }
        }

        var joined = ""
        for (stream in streams) {
            if (joined.isNotEmpty()) {
                joined += "|"
            }
            joined += "($stream)"
        }

        W8.a(strings[8] + type + ' ' + joined)

        val regex = Regex(joined, RegexOption.IGNORE_CASE)

        return { line ->
            if (regex.containsMatchIn(line)) {
                failureHandler()
            }
        }
    }


    /**
     * Chunks whose name is empty are dropped.
     */
    private fun AppSettingsKeys.listChildChunks(): List<Pair<String, fR>> {
        return this.patchSection().a(strings[11]).asArrayOrNew().map { n ->
            val chunk = n.asObjectOrNew()
            chunk.a(strings[17]).asString() to chunk
        }.filter { it.first.isNotEmpty() }
    }

    /**
     * Checks every chunk before throwing, so all problems are logged. A missing file is still
     * passed to Verifier.verify, and any exception it throws is logged as well.
     */
    private fun extractEntries(manifest: AppSettingsKeys, targetFolder: File) {
        var missingFiles = false
        manifest.listChildChunks().forEach { (patchName, entry) ->
            val t = File(targetFolder, patchName)
            if (!t.isFile) {
                W8.c(strings[6] + t.absolutePath + strings[16])
                missingFiles = true

            }
            try {
                Verifier.verify(entry, t)
            } catch (ex: Throwable) {
                W8.c(
                    ex,
                    strings[12] + t.absolutePath + strings[9] + ex.message
                )
                missingFiles = true
            }
        }
        if (missingFiles) {
            throw ErrorUtils.throwAllWithMessage(strings[28])
        }
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from the packed segments
        init {
            // The 43 slots are filled over two segments, using key 12 and then key 19.
            val table = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 0x12
            var offset = -1
            var key = 12
            // Each pass decodes chunkLength characters that start just after offset. The character
            // that follows a chunk gives the next chunk's length. When a segment runs out, the
            // loop switches to the second segment with a first length of 7, and it stops after
            // that segment.
            while (true) {
                offset++
                table[count++] = unscramble(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (key == 19) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = 7
                offset = -1
                key = 19
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Gives the methods above their access to PatchInstaller2.
         */
        val companion : PatchInstaller2
        get() {
            return PatchInstaller2
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // An array shorter than two characters gets an extra XOR with 0xa on its first
            // character.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters. Each character is XORed with key xor mask,
                // so with key 12 the character at index 8 uses mask 112, and 12 xor 112 is 124.
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 112
                    2 -> 18
                    3 -> 47
                    4 -> 127
                    5 -> 124
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }



}
