/*
 * Drives an update installation by probing the target directory, running helper processes and then
 * launching the updater with the current process id. It also keeps a marker file under the home
 * directory in step with the running state. Every path, argument and log text comes from the
 * companion's decoded table, so the table must be filled before any method runs. In execute, a
 * failed probe skips the two preparation helpers, but the updater still launches, and the failure
 * is reported only after that.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ToolboxUpdater(args: CommandLineArgs, file: File) : InstallerBase(args, file) {
    override fun stop() {
        this.runHelper(strings[22])
    }

    /**
     * Shared by stop and setCurrentPath: the helper executable always gets the same leading
     * argument, followed by the one passed in.
     */
    private fun runHelper(argument: String) {
        ProcessManager.runWithMode(File(strings[8]), listOf(strings[21], argument))
    }

    override fun createAction(store: ArtifactStore): UpdateInstaller {
        return DirectoryUpdateInstaller(
            AppPaths.getHomeDir().resolveChild(strings[16]).resolveChild(strings[11]),
            store
        )
    }

    /**
     * Passing true creates the directory and writes the marker file holding the app location. The
     * file is kept only when version parts are present; otherwise control falls through and the
     * file is deleted, just as it is for false.
     */
    override fun setRunning(b: Boolean) {
        val versionParts = ProductDescriptor.getVersionParts()
        val dir = AppPaths.getHomeDir().resolveChild(strings[9])
            .resolveChild(strings[33])
        val file = dir.resolveChild(strings[10])
        if (b) {
            dir.mkdirs()
            W7.i.b(strings[44] + file)
            file.writeText(strings[32] + AppPaths.getAppLocation() + strings[43])
            if (versionParts != null) {
                return
            }
        }

        W7.i.b(strings[19] + file)
        file.delete()
    }

    override fun cleanup() {
        this.setRunning(false)
    }

    /**
     * A blocked restart is a no-op. Otherwise the running flag goes straight to setRunning.
     */
    override fun requestRestart(isCurrentlyRunning: Boolean) {
        if (!this.getStatus().isRestartBlocked()) {
            this.setRunning(isCurrentlyRunning)
            return
        }
    }

    /**
     * Logs and defers to the base check only when the checker has no registration for this path.
     */
    override fun verifyExecutable(path: String) {
        if (!InstallerBase.checker.isRegistered(strings[28], path)) {
            W7.i.b(strings[18] + path + strings[29])
            super.verifyExecutable(path)
        }
    }

    override fun checkExecutable(path: String) {
        InstallerBase.checker.register(strings[15], strings[17], path)
    }

    override fun setCurrentPath(path: String) {
        // The path is appended to a fixed prefix and closed with a double quote, so it reaches the
        // helper as one argument.
        this.runHelper("${strings[41]}$path\"")
    }

    override fun getInstallPath(): String {
        return strings[5]
    }

    override fun execute(installDir: String) {
        val installParent = AppPaths.getInstallParentDir()
        var isVerificationSuccessful = true
        // Write and remove a probe file to test the target directory
        val bashPath = File(installDir).resolveChild(strings[30])
        try {
            bashPath.writeText(strings[25])
        } catch (error: Throwable) {
            W7.i.d(strings[26] + bashPath)
            isVerificationSuccessful = false
        }

        // The probe is deleted whether or not the write succeeded.
        bashPath.delete()
        W7.i.a(strings[42] + installParent + strings[13] + installDir)
        if (isVerificationSuccessful) {
            try {
                ProcessManager.runWithTimeout(File(strings[12]), listOf(strings[39], installDir))
            } catch (error: Throwable) {
                W7.i.d(strings[37] + installDir + ' ' + error.message)
                fail("")
            }

            try {
                ProcessManager.runWithTimeout(
                    File(strings[24]),
                    listOf(strings[31], installParent.absolutePath, installDir)
                )
            } catch (error: Throwable) {
                W7.i.d(
                    strings[40] + installParent + strings[38] + installDir + error.message
                )
                fail("")
            }
        }

        // The third argument records the probe result, and the last carries this process's pid.
        val updaterArgs = mutableListOf(
            installDir,
            strings[1],
            if (isVerificationSuccessful) strings[27] else strings[4],
            strings[23],
            PlatformInfo.getPid().toString()
        )
        if (this.getStatus().needsExtraArgument()) {
            updaterArgs.add(strings[6])
        }

        try {
            ProcessManager.runWithMode(File(strings[45]), updaterArgs)
        } catch (error: Throwable) {
            W7.i.d(strings[35])
            fail("")
        }

        // This runs after the updater launch, so a directory that failed the probe still gets the
        // updater started before the failure is reported.
        if (!isVerificationSuccessful) {
            fail(strings[0] + installDir)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        /**
         * Fills the 46-entry table from two blocks, each with its own key and first chunk length;
         * after every chunk, the next character gives the length of the next chunk.
         */
        init {
            // Decodes the string table, stored as two blocks of length-prefixed chunks
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = '\u000f'.code
            var index = -1
            var key = 51
            var inSecondBlock = false
            while (true) {
                index++
                decoded[count++] = xorChars3(key, toScrambledChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < encodedLength) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (inSecondBlock) {
                    break
                }
                encoded = ""
                encodedLength = "".length
                chunkLength = '\u0018'.code
                index = -1
                key = 18
                inSecondBlock = true
            }
            strings = decoded as Array<String>
        }

        private fun toScrambledChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR with 0x5e; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun xorChars3(xorKey: Int, data: CharArray): String {
            var xorKeyLocal = xorKey
            val dataLength = data.size

            for (i in 0 until dataLength) {
                val current = data[i]
                // The mask repeats every 7 positions and is combined with the block key, so at
                // index 8 with key 51 the mask is 15 and the character is XORed with 51 xor 15 =
                // 60.
                val mask = when (i % 7) {
                    0 -> 112
                    1 -> 15
                    2 -> 15
                    3 -> 22
                    4 -> 73
                    5 -> 127
                    else -> 94
                }

                data[i] = (current.code xor (xorKeyLocal xor mask)).toChar()
            }

            // Interning makes each decoded entry share one instance with any equal interned
            // string.
            return String(data).intern()
        }
    }
}
