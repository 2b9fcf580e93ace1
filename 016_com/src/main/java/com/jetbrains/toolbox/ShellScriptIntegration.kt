/*
 * Runs elevated commands, writes or deletes a file under the home directory, and moves an
 * installation, using strings held in a shared table. The companion object builds that table once,
 * when the class is first loaded, and every method reads its paths, arguments and log text from
 * it. runCommand starts commands through ElevatedRunner.launchWithMode, and setDestination also
 * uses launchWithTimeout. setCompleted is the only method that writes or removes the file, and
 * both execute and runIfEnabled reach it.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class ShellScriptIntegration(argumentParser: ArgumentParser, statusReportsStorage: File) :
    AbstractFileOperation(argumentParser, statusReportsStorage) {
    override fun prepare() {
        runCommand(scripts[9])
    }

    /**
     * Always passes false, so it takes the disable path of setCompleted and removes the file.
     */
    public override fun execute() {
        setCompleted(false)
    }

    /**
     * When settings report help, nothing is changed; otherwise desired is passed straight to
     * setCompleted.
     */
    override fun runIfEnabled(desired: Boolean) {
        if (settings.hasHelp()) {
            return
        }

        setCompleted(desired)
    }

    /**
     * The argument goes between the scripts[29] prefix and a closing double quote, and the result
     * is run elevated.
     */
    override fun runQuotedCommand(argument: String) {
        runCommand(scripts[29] + argument + '"')
    }

    override fun updateEntry(value: String) {
        AbstractFileOperation.applyEntry(scripts[7], scripts[41], value)
    }

    /**
     * Only when the entry does not match is a message logged and the superclass check run; a
     * matching path returns without doing anything.
     */
    override fun verifyPath(pathToVerify: String) {
        if (!AbstractFileOperation.matchesEntry(scripts[11], pathToVerify)) {
            W8.b(scripts[32] + pathToVerify + scripts[43])
            super.verifyPath(pathToVerify)
        }
    }

    /**
     * Runs the executable at scripts[8] with two arguments: scripts[35], then cmd.
     */
    private fun runCommand(cmd: String) {
        ElevatedRunner.launchWithMode(
            File(scripts[8]),
            listOf(scripts[35], cmd)
        )
    }

    override fun getPath(): String {
        return scripts[31]
    }

    override fun setDestination(installDir: String) {
        val updaterHome = AppPaths.getRootDir()
        val destination =
            FileUtils.resolveChild(File(installDir), scripts[36])
        // Set to true only if the probe write below succeeds, so it records whether installDir can
        // be written to.
        var bigInstallDir = false
        try {
            destination.writeText(scripts[16])
            bigInstallDir = true
        } catch (e: Throwable) {
            W8.d(scripts[26] + destination)
        }
        // Runs whether or not the write succeeded, so the probe file is never left behind.
        destination.delete()

        W8.a("${scripts[17]}$updaterHome${scripts[44]}$installDir")

        // In a writable directory two elevated steps run first, and any failure in either ends the
        // method through throwAllWithMessage("").
        if (bigInstallDir) {
            try {
                val manageGenerator = File(scripts[39])
                ElevatedRunner.launchWithTimeout(
                    manageGenerator,
                    listOf(scripts[33], installDir)
                )
            } catch (e: Throwable) {
                W8.d(scripts[42] + installDir + ' ' + e.message)
                throwAllWithMessage("")
            }

            try {
                ElevatedRunner.launchWithTimeout(File(scripts[10]), listOf(scripts[0], updaterHome.absolutePath, installDir))
            } catch (e: Throwable) {
                W8.d(scripts[22] + updaterHome + scripts[2] + installDir + e.message)
                throwAllWithMessage("")
            }
        }

        // When writable the list is [installDir, scripts[5], scripts[37], scripts[25], pid], and
        // otherwise scripts[18] takes the place of scripts[37].
        val preparedCommand =
            mutableListOf(installDir, scripts[5], if (bigInstallDir) scripts[37] else scripts[18], scripts[25], PlatformInfo.getPid().toString())

        if (settings.hasExtraArgument()) {
            preparedCommand.add(scripts[23])
        }

        try {
            ElevatedRunner.launchWithMode(File(scripts[15]), preparedCommand)
        } catch (e: Throwable) {
            W8.d(scripts[34])
            throwAllWithMessage("")
        }

        // When the directory is not writable, the error is raised only after the command above has
        // already been launched.
        if (!bigInstallDir) {
            throwAllWithMessage(scripts[3] + installDir)
        }
    }

    override fun setCompleted(enabled: Boolean) {
        val envVars = strings()
        val homeDir = AppPaths.getHomeDir()
        // The target is home/scripts[21]/scripts[38]/scripts[20], and only its parent directory is
        // created on enable.
        val deletePending = FileUtils.resolveChild(FileUtils.resolveChild(homeDir, scripts[21]), scripts[38])
        val enabledGenerator = FileUtils.resolveChild(deletePending, scripts[20])

        if (enabled) {
            deletePending.mkdirs()

            W8.b("${scripts[6]}$enabledGenerator")
            enabledGenerator.writeText(scripts[24] + AppPaths.getDataDir() + scripts[4])
            // This return is the only path that leaves the written file in place; every other path
            // ends at the delete below.
            if (envVars == null) {
                return
            }
        }

        W8.b("${scripts[1]}$enabledGenerator")
        enabledGenerator.delete()
    }

    /**
     * Wraps home/scripts[27]/scripts[40] and the given storage in a PendingUpdateInstaller.
     */
    override fun createTask(fsOperations: Storage): FileBasedInstaller {
        val deleteHookScript = FileUtils.resolveChild(AppPaths.getHomeDir(),
            scripts[27]
        )

        return PendingUpdateInstaller(FileUtils.resolveChild(deleteHookScript,
            scripts[40]
        ), fsOperations)
    }

    companion object {
        /**
         * Holds 46 entries, assigned once in init, and the methods above read it by fixed index.
         */
        private val scripts: Array<String>

        // Decodes the string table: two length-prefixed blobs, each with its own key
        init {
            val decoded = Array(46) { "" }
            var count = 0
            var key = 66
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 4
            var index = -1
            while (true) {
                index++
                decoded[count++] = decrypt(key, toChars(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }
                if (key == 72) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 4
                index = -1
                key = 72
            }
            scripts = decoded
        }

        /**
         * Only a chunk of a single character is changed here, by XOR with 0x69; longer chunks are
         * returned as they are.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key combined with a mask that repeats every seven positions,
         * then interns the result so that equal entries share one instance.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 100
                    2 -> 116
                    3 -> 98
                    4 -> 84
                    5 -> 68
                    else -> 105
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
