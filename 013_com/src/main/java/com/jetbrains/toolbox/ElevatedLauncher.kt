/*
 * Starts an installed tool's program as a child process, choosing the route from the tool's
 * recorded state: a path resolved against the install location, an application bundle on Mac, or
 * the one matching executable on Windows. Every route adds the state's childNames in front of the
 * caller's arguments and ends in runProcess. runProcess either runs with a timeout or asks
 * resolveExecutionMode whether to elevate, using the autoUpdate flag and then a configuration
 * loaded from the FileStateStore. Log messages, configuration keys and fixed command parts are
 * read by index from the strings table, which the companion object builds once.
 */
package com.jetbrains.toolbox

import com.bundled.json.config.tree.ConfigDocument
import java.io.File
import org.tinylog.Za.ZVk

class ElevatedLauncher(private val context: InstalledTool, private val stateStore: FileStateStore) {
    /**
     * Branch order matters: a non-empty state.value wins over the state's name, so such a state
     * always takes the resolved-path route. Names matching none of the three cases are logged and
     * end in a thrown wrapped error.
     */
    fun launch(list: List<String>, withTimeout: Boolean = false, preferLauncher: Boolean = false, map: Map<String, String> = emptyMap()) {
        ZVk.Zd.Zd("${strings[33]}${context.info}${strings[5]}${context.path}${strings[14]}${context.info.summary()}")
        val state = context.info.state
        when {
            state.value != "" -> launchResolved(state.value, list, withTimeout, map)
            state.name == strings[22] -> launchInternal(list, withTimeout, preferLauncher, map)
            state.name == strings[19] || state.name == strings[9] -> launchSingleFile(list, withTimeout, map)
            else -> {
                ZVk.Zd.Zc("${strings[4]}${state.node}")
                ThrowUtils.throwWrapped("${strings[29]}${state.name}${strings[6]}")
            }
        }
    }

    fun launchWithNoArguments() = launch(emptyList())
    fun launchFile(path: String) {
        val file = File(path)
        // Unlike the checks further down, a missing file here raises a plain Exception before
        // launch is ever reached.
        if (!file.exists()) throw Exception("${strings[2]}$path")
        launch(listOf(path))
    }

    fun launchWithArgument(argument: String) = launch(listOf(argument))
    /**
     * Runs only on Windows. It proceeds only when exactly one entry of context.path passes
     * FileSuffixFilter. Zero matches, several matches, or a null listing (which File.listFiles
     * returns when the path is not a readable directory) all produce the same logged and thrown
     * message.
     */
    private fun launchSingleFile(list: List<String>, withTimeout: Boolean, map: Map<String, String>) {
        if (!PlatformInfo.PlatformChecks.isWindows()) ThrowUtils.throwWrapped(strings[24])
        val file = File(context.path)
        if (!file.exists()) ThrowUtils.throwWrapped("${strings[30]}${file.canonicalPath}")
        val files = file.listFiles(FileSuffixFilter)
        if (files != null && files.size == 1) {
            val executable = files.single()
            ZVk.Zd.Za("${strings[20]}${executable}")
            runProcess(executable, context.info.state.childNames + list, withTimeout, map)
        } else {
            val message: String = "${strings[15]}${files?.joinToString(strings[7])}"
            ZVk.Zd.Za(message)
            ThrowUtils.throwWrapped(message)
        }
    }

    private fun launchInternal(list: List<String>, withTimeout: Boolean, preferLauncher: Boolean, map: Map<String, String>) {
        if (!PlatformInfo.PlatformChecks.isMac()) ThrowUtils.throwWrapped(strings[34])
        val file = File(context.path)
        if (!file.exists()) ThrowUtils.throwWrapped("${strings[26]}${file.canonicalPath}")
        // When the flag read from the state node is set, the path goes through
        // FileUtils.resolveTarget. Otherwise the given path is kept only if its canonical path
        // ends with the expected suffix, and a wrapped error is thrown if it does not.
        val target: File = if (getBoolean(context.info.state.node.lookup(strings[23]), true)) {
            FileUtils.resolveTarget(file)
        } else file
            .takeIf {
                it.canonicalPath.endsWith(strings[18])
            } ?: ThrowUtils.throwWrapped("${strings[25]}${file.canonicalPath}")
        ZVk.Zd.Za("${strings[8]}${target}")
        // An executable found in context.directory replaces the built command. With no caller
        // arguments it is started with no arguments at all, not even childNames. If none is found,
        // control falls through to the fixed command.
        if (preferLauncher) {
            val launcher: File? = ApplicationFeedHolder.Companion.findExecutable(context.directory)
            if (launcher != null) {
                val launcherArgs: List<String> = if (list.isNotEmpty()) context.info.state.childNames + list
                else emptyList()
                runProcess(launcher, launcherArgs, withTimeout, map)
                return
            }
        }
        // The fixed program at strings[11] receives a fixed first argument and the target path.
        // Only when the caller passed arguments does it also receive a separator, then childNames,
        // then those arguments.
        val command = mutableListOf(strings[28], target.canonicalPath)
        if (list.isNotEmpty()) {
            command.add(strings[27])
            command.addAll(context.info.state.childNames)
            command.addAll(list)
        }
        runProcess(File(strings[11]), command, withTimeout, map)
    }

