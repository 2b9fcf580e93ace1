/*
 * Starts a product's executable through one of three routes chosen from the descriptor's patch
 * header. A non-empty version is taken as a path inside the install directory. Otherwise the
 * header name picks either a macOS route through an install directory or a Windows route that
 * needs exactly one filtered file. Any other name is logged and reported through ThrowHelper.fail.
 * Every route ends in launchFile, which either runs with a timeout or picks user or administrator
 * mode from the descriptor and the artifact store.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

class ProcessLauncher(
    private val settings: ProductDescriptor,
    private val resolver: FileArtifactStore,
) {
    /**
     * The version check comes before any name check, so a non-empty version decides the route
     * whatever the name is. preferLocated is passed only to the macOS directory route, and env is
     * passed unchanged to the process.
     */
    fun launchWithOptions(
        args: List<String>,
        withTimeout: Boolean = false,
        preferLocated: Boolean = false,
        env: Map<String, String> = emptyMap(),
    ) {
        W7.i.b(StringBuilder().append(strings[30]).append(settings.raw).append(strings[33]).append(settings.installPath).append(strings[27]).append(settings.raw.description).toString())

        val patch = settings.raw.patchHeader
        var text = patch.version
        if (text != "") {
            launchNamed(text, args, withTimeout, env)
            return
        }

        if (patch.name == strings[21]) {
            launchFromDirectory(args, withTimeout, preferLocated, env)
            return
        }

        if (patch.name == strings[17] ||
            patch.name == strings[4]) {
            launchFromFilteredDirectory(args, withTimeout, env)
            return
        }

        val logger = W7.i
        text = StringBuilder().append(strings[25]).append(patch.header).toString()
        logger.d(text)

        // The failure message contains the unmatched header name, and the line above logs the
        // header itself.
        ThrowHelper.fail(StringBuilder().append(strings[28]).append(patch.name).append(strings[26]).toString())
    }

    fun launch() {
        val emptyList = emptyList<String>()
        launchWithOptions(emptyList)
    }

    /**
     * The path must exist before launch and becomes the only argument. A missing path throws a
     * plain Exception that names it.
     */
    fun launchFromPath(path: String) {
        if (!File(path).exists()) {
            throw Exception(StringBuilder().append(strings[7]).append(path).toString())
        } else {
            launchWithOptions(listOf(path))
        }
    }
    fun launchSingleArgument(argument: String) {
        launchWithOptions(listOf(argument))
    }

    private fun launchFromDirectory(
        args: List<String>,
        withTimeout: Boolean,
        preferLocated: Boolean,
        env: Map<String, String>,
    ) {
        if (!PlatformInfo.isMac()) {
            ThrowHelper.fail(strings[24])
        }

        val file = File(settings.installPath)
        if (!file.exists()) {
            ThrowHelper.fail(StringBuilder().append(strings[1]).append(file.canonicalPath).toString())
        }

        // The header flag falls back to true when absent. True picks a single child of the install
        // directory; false requires the directory's own canonical path to end with a table entry.
        val lookupChild = JsonHelper.getBooleanOr(settings.raw.patchHeader.header.a(strings[3]), true)
        val target =
            if (lookupChild) {
                findSingleChild(file)
            } else {
                val canonicalPath = file.canonicalPath
                if (!canonicalPath.endsWith(strings[14])) {
                    ThrowHelper.fail(StringBuilder().append(strings[5]).append(file.canonicalPath).toString())
                }
                file
            }
        W7.i.a(StringBuilder().append(strings[20]).append(target).toString())
        if (preferLocated) {
            // A located directory wins over the built command. Patch files are prepended only when
            // caller arguments exist, so a call with no arguments launches it with an empty list.
            val located = DirectoryLocator.locate(settings.directory)
            if (located != null) {
                val patch = settings.raw.patchHeader
                var arguments = emptyList<String>()
                if (args.isNotEmpty()) arguments = patch.files + args
                launchFile(located, arguments, withTimeout, env)
                return
            }
        }

        // For example, args ["a"] and patch files ["-x"] give [table entry, target path, separator
        // entry, "-x", "a"]. This list is run by the fixed executable at table entry 32.
        val command = mutableListOf(strings[22], target.canonicalPath)

        if (args.isNotEmpty()) {
            command.add(strings[15])
            command.addAll(settings.raw.patchHeader.files)
            command.addAll(args)
        }

        launchFile(File(strings[32]), command, withTimeout, env)
    }

    private fun launchNamed(relativePath: String, args: List<String>, withTimeout: Boolean, env: Map<String, String>) {
        // The relative path is resolved inside the install directory, and the patch files go
        // before the caller's arguments.
        val file = resolveInside(File(settings.installPath), relativePath)

        launchFile(file, settings.raw.patchHeader.files + args, withTimeout, env)
    }

    private fun launchFromFilteredDirectory(
        args: List<String>,
        withTimeout: Boolean,
        env: Map<String, String>,
    ) {
        if (!PlatformInfo.isWindows()) {
            ThrowHelper.fail(strings[29])
        }

        val file = File(settings.installPath)
        if (!file.exists()) {
            ThrowHelper.fail(StringBuilder().append(strings[6]).append(file.canonicalPath).toString())
        }

        // Exactly one match is required. An empty listing, several matches or a null listing is
        // logged with the joined names (a null listing shows as "null") and then reported as a
        // failure.
        val files = file.listFiles(FileNameFilter)
        if (files != null && files.size == 1) {
            val single = files.single()
            val logger = W7.i
            val text = StringBuilder().append(strings[10]).append(single).toString()
            logger.a(text)

            launchFile(single, settings.raw.patchHeader.files + args, withTimeout, env)
            return
        }

        val message = StringBuilder().append(strings[16]).append(files?.joinToString(strings[12])).toString()
        W7.i.a(message)
        ThrowHelper.fail(message)
    }

    private fun launchFile(
        file: File,
        args: List<String>,
        withTimeout: Boolean,
        env: Map<String, String>,
    ) {
        // The working directory is the executable's parent, which can be null for a bare file
        // name.
        val parentFile = file.parentFile
        // A timed run skips run-level resolution entirely.
        if (withTimeout) {
            ProcessManager.runWithTimeout(file, args, parentFile, env)
            return
        }

        val runMode = resolveRunLevel()
        ProcessManager.runWithMode(file, args, parentFile, env, runMode)
    }

    private fun resolveRunLevel(): RunMode {
        // An explicit true in settings forces administrator mode without consulting the store.
        if (settings.enabled == true) {
            return RunMode.RunAsAdministrator
        }

        val node: fR? = resolver.load(settings)
        // A missing node, or a node without the checked key, falls back to user mode.
        if (node == null || !ArtifactStore.reader.hasKey(node, strings[19])) {
            return RunMode.RunAsUser
        }

        val elevated = ArtifactStore.reader.readBoolean(node, strings[11])
        // An unreadable flag is logged with the channel directory and treated as user mode.
        if (elevated == null) {
            W7.i.d(StringBuilder().append(strings[23]).append(settings.toChannelLocation().directory).toString())
            return RunMode.RunAsUser
        }

        return if (elevated) RunMode.RunAsAdministrator else RunMode.RunAsUser
    }

    companion object {
        /**
         * The companion table of 35 entries is shared by all instances and built once, at class
         * initialisation.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table in chunks; the second pass uses another key.
        private fun decodeStrings(): Array<String> {
            val strings = Array<String>(35) { _ -> "" }
            var i = 0; var replacement = ""; var reference = replacement.length; var state = 21; var t = -1; o@while (true) {
                var key = 47
                t++
                var chunk = replacement.substring(t, t + state)
                // mi is -1 during the first source and becomes 0 once decoding moves to the second
                // source. In the second source, running out of input ends the outer loop.
                var mi = -1
                while (true) {
                    val decoded = decodeString(key, toCharArray0(chunk))

                    when (mi) {
                        0 -> {
                            strings[i++] = decoded
                            t += state
                            if (t < reference) {
                                state = replacement[t].code
                            } else {
                                break@o
                            }
                        }
                        else -> {
                            strings[i++] = decoded
                            t += state
                            if (t < reference) {
                                state = replacement[t].code
                                continue@o
                            }
                            // When the first source is used up, the cursor resets to the second
                            // source with an initial chunk length of 6.
                            replacement = ""; reference = replacement.length; state = 6; t = -1
                        }
                    }

                    // The second source is decoded with key 72 instead of 47.
                    key = 72; t++; chunk = replacement.substring(t, t + state); mi = 0
                }
            }

            return strings
        }

        private fun toCharArray0(s: String): CharArray {
            val result = s.toCharArray()

            if (result.size < 2) {
                // A single-character chunk gets an extra XOR with 0x69 before the main pass.
                val c = result[0].code xor 0x69
                result[0] = c.toChar()
            }

            return result
        }

        private fun decodeString(j: Int, array: CharArray): String {
            // As with the other table, the per-position mask is the key XORed with e[l % 7],
            // repeating every 7 characters.
            val e = intArrayOf(54, 3, 34, 103, 83, 23, 105)
            for (l in array.indices) {
                val f = array[l].code xor (j xor e[l % 7])
                array[l] = f.toChar()
            }

            return String(array).intern()
        }
    }
}
