/*
 * Removes an installed tool. execute shows a status message, checks that the channel file exists,
 * then calls the companion's prepareDirectory, which confirms nothing runs from that directory
 * and, on Windows, may move it aside. An undetected installation is simply deleted. Otherwise the
 * platform decides the rest: Windows runs a registered uninstaller, macOS runs one external
 * command and falls back to a script, Linux deletes the install path, and any other system aborts.
 * All message text comes from string tables that the companion builds once, when it is
 * initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.b.VX

class ShellInstaller(private val context: BuildInfo, private val runner: ProgressController) {
    suspend fun execute() {
        // The message prefix depends on whether the settings mode equals one particular table
        // entry.
        runner.showMessage("${if (context.settings.mode == installerStrings[2]) installerStrings[11] else installerStrings[8]} ${context.settings.label}")

        val targetFile = context.channel.file
        if (!targetFile.exists()) {
            abort("${installerStrings[24]}${context.settings.mode}${installerStrings[5]}")
        }

        // Prepare the installation directory, moving it aside unless moving is skipped
        val stagedDir = try {
            // context.isDetected is passed as skipMoving, so a detected installation keeps its
            // path, and only an undetected one is renamed to a staging name on Windows.
            prepareDirectory(targetFile, context.isDetected)
        } catch (t: Throwable) {
            abort("${context.settings.prefix}${t.message}")
        }

        when {
            !context.isDetected -> {
                try {
                    // If this deletion throws, the parent directory is removed only when it lists
                    // no entries, and a null listing counts as empty.
                    FileUtils.deleteRecursively(stagedDir)
                } catch (moveEx: Throwable) {
                    val parent = stagedDir.parentFile
                    val isEmpty = parent.list()?.isEmpty() ?: true
                    if (isEmpty)
                        FileUtils.deleteRecursively(parent)
                }
                return
            }

            OperatingSystem.isWindows -> {
                // On Windows with no uninstaller file, only a log line is written, and control
                // falls through to the platform steps below.
                if (context.uninstallerFile == null)
                    VX.j.d("${installerStrings[4]}${context.file}")
            }
        }

        val uninstallPath = context.uninstallerFile
        // A failing uninstaller is only logged and the method still returns, so nothing is deleted
        // after it.
        if (OperatingSystem.isWindows && uninstallPath != null) {
            try {
                ProcessHelper.runProcessWithTimeout(File(uninstallPath), emptyList())
            } catch (e: Throwable) {
                VX.j.d(e, "${installerStrings[6]}${e.message}")
            }
            return
        }

        val installPath = context.installPath
        if (OperatingSystem.isMac) {
            try {
                // macOS first tries one external program, passing the install path as an argument.
                ProcessHelper.runProcessWithTimeout(File(installerStrings[22]), listOf(installerStrings[13], installPath))
            } catch (e: Throwable) {
                VX.j.c(e, "${installerStrings[17]}$installPath${installerStrings[18]}${e.message}")
                // The fallback builds a script by string concatenation, placing the path between
                // fixed pieces, so paths holding a backslash or either quote character are logged
                // and skipped instead.
                if (installPath.contains('\\') || installPath.contains('\'') || installPath.contains('"')) {
                    VX.j.d("${installerStrings[10]}$installPath${installerStrings[19]}")
                    return
                } else {
                    val args = installerStrings[9] + installPath + ""
                    val script = "${installerStrings[20]}$args${installerStrings[0]}"
                    try {
                        ProcessHelper.runProcessWithTimeout(File(installerStrings[23]), listOf(installerStrings[1], script))
                    } catch (scriptErr: Throwable) {
                        VX.j.d(scriptErr, "${installerStrings[15]}$installPath${installerStrings[12]}${scriptErr.message}")
                        return
                    }
                }
            }
            // Every macOS branch returns by this point, so the Linux step and the final abort
            // never run on macOS.
            return
        }

        if (OperatingSystem.isLinux) {
            FileUtils.deleteRecursively(File(installPath))
            return
        }
        // Reached only when none of the three operating system checks matched.
        abort("${context.settings.prefix}${installerStrings[7]}")
    }


    companion object DirectoryMover {
        // Strings are kept encoded and decoded into tables when the companion is initialized
        private val installerStrings: Array<String> = decodeTable(
            25,
            listOf(Triple("", 31, 78), Triple("", 18, 40)),
            0x30,
            intArrayOf(101, 34, 30, 102, 69, 48, 48)
        )

        private val moverStrings: Array<String> = decodeTable(
            16,
            listOf(Triple("", 38, 57), Triple("", 8, 90)),
            0x48,
            intArrayOf(58, 54, 113, 88, 86, 90, 72)
        )

        /**
         * Each platform check looks for the directory in use, passing its absolute, canonical and
         * plain paths with empty ones dropped, and aborts with a logged message when it finds one.
         * Only Windows moves the directory, to its canonical path plus a fixed suffix and the
         * current epoch milliseconds, so a clock of 5000 gives a name ending in 5000. It returns
         * that staging file, and every other case returns dir unchanged.
         */
        fun prepareDirectory(dir: File, skipMoving: Boolean): File {
            // --- macOS ---
            if (OperatingSystem.isMac) {
                if (ProcessHelper.isPathsInUse(filterNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
                    VX.j.b(moverStrings[15])
                    abort(moverStrings[12])
                }
            }
            // --- Linux ---
            if (OperatingSystem.isLinux) {
                if (ProcessHelper.isReferencedInDirs(filterNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))) {
                    VX.j.b(moverStrings[7])
                    abort(moverStrings[0])
                }
            }

            // --- Windows ---
            if (OperatingSystem.isWindows) {
                val runningPaths = ProcessMonitor.getRunningProcessPaths()
                // The match is by substring, so any running process path that contains the
                // canonical directory path counts as in use.
                val directoryInUse = runningPaths.any { it.contains(dir.canonicalPath) }
                if (directoryInUse) {
                    VX.j.b(moverStrings[7])
                    abort(moverStrings[2])
                }
                if (!skipMoving) {
                    val staging = File("${dir.canonicalPath}${moverStrings[14]}${Instant.now().toEpochMilli()}")
                    try {
                        FileUtils.moveFile(dir, staging, false)
                    } catch (t: Throwable) {
                        VX.j.b("${moverStrings[4]}$dir${moverStrings[11]}$staging${moverStrings[6]}")
                        abort(moverStrings[2])
                    }
                    return staging
                }
            }
            return dir
        }

        private fun filterNonEmpty(vararg path: String): List<String> = path.filter { it.isNotEmpty() }

        /**
         * Fills the table in order across the segments, and each segment is a run of chunks. The
         * first chunk's length comes from the triple, and every later length comes from the
         * character just after the previous chunk. With firstLength 3, the first chunk covers
         * characters 0 to 2, index becomes 3, the code at index 3 gives the next length, and that
         * chunk starts at 4.
         */
        private fun decodeTable(
            size: Int,
            segments: List<Triple<String, Int, Int>>,
            shortMask: Int,
            keys: IntArray
        ): Array<String> {
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((blob, firstLength, key) in segments) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    table[count++] = decode(blob.substring(index, index + chunkLength), key, shortMask, keys)
                    index += chunkLength
                    if (index >= blob.length) break
                    // Each following chunk is prefixed by its length
                    chunkLength = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Every character is XORed with the segment key combined with one of seven round keys,
         * chosen by position modulo 7. A one-character chunk is XORed with shortMask first. The
         * result is interned, so equal strings share one instance.
         */
        private fun decode(chunk: String, key: Int, shortMask: Int, keys: IntArray): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
