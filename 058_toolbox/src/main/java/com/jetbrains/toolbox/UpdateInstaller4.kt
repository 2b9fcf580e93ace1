/*
 * Installs an update by copying the directory in rsp into a staging path next to a target,
 * deleting the target and renaming the staged copy into its place, then passes the outcome to
 * runInstaller. requestRestart either installs in place, when rsp lies under the install
 * directory, or runs execute against the stored install target and then throws. The other
 * overrides find helper programs on the PATH, run them as the user, and choose desktop commands
 * from an environment value. All literal text comes from strings14, which the companion's init
 * fills once from encoded data.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

/**
 * rsp is the source directory that execute copies; when the environment variable is unset it falls
 * back to the absolute path of the library directory.
 */
class UpdateInstaller4(arguments: CommandLineArgs,
                       initialDelay: File,
                       private val rsp: String = System.getenv(strings14[25]) ?: AppPaths.libDir.absolutePath
) : InstallerBase(arguments, initialDelay) {

    /**
     * Resolves the config child to its real path, following symlinks; toRealPath throws when the
     * path does not exist, so the unresolved path is logged and returned instead.
     */
    private fun getInstallFile(): File {
        val onPath = FileCopier.resolveChild(AppPaths.configDir, strings14[51])
        return try {
            val file = onPath.toPath().toRealPath().toFile()
            W7.b("${strings14[56]}$file")
            file
        } catch (e: Throwable) {
            W7.b("${strings14[17]}${e.message}")
            onPath
        }
    }

    override fun execute(key: String) {
        val installFile = getInstallFile()
        // Creates the directory when it is missing; an existing directory is left as it is.
        installFile.mkdir()

        var target = key

        if (target.isNotEmpty()) {
            // wait while the target is still in use
            var maxCheckCount = 3000
            // Each pass sleeps one second and subtracts 500 from 3000, so there are at most six
            // checks, about six seconds, before the copy goes ahead whether or not the target
            // still matches.
            while (maxCheckCount > 0 && ProcessManager.findMatchingEntry(listOf(target))) {
                Thread.sleep(1000L)
                maxCheckCount -= 500
            }
        } else {
            // With an empty key, the target becomes a child of the install directory that has the
            // library directory's name.
            target = FileCopier.resolveChild(installFile, AppPaths.libDir.name).absolutePath
        }

        W7.b("${strings14[41]}$target")

        // copy to a staging path first, then swap it in place of the target
        val stageTargetPath = "$target${strings14[14]}"

        var success = true

        try {
            // Overwrite is on, so a staging copy left by an earlier run is replaced; any failure
            // skips both the delete and the rename.
            File(rsp).copyRecursively(File(stageTargetPath), true)
        } catch (e: Throwable) {
            W7.d("${strings14[6]}$rsp${strings14[27]}$stageTargetPath")
            success = false
        }

        val targetDir = File(target)

        if (success && targetDir.exists()) {
            // File.delete succeeds only for a file or an empty directory; otherwise success turns
            // false and the rename below is skipped.
            success = targetDir.delete()

            if (!success) {
                W7.d("${strings14[30]}${target}")
            }
        }

        if (success) {
            success = File(stageTargetPath).renameTo(targetDir)

            if (!success) {
                W7.d("${strings14[13]}$stageTargetPath${strings14[22]}$target")
            }
        }

        // This runs whatever the outcome, so runInstaller always receives the success flag before
        // fail is raised.
        targetDir.setExecutable(true)

        runInstaller(getInstallFile(), success)
        if (!success) {
            fail(strings14[15])
        }
    }

    override fun cleanup() {
        val link = FileCopier.resolveChild(AppPaths.binDir, strings14[36])
        // The running marker is cleared first, then the link in the bin directory is removed.
        setRunning(false)
        link.delete()
    }

    override fun requestRestart(b: Boolean) {
        if (status.isInstallSkipped()) return

        val installFile = getInstallFile()

        // When rsp is under the install directory, installing happens in place; otherwise the copy
        // runs into the status target and the exception stops the restart.
        if (rsp.startsWith(installFile.absolutePath)) {
            install()
            super.requestRestart(b)
        } else {
            W7.b(strings14[45])
            execute(status.installTarget())
            throw ToolboxException(strings14[4])
        }
    }

    override fun setRunning(running: Boolean) {
        if (running) {
            // true creates a subdirectory of the updates directory and writes config into it;
            // false deletes a file two levels below the updates directory.
            val updateDir = FileCopier.resolveChild(AppPaths.updatesDir, strings14[5])
            if (!updateDir.exists()) updateDir.mkdir()
            writeConfig(updateDir, true)
        } else {
            FileCopier.resolveChild(FileCopier.resolveChild(AppPaths.updatesDir, strings14[8]), strings14[12]).delete()
        }
    }

    override fun setCurrentPath(path: String) {
        // The first helper receives the full path; the fallback helper receives only the parent
        // directory; if neither is found, nothing runs.
        val dotDesktop = AppPaths.findOnPath(strings14[38])

        if (dotDesktop != null) {
            ProcessManager.runWithMode(dotDesktop, listOf(path), null, runMode = RunMode.RunAsUser)
        } else {
            AppPaths.findOnPath(strings14[24])?.apply {
                ProcessManager.runWithMode(this, listOf(File(path).parent), null, runMode = RunMode.RunAsUser)
            }
        }
    }

    override fun verifyExecutable(path: String) {
        if (checker.tryRun(strings14[18], path)) return

        // The second check is tried only when the system description contains the marker text;
        // otherwise the path is logged and the base class decides.
        if (SystemInfo.describe().contains(strings14[55], ignoreCase = true) && checker.tryRun(strings14[31], path)) return

        W7.b("${strings14[23]}$path${strings14[40]}")
        super.verifyExecutable(path)
    }

    override fun getInstallPath(): String {
        val kdlPath = AppPaths.findOnPath(strings14[44])
        // The first string is returned unless the helper found on the PATH is an existing regular
        // file.
        return if (kdlPath == null || !kdlPath.isFile || !kdlPath.exists()) {
            strings14[10]
        } else {
            strings14[53]
        }
    }


    override fun createAction(artifactStore: ArtifactStore): ScriptInstallHandler {
        return ScriptInstallHandler(AppPaths.binDir.path, artifactStore)
    }


    override fun stop() {
        // A missing variable is treated as empty; a prefix match is tested first, then a
        // case-insensitive substring, then exact values, and any other value is logged.
        val envValue: String = System.getenv(strings14[11]) ?: ""
        if (envValue.startsWith(strings14[19])) {
            runDesktopCommand(listOf(strings14[7]), listOf(strings14[0]))
        } else if (envValue.contains(strings14[52], ignoreCase = true)) {
            runDesktopCommand(listOf(strings14[2], strings14[1]), listOf(strings14[29]))
        } else {
            when (envValue) {
                strings14[54] -> runDesktopCommand(listOf(strings14[47]), listOf(strings14[29]))
                strings14[34] -> runDesktopCommand(listOf(strings14[43]))
                strings14[20] -> runDesktopCommand(listOf(strings14[50], strings14[42]), listOf(strings14[26]))
                else -> W7.c(strings14[21] + envValue)
            }
        }
    }

    companion object {
        private val strings14: Array<String>

        private fun prepareChars2(str: String): CharArray {
            val ch = str.toCharArray()
            if (ch.size < 2) {
                // Only arrays shorter than two get this extra XOR of their first char before the
                // main pass.
                ch[0] = ch[0].code.xor(68).toChar()
            }
            return ch
        }

        private fun decryptString(index: Int, str: CharArray): String {
            for (i in str.indices) {
                // Chars are changed in place; each char is XORed with a table value chosen by its
                // position modulo 7, combined with the part key passed as index, not with the slot
                // number.
                str[i] = str[i].code.xor(
                    when (i % 7) {
                        0 -> 10
                        1 -> 8
                        2 -> 13
                        3 -> 52
                        4 -> 73
                        5 -> 35
                        else -> 68
                    } xor index
                ).toChar()
            }
            return str.joinToString(separator = "").intern()
        }

        init {
            // each encoded part is a sequence of chunks, every chunk after the first is prefixed by its length
            val strArray = Array(58) { "" }
            var idx = 0
            var str = ""
            var totalSize = str.length
            var chunkSize = 7
            var from = -1
            var key = 70
            var secondPart = false
            while (true) {
                // The increment steps over the length char that precedes each chunk after the
                // first.
                from++
                val s = str.substring(from, from + chunkSize)
                // Slots of strArray are filled in order through idx, across both parts.
                strArray[idx++] = decryptString(key, prepareChars2(s))
                from += chunkSize
                if (from < totalSize) {
                    // The char just after a chunk sets the length of the next chunk.
                    chunkSize = str[from].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part uses its own key and first chunk length
                str = ""
                totalSize = str.length
                chunkSize = 26
                from = -1
                key = 72
                secondPart = true
            }
            strings14 = strArray
        }
    }
}
