/*
 * Installs an app from a list of patch steps. It first replaces the contents of the install
 * directory with a copy of the app's location. Then, for each step, it builds a command line from
 * the patch node, runs it with filters on stdout and stderr, and checks the files the patch lists.
 * run drives copyArchive and then installPackage for each step in list order. Failures go through
 * fail, and log and error text comes from the shared STRINGS table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W9

class PackageInstaller2(
    private val artifact: AppContext,
    private val installSteps: List<Pair<PatchItem, File>>,
    private val installDir: File,
    private val listeners: List<Context>
) {
    fun run() {
        W9.a(STRINGS[7] + artifact + STRINGS[2])

        val source = File(artifact.getLocation())
        // Copying onto the same directory would clear the source before it is read, so this case
        // is rejected before copyArchive runs.
        if (source == installDir) {
            fail(STRINGS[31])
        }
        copyArchive(source, installDir)

        W9.a(STRINGS[37] + installSteps + STRINGS[23] + installDir)

        // fail never returns, so a failing step stops all the steps after it.
        for ((patch, descriptor) in installSteps) {
            installPackage(patch, descriptor)
        }
    }

    private fun copyArchive(source: File, destination: File) {
        val message = STRINGS[24]
        try {
            // The destination is emptied first so that no files from an earlier install remain
            // beside the copied ones.
            clearDirectory(destination)
        } catch (t: Throwable) {
            fail(message + STRINGS[33] + t.message, t)
        }

        copyDirectory(source, destination)

        // Listeners are told only after the copy finishes and are passed the destination.
        listeners.forEach { it.onCleanup(destination) }
    }

    private fun installPackage(patch: PatchItem, descriptor: File) {
        W9.a(STRINGS[40] + patch)

        val checkMessage = STRINGS[34]
        try {
            ensurePatchFileSafety(patch)
        } catch (t: Throwable) {
            fail(checkMessage + STRINGS[25] + t.message, t)
        }

        // The origin path is made relative to the location. For example, origin /apps/x/bin and
        // location /apps/x give "bin", so destRoot becomes installDir/bin.
        val homeRelative = artifact.getOrigin().toRelativeString(File(artifact.getLocation()))
        W9.a(STRINGS[14] + homeRelative)

        val destRoot = File(installDir, homeRelative)
        W9.a(STRINGS[9] + destRoot)

        val entryPointMessage = STRINGS[26] + artifact
        // This compiles without an initial value only because fail returns Nothing, so after the
        // try block expectedEntryPoint is always assigned.
        var expectedEntryPoint: File
        try {
            expectedEntryPoint = getEntryPoint(artifact, artifact.getOrigin())
        } catch (t: Throwable) {
            fail(entryPointMessage + STRINGS[25] + t.message, t)
        }

        val baseCmdLine = patch.copyNode()
        val adjustedCmdLine = ArrayList<String>()
        val src = descriptor.canonicalPath
        val dest = destRoot.canonicalPath
        val home = expectedEntryPoint.canonicalPath

        // Three placeholders are replaced in a fixed order: home, then src, then dest. If a
        // substituted path contains the text of a later placeholder, that text is replaced too.
        for (argument in baseCmdLine.a(STRINGS[0]).array) {
            var entry = argument.string()
            entry = entry.replace(STRINGS[27], home)
            entry = entry.replace(STRINGS[12], src)
            entry = entry.replace(STRINGS[16], dest)
            adjustedCmdLine.add(entry)
        }

        if (adjustedCmdLine.isEmpty()) {
            W9.c(STRINGS[10])
            fail(STRINGS[3])
        }

        val resolvedCmdLine = adjustedCmdLine
        // The first element is the program and the rest are its arguments. A name that is not an
        // existing file is looked up on the PATH, and the !! throws if that lookup finds nothing.
        var command: File = File(resolvedCmdLine[0])

        val args = ArrayList<String>(resolvedCmdLine)
        args.removeAt(0)

        if (!command.isFile()) {
            command = AppDirs.findOnPath(resolvedCmdLine[0])!!
        }

        // set by the output filters when a configured pattern matches
        var failed = false
        val runMessage = STRINGS[30] + patch
        try {
            // The process runs in the directory that contains the command.
            ProcessRunner.runWithCallbacks(
                comm = command,
                args = args,
                workingDir = command.parentFile,
                stdOutListener = createOutputFilter(patch, ProcessStream.STDOUT) {
                    failed = true
                },
                errListener = createOutputFilter(patch, ProcessStream.STDERR) {
                    failed = true
                }
            )
        } catch (t: Throwable) {
            fail(runMessage + STRINGS[25] + t.message, t)
        }

        W9.a(STRINGS[38] + patch + STRINGS[5])
        // A line that matches a filter only sets the flag. The process still runs to the end, and
        // the failure is raised afterwards.
        if (failed) {
            fail(STRINGS[17])
        }

        extractEntries(patch, destRoot)
    }

    private fun getDescriptor(patch: PatchItem): fR {
        return patch.copyNode().a(STRINGS[6]).`object`
    }

    private fun readOutputLines(patch: PatchItem, stream: ProcessStream): List<String> {
        val node = getDescriptor(patch).a(STRINGS[22]).`object`
        // Each stream reads its pattern list from its own key under the same descriptor object.
        val store = when (stream) {
            ProcessStream.STDERR -> node.a(STRINGS[13]).array
            ProcessStream.STDOUT -> node.a(STRINGS[28]).array
        }

        return store.map { it.string() }
    }

    private fun createOutputFilter(patch: PatchItem, stream: ProcessStream, action: () -> Unit): (String) -> Unit {
        val lines = readOutputLines(patch, stream)
        if (lines.isEmpty()) {
            return { }
        }

        // Each pattern is wrapped in a group and the groups are joined as alternatives, so
        // ["a","b"] becomes "(a)|(b)". With IGNORE_CASE and containsMatchIn, any case-insensitive
        // substring match fires the action.
        val regex = lines.joinToString(prefix = "", separator = "|") { "(" + it + ")" }

        W9.a(STRINGS[41] + stream + ' ' + regex)

        val filterRegex = Regex(regex, RegexOption.IGNORE_CASE)
        return { line -> if (filterRegex.containsMatchIn(line)) action() }
    }

    private fun collectEntries(patch: PatchItem): List<Pair<String, fR>> {
        val store = getDescriptor(patch).a(STRINGS[4]).array
        return store.map {
            val node = it.`object`

            // Entries are keyed by a name field, and the filter below drops entries whose name is
            // empty.
            Pair(node.a(STRINGS[39]).string(), node)
        }.filter { it.first.isNotEmpty() }
    }

    private fun extractEntries(patch: PatchItem, destRoot: File) {
        var hasErrors = false

        // Every entry is checked before failing, so all problems are logged. A missing file is
        // still handed to verifyArchive.
        for ((name, checksum) in collectEntries(patch)) {
            val extracted = File(destRoot, name)
            if (!extracted.isFile) {
                W9.c(STRINGS[32] + extracted.absolutePath + STRINGS[1])
                hasErrors = true
            }

            try {
                ChecksumVerifier.verifyArchive(checksum, extracted)
            } catch (t: Throwable) {
                W9.c(t, STRINGS[15] + extracted.absolutePath + STRINGS[36] + t.message)
                hasErrors = true
            }
        }

        if (hasErrors) {
            fail(STRINGS[19])
        }
    }

    companion object {
        /**
         * The table is built once, when the companion object is initialised.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two length-prefixed, XOR-encoded blocks.
        private fun decodeStrings(): Array<String> {
            // There are 43 slots, and any slot the loop does not fill keeps its empty default.
            val table = Array(43) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var index = -1
            var key = 117
            var secondBlock = false
            // Each chunk's length is read from the character that follows the previous chunk. The
            // second block starts over with its own first length and key.
            while (true) {
                index++
                table[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 11
                index = -1
                key = 33
                secondBlock = true
            }
            return table
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A chunk of one character gets an extra xor with 7 before it is decoded.
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position and is xored with the key.
                // Because xor undoes itself, applying the same mask again gives back the input.
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 98
                    2 -> 22
                    3 -> 90
                    4 -> 126
                    5 -> 51
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
