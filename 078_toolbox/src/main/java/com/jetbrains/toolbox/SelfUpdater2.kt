/*
 * SelfUpdater2 installs an update package and manages a launch file used at restart, building on
 * AbstractPackageInstaller. installFromFile probes whether the given path is writable, runs two
 * helper processes only when it is, and then launches a further process as the user with the
 * current process id and a mode chosen by the probe. applyRestart writes or deletes the launch
 * file under the home dir, and rollback and applyRestartIfAllowed both go through it. Every path,
 * argument and log text comes from the strings table, which the companion object fills once by
 * XOR-decoding chunks.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class SelfUpdater2(settings: UpdateSettings2, dir: File) : AbstractPackageInstaller(settings, dir) {

    override fun installFromFile(path: String) {
        // This is the install root, not the path being installed from; both are logged, and both
        // go to the second helper.
        val file = AppPaths.instance.getInstallRootDir()
        // The probe result decides whether the two helpers run, which mode argument the final
        // launch gets, and whether the method throws at the end.
        var canReplace = true
        // Probe whether the target directory is writable
        val probeFile = FilePaths.child(File(path), strings[24])
        try {
            probeFile.writeText(strings[14])
        } catch (t: Throwable) {
            W7.i.d(strings[30] + probeFile)
            canReplace = false
        }
        // The probe file is deleted whether or not the write succeeded.
        probeFile.delete()
        W7.i.a(strings[19] + file + strings[43] + path)
        if (canReplace) {
            try {
                ProcessLauncher.executeWithTimeout(File(strings[8]), listOf(strings[2], path))
            } catch (t: Throwable) {
                W7.i.d(strings[3] + path + ' ' + t.message)
                ErrorReporter2.throwWrapped("")
            }
            try {
                ProcessLauncher.executeWithTimeout(File(strings[36]), listOf(strings[9], file.absolutePath, path))
            } catch (t: Throwable) {
                W7.i.d(strings[28] + file + strings[1] + path + t.message)
                ErrorReporter2.throwWrapped("")
            }
        }

        // The arguments are the path, a fixed flag, a mode picked by canReplace, another fixed
        // flag and this process's pid; hasSecondFlag appends one more.
        val args = mutableListOf(path,
            strings[37],
            if (canReplace) strings[33] else strings[21],
            strings[44],
            PlatformInfo.instance.getPid().toString())
        if (settings.hasSecondFlag) args.add(strings[6])
        try {
            ProcessLauncher.executeAsUser(File(strings[38]), args)
        } catch (t: Throwable) {
            W7.i.d(strings[39])
            ErrorReporter2.throwWrapped("")
        }

        // When the path was not writable, the final launch has already been attempted before this
        // throw.
        if (!canReplace) ErrorReporter2.throwWrapped(strings[15] + path)
    }

    /*
      removes the launch file
     */
    override fun rollback() {
        applyRestart(false)
    }

    override fun applyRestartIfAllowed(applyNow: Boolean) {
        // When restartLocked is set, the launch file is neither written nor deleted.
        if (settings.restartLocked) return
        applyRestart(applyNow)
    }

    // if true the launch file is written, otherwise it is deleted
    override fun applyRestart(applyNow: Boolean) {
        val flags = FlowGuard.flags()
        // The launch file sits two directory levels below the home dir, and mkdirs runs only on
        // the write branch.
        val metaDir = FilePaths.child(FilePaths.child(AppPaths.instance.getHomeDir(), strings[35]), strings[40])
        val fileToLaunchTo = FilePaths.child(metaDir, strings[45])
        if (applyNow) {
            metaDir.mkdirs()
            W7.i.b(strings[16] + fileToLaunchTo)
            // The content is the launcher file path placed between two table strings.
            fileToLaunchTo.writeText(strings[0] + AppPaths.instance.getLauncherFile() + strings[5])
            if (flags != null) return
        }
        W7.i.b(strings[22] + fileToLaunchTo)
        fileToLaunchTo.delete()
    }

    override fun recordPath(argument: String) {
        // The argument is placed after a table prefix and closed with a double quote, then passed
        // to the launcher as a single argument.
        runLauncher(strings[41] + argument + '"')
    }

    override fun verifyPath(path: String) {
        AbstractPackageInstaller.runHelper(strings[18], strings[32], path)
    }

    override fun validatePath(path: String) {
        // If the helper check passes, nothing else runs; otherwise the result is logged and the
        // base class check decides.
        if (AbstractPackageInstaller.checkHelper(strings[31], path)) return
        W7.i.b(strings[26] + path + strings[4])
        super.validatePath(path)
    }

    override fun getStatePath(): String {
        return strings[27]
    }

    override fun prepareInstall(data: InstallDescriptor): InstallRequest {
        // The update task targets a file two levels below the home dir.
        return FileUpdateTask(FilePaths.child(FilePaths.child(AppPaths.instance.getHomeDir(), strings[20]), strings[11]), data)
    }

    override fun clearPreparedState() {
        runLauncher(strings[7])
    }

    /*
      Runs the launcher process with the given argument
     */
    private fun runLauncher(argument: String) {
        // Each launcher run passes a fixed first argument and then the given one.
        ProcessLauncher.executeAsUser(File(strings[13]), listOf(strings[29], argument))
    }

    companion object {
        ///////////////
        // encrypted strings
        ///////////////

        private fun xorDecrypt(key: Int, chars: CharArray): String {
            // Each char is XORed with key XOR a mask picked by index mod 7, so the mask repeats
            // every seven chars; the array is changed in place and the result is interned.
            for (index in chars.indices) {
                val ch = chars[index]
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 37
                    2 -> 95
                    3 -> 23
                    4 -> 103
                    5 -> 32
                    else -> 2
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toXorChars(input: String): CharArray {
            val inputChars = input.toCharArray()
            // A one-character chunk gets an extra XOR with 2 before the main pass.
            if (inputChars.size < 2) {
                val firstCharCode = inputChars[0].code
                inputChars[0] = (firstCharCode xor 2).toChar()
            }
            return inputChars
        }

        /**
         * The 46 slots are filled in order by the init block, so an index names a fixed entry.
         */
        private val strings: Array<String> = Array(46) { "" }
        init {
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0132'.code
            var pos = -1
            var key = 46
            var secondPart = false
            // Each chunk's length is read from the char right after the previous chunk; after the
            // first block, the loop switches to the second block with its own key and first
            // length, and it stops after that block.
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                strings[count++] = xorDecrypt(key, toXorChars(chunk))
                pos += chunkLength // move to the length of the next chunk
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) break
                // switch to the second encrypted block
                data = ""
                length = data.length
                chunkLength = '\u000e'.code
                pos = -1
                key = 105
                secondPart = true
            }
        }
    }
}
