/*
 * Windows version of Installer. setDestination stages a copy of the root directory into an install
 * directory under the app-data dir and swaps it into place, and copyFileAsUser runs whether or not
 * that worked. finishInstallation adds a shortcut, an application registration and the shell
 * command, while execute removes them along with two HKCU registry keys. Other overrides reveal
 * paths in Explorer, run a check command on a path and start a preparatory process as the user.
 * Messages and names come from a companion string table decoded when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W8

class WindowsInstaller(arguments: ArgumentParser, sourceDirectory: File) :
    Installer(arguments, sourceDirectory) {

    override fun setDestination(destination: String) {
        // Any Throwable from swapFiles is logged and becomes copied = false. copyFileAsUser runs
        // in both cases, and only after it does a failure go to throwAllWithMessage.
        val copied = try {
            swapFiles(installDir)
            true
        } catch (e: Throwable) {
            W8.i.d(e, strings[10] + e.message)
            false
        }
        copyFileAsUser(installDir, copied)
        if (!copied) {
            throwAllWithMessage(strings[42])
        }
    }

    /**
     * Recomputed on each access by resolving a child of the app-data dir.
     */
    private val installDir: File
        get() = resolveChild(Environment.getAppDataDir(), strings[11])

    override fun execute() {
        WindowsIntegration.removeShortcut()
        WindowsIntegration.unregisterShellCommand()
        WindowsIntegration.unregisterApplication(strings[9])
        WindowsIntegration.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[28])
        WindowsIntegration.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[2])
    }

    override fun finishInstallation(shellCommand: Boolean) {
        // A dry run skips all Windows integration, including the shell-command step.
        if (arguments.isDryRun) {
            return
        }
        WindowsIntegration.createShortcut()
        WindowsIntegration.registerApplication(strings[30], SystemInfo.getVersion())
        // Reuses setCompleted, so the shell command is registered or removed to match the flag.
        setCompleted(shellCommand)
    }

    override fun setCompleted(completed: Boolean) {
        if (completed) {
            WindowsIntegration.registerShellCommand()
        } else {
            WindowsIntegration.unregisterShellCommand()
        }
    }

    override fun revealPath(path: String) {
        // When the executable can't be found, the method only logs and returns, and nothing is
        // revealed.
        if (Environment.getExecutable(strings[19]) == null) {
            W8.i.c(strings[40])
            return
        }
        val resolvedPath = File(path).canonicalPath
        WindowsIntegration.revealInExplorer(resolvedPath)
    }

    override fun verifyPathNotIllegal(path: String) {
        // If the command could be started, the check counts as passed and the base-class check is
        // skipped. Only when the command can't be resolved does it log and fall back to super.
        if (InstallerFactory.runCommand(
                strings[6],
                strings[32],
                strings[18] + path + '"'
            )
        ) {
            return
        }
        W8.i.b(strings[33] + path + strings[29])

        super.verifyPathNotIllegal(path)
    }

    override val operationId: String
        get() = strings[39]

    override fun createTask(storage: Storage): FileBasedInstaller {
        return StaleFileCleaner(strings[26], storage)
    }

    override fun prepare() {
        val executable = Environment.getExecutable(strings[14])
        if (executable == null) {
            W8.i.c(strings[13])
            return
        }
        // Started in RunAsUser mode with no working directory. If the executable is missing, this
        // line is never reached.
        ProcessRunner.run(executable, listOf(strings[17]), null, runMode = RunMode.RunAsUser)
    }

    // Stages a fresh copy of the root dir next to the target, then swaps it in,
    // keeping the previous contents as a backup until the swap succeeded.
    private fun swapFiles(d: File): Boolean {
        val baseDir = d.absolutePath
        W8.i.b(strings[22] + Environment.getRootDir() + strings[20] + baseDir)

        // Both paths are built by appending table strings to the install path's text.
        val sourceDir = File(baseDir + strings[12])
        val targetDir = File(baseDir + strings[34])
        // A backup left from an earlier run is removed first, and a failure here ends the swap.
        if (targetDir.exists()) {
            W8.i.b(strings[15] + targetDir.absolutePath + strings[43])
            try {
                deleteRecursively(targetDir)
            } catch (e: Throwable) {
                throwAllWithMessage(strings[7] + strings[25] + e.message, e)
            }
        }

        // Creating and then removing targetDir fails early, before any copying, if that location
        // can't be created or deleted.
        try {
            targetDir.mkdirs()
            deleteRecursively(targetDir)
        } catch (e: Throwable) {
            throwAllWithMessage(strings[36] + strings[41] + e.message, e)
        }

        if (sourceDir.exists()) {
            W8.i.b(strings[4] + sourceDir.absolutePath + strings[37])
            try {
                deleteRecursively(sourceDir)
            } catch (e: Throwable) {
                throwAllWithMessage(strings[36] + strings[41] + e.message, e)
            }
        }

        try {
            // The whole root directory is staged into sourceDir before the live install is
            // touched.
            copyTree(Environment.getRootDir(), sourceDir)
        } catch (e: Throwable) {
            throwAllWithMessage(strings[36] + strings[41] + e.message, e)
        }

        // try few times
        if (d.exists()) {
            var moved = false
            // Up to six attempts (0..5) with a 1 ms pause between them. On success, the old
            // contents now sit in targetDir as the backup.
            for (attempt in 0..5) {
                try {
                    moveFile(d, targetDir)
                    moved = true
                    break
                } catch (e: Throwable) {
                    Thread.sleep(1)
                }
            }
            if (!moved) {
                throwAllWithMessage(strings[21] + d.absolutePath + strings[23] + targetDir.absolutePath + strings[31])
            }
        }

        try {
            moveFile(sourceDir, d)
        } catch (e: Throwable) {
            // restore the backup
            moveFile(targetDir, d)
            throwAllWithMessage(strings[27] + sourceDir.absolutePath + strings[23] + d.absolutePath + strings[16])
        }

        // The backup is deleted only once the new contents are in place.
        deleteRecursively(targetDir)

        W8.i.b(strings[5] + d + strings[35])
        return true
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table
        init {
            // Same chunked XOR scheme as InstallerFactory's table, with its own lengths, keys and
            // masks, filling 45 entries.
            val decoded = arrayOfNulls<String>(45)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 15
            var position = -1
            var key = 111
            var lastBlob = false
            while (true) {
                position++
                decoded[index++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 17
                position = -1
                key = 24
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 54
                    2 -> 58
                    3 -> 116
                    4 -> 95
                    5 -> 1
                    else -> 59
                }
                // Each character is XORed with the key combined with the position mask, and the
                // result is interned.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