    /**
     * The relative path is resolved against context.path, and the result is started directly with
     * childNames plus the caller's arguments.
     */
    private fun launchResolved(relativePath: String, list: List<String>, withTimeout: Boolean, map: Map<String, String>) =
        runProcess(FileUtils.resolveRelative(File(context.path), relativePath), context.info.state.childNames + list, withTimeout, map)

    private fun runProcess(file: File, list: List<String>, withTimeout: Boolean, map: Map<String, String>) {
        // The working directory is always the executable's parent folder. The timeout route never
        // consults resolveExecutionMode.
        val workingDir = file.parentFile
        if (withTimeout) {
            ProcessFileManager.instance.runWithTimeout(file, list, workingDir, map)
        } else {
            val mode = this.resolveExecutionMode()
            ProcessFileManager.instance.runAsUser(file, list, workingDir, map, mode)
        }
    }

    /**
     * autoUpdate is nullable, so both null and false continue to the saved state. A missing state,
     * a missing key, or a value that cannot be read as a boolean all fall back to RunAsUser; only
     * the last case is logged.
     */
    private fun resolveExecutionMode(): ElevationMode {
        val autoUpdate = context.autoUpdate
        if (autoUpdate == true) return ElevationMode.RunAsAdministrator

        val config: ConfigDocument = stateStore.loadState(context) ?: return ElevationMode.RunAsUser
        if (!ConfigReader.hasKey(config, strings[16])) return ElevationMode.RunAsUser
        val elevated: Boolean? = ConfigReader.readBoolean(config, strings[17])
        if (elevated == null) {
            ZVk.Zd.Zc("${strings[31]}${context.location.displayName()}")
            return ElevationMode.RunAsUser
        }
        return if (elevated) ElevationMode.RunAsAdministrator else ElevationMode.RunAsUser
    }

    companion object {
        /**
         * Holds 35 entries, filled once in init and read by index; every index used must stay
         * below 35.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(35)
            var i = 0
            var blob = ""
            var length = blob.length
            var segmentLength = 11
            var offset = -1
            var key = 53
            var lastBlob = false

            // Each blob is a run of segments, each preceded by a char holding its length.
            while (true) {
                // Because offset starts at -1, the pre-increment lands on 0 for the first segment.
                // After each segment, the char at the new offset gives the next length and is
                // skipped by the next increment. Once the first blob is used up, a second blob
                // with its own first length and key is loaded, and lastBlob ends the loop after
                // it.
                offset++
                decoded[i++] = decryptString(key, decodeChars(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < length) {
                    segmentLength = blob[offset].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                length = blob.length
                segmentLength = 9
                offset = -1
                key = 63
                lastBlob = true
            }

            // The cast holds only if every one of the 35 slots was filled by the loop.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /** Flips the first char of a single-character input with 0x2B. */
        private fun decodeChars(s: String): CharArray {
            val ch = s.toCharArray()
            if (ch.size < 2) ch[0] = (ch[0].code xor 0x2B).toChar()
            return ch
        }


        /** XOR-decodes [chars] in place with [i] combined with a seven-value cycle, and interns the result. */
        private fun decryptString(i: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val ch = chars[index]
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 86
                    2 -> 84
                    3 -> 44
                    4 -> 61
                    5 -> 70
                    else -> 43
                }
                // With key 53, index 0 uses 53 xor 19 = 38, so the first char is XORed with 38.
                // Index 7 repeats the same mask.
                chars[index] = (ch.code xor (i xor mask)).toChar()
            }

            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()

        }
    }
}
