/*
 * Installs a shell integration binary by copying the file at expectedPath to a temporary sibling
 * of the target, deleting the old target, renaming the copy into place and recording the outcome
 * through installFile. setAutoStart proceeds only when installState reports nothing installed and
 * expectedPath lies under the resolved install directory; otherwise it reinstalls from the state's
 * target path and throws. reset, setPath and applyAutoStart choose commands or helpers by shell
 * value, PATH lookups and the shared value from AppContext. Every message, file name and command
 * comes from strings15, filled once by the companion's initializer.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class ShellIntegrationInstaller(
    request: Request,
    settings: File,
    private val expectedPath: String = System.getenv(strings15[31]) ?: AppDirs.getRuntimeDir().absolutePath): BaseUpdater(request, settings) {

	override fun startProcess(target: String) {

        // Returns the real path when it resolves and the unresolved one otherwise, so mkdir is
        // tried on either.
        var realTarget = resolveInstallFile()
        realTarget.mkdir()

        var binFile = target
        var permanentPath = AppContext.getSharedValues()

        if (target.isNotEmpty()){
            var maxWait = 3000
            // maxWait drops by 500 per one-second sleep, so at most six sleeps (3000 / 500) while
            // a matching install is reported; a null shared value allows exactly one sleep before
            // breaking.
            while (maxWait > 0 && (ProcessRunner.hasMatchingInstall(listOf(target)) || permanentPath == null)) {
                Thread.sleep(1000)
                maxWait -= 500
                if (permanentPath == null) {
                    break
                }
            }
        } else {
            val dirName = AppDirs.getRuntimeDir().getName()
            // With an empty target the binary is placed inside the install directory under the
            // runtime directory's name.
            binFile = FileUtils.resolveFile(realTarget, dirName).absolutePath
        }
        W9.i.b(strings15[30] + binFile)

        // Copying to a sibling first means the existing binary is replaced only after a complete
        // copy.
        val temporaryFile = binFile + strings15[46]

        var success = try {
            // Overwrite is on, so a temporary file left by an earlier attempt is replaced; any
            // Throwable marks failure and skips the delete and rename below.
            File(expectedPath).copyTo(File(temporaryFile), true)
            true
        } catch (ex: Throwable) {
            W9.i.d(strings15[20] + expectedPath + strings15[6] + temporaryFile)
            false
        }

        val binFileHandle = File(binFile)
        if (success && binFileHandle.exists()) {
            // The old target is removed first because File.renameTo may fail when the destination
            // exists, depending on the platform.
            success = binFileHandle.delete()
            if (!success) {
                W9.i.d(strings15[44] + binFile)
            }
        }

        if (success) {
            success = File(temporaryFile).renameTo(binFileHandle)
            if (!success) {
                W9.i.d(strings15[21] + temporaryFile + strings15[54] + binFile)
            }
        }
        // Runs regardless of success.
        binFileHandle.setExecutable(true)
        // The outcome is recorded before any error is raised, so a failed install is still
        // reported to the base class.
        installFile(resolveInstallFile(), success)

        if (!success) {
            ErrorReporter.throwWithSuppressed(strings15[27])
        }
	}

    override fun stop() {
        val markerFile = FileUtils.resolveFile(AppDirs.getInstallDir(), strings15[0])
        applyAutoStart(false)
        markerFile.delete()
    }

	override fun setAutoStart(enable: Boolean) {
        if (installState().isInstalled()) return

        val runtimePath = resolveInstallFile().absolutePath

        // Case-sensitive prefix test; on mismatch the binary is reinstalled at the state's target
        // path and the throw stops the base autostart change.
        if (!this.expectedPath.startsWith(runtimePath, false)) {
            W9.i.b(strings15[8])
            startProcess(installState().targetPath())
            throw ToolboxError(strings15[9])
        }

        // Base autostart handling runs only after the bundle has been installed.
        installBundle()
        super.setAutoStart(enable)
	}

    private fun resolveInstallFile(): File {
        val realPath = FileUtils.resolveFile(AppDirs.getCacheDir(), strings15[40])
        try {
            // toRealPath follows links and throws when the path does not exist, which sends
            // control to the fallback below.
            val realTarget = realPath.toPath().toRealPath().toFile()
            W9.i.b(strings15[55] + realTarget)
            return realTarget
        } catch (ex: Throwable) {
            W9.i.b(strings15[39] + ex.message)
            return realPath
        }
    }

	override fun applyAutoStart(autoStart: Boolean) {
        // When enabling with a non-null shared value, only the bin directory is configured; in
        // every other case the launcher directory is deleted.
        var permanentPath = AppContext.getSharedValues()
        if (autoStart) {
            val publicBinDir = FileUtils.resolveFile(AppDirs.getBinDir(), strings15[3])
            if (!publicBinDir.exists()) {
                publicBinDir.mkdir()
            }
            configureInstall(publicBinDir, true)
            if (permanentPath != null) {
                return
            }
        }

        val toolboxLauncherDir = FileUtils.resolveFile(FileUtils.resolveFile(AppDirs.getBinDir(), strings15[5]), strings15[38])
        toolboxLauncherDir.delete()
    }

	override fun setPath(target: String) {
        var permanentPath = AppContext.getSharedValues()
        val pathShim = AppDirs.findOnPath(strings15[15])
        val ifPathShim = pathShim
        if (ifPathShim != null) {
            // The first helper receives the target itself; the second, reached only when the first
            // is absent or the shared value is null, receives the target's parent directory.
            ProcessRunner.runWithMode(ifPathShim, listOf(target), null, runMode = RunMode.RunAsUser)
            if (permanentPath != null) {
                return
            }
        }
        val runAsUserLibexec = AppDirs.findOnPath(strings15[37])
        runAsUserLibexec?.let {
            ProcessRunner.runWithMode(it, listOf(File(target).parent), null, runMode = RunMode.RunAsUser)
        }
	}

    override fun logIfUnknown(path: String) {
        // Paths matching the first pattern, or the second when the user environment value contains
        // a given text ignoring case, return without logging or delegation.
        if (BaseUpdater.placeholder.matches(strings15[10], path)) return
        if (CurrentPlatform.getUserEnvValue().contains(strings15[11], true)) {
            if (BaseUpdater.placeholder.matches(strings15[48], path)) {
                return
            }
        }
        W9.i.b(strings15[4] + path + strings15[18])
        super.logIfUnknown(path)
    }


    override fun getPath2(): String {
        val runAsUserResolved = AppDirs.findOnPath(strings15[29])
        // Parses as (isFile ?: false) && (exists() ?: false), so a failed PATH lookup selects the
        // second string.
        val hasRunAsUserResolved = runAsUserResolved?.isFile ?: false && runAsUserResolved?.exists() ?: false
        return if (hasRunAsUserResolved) strings15[50] else strings15[51]
    }

    override fun createState(settings: ShellItem): ShellItemHandler {
        return ShellItemHandler(AppDirs.getInstallDir().path, settings)
    }

	override fun reset() {
        var permanentPath= AppContext.getSharedValues()
        val shell: String = System.getenv(strings15[32]) ?: ""

        // Checks run as prefix match, case-insensitive substring, then exact values; each returns
        // after its commands when the shared value is non-null, else falls through, ending with a
        // log of the shell value.
        if (shell.startsWith(strings15[53], ignoreCase = false)) {
            runFirstAvailable(listOf(strings15[35]), listOf(strings15[13]))
            if (permanentPath != null) {
                return
            }
        }

        if (shell.contains(strings15[14], true)) {
            runFirstAvailable(listOf(strings15[2], strings15[34]), listOf(strings15[42]))
            if (permanentPath != null) {
                return
            }
        }

        when (shell) {
            // Of the three exact values, the first runs only the final call, the second runs all
            // three and the third skips the first.
            strings15[7], strings15[56], strings15[57] -> {
                if (shell == strings15[56]) {
                    runFirstAvailable(listOf(strings15[26], strings15[49]), listOf(strings15[16]))
                    if (permanentPath != null) {
                        return
                    }
                }

                if (shell != strings15[7]) {
                    runFirstAvailable(listOf(strings15[52]))
                    if (permanentPath != null) {
                        return
                    }
                }

                runFirstAvailable(listOf(strings15[25]), listOf(strings15[42]))
                if (permanentPath != null) {
                    return
                }
            }
        }
        W9.i.c(strings15[36] + shell)
    }

    companion object : ToolboxInstaller2() {

        private val strings15: Array<String>

        /**
         * Builds the 58-entry table read by every method above; it runs once when the companion is
         * initialized.
         */
        init {
            // Decodes the string table from two chunked sequences
            val decoded = arrayOfNulls<String>(58)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0019'.code
            var position = -1
            var key = 95
            var lastPart = false
            while (true) {
                position++
                val piece = data.substring(position, position + chunk)
                decoded[count++] = decrypt(key, mask(piece))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 3
                position = -1
                key = 46
                lastPart = true
            }
            strings15 = decoded as Array<String>
        }

        /**
         * Only pieces shorter than two characters get their first character XORed with 0x1d before
         * decrypt.
         */
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with the key XORed with a salt chosen by index modulo
                // seven, and interning lets equal results share one instance.
                val salt = when (index % 7) {
                    0 -> 56
                    1 -> 53
                    2 -> 20
                    3 -> 3
                    4 -> 116
                    5 -> 101
                    else -> 29
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
