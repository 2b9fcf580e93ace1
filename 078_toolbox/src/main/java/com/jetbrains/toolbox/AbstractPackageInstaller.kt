/*
 * Holds the shared install and update flow that concrete installers extend through the abstract
 * hooks for installing, restarting, rolling back and recording paths. handleUpdate picks one of
 * three routes from the settings flags: roll back, install from a package path given in the
 * settings, or install from the context's state path. Log messages and arguments come from a
 * per-class string table built once in the companion, which every other method reads.
 * copyToDirectory starts an external copier process as the user, passing it the current process
 * id.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

abstract class AbstractPackageInstaller(
    protected val settings: UpdateSettings,
    private val directory: File
) {
    abstract fun installFromFile(filePath: String)

    open fun applyNow(restart: Boolean) {
        // When the first flag is set, no restart is applied at all.
        if (settings.hasFirstFlag()) return
        applyRestart(restart)
    }

    abstract fun applyRestart(restart: Boolean)

    abstract fun rollback()

    abstract fun recordPath(path: String)

    open fun verifyPath(path: String) {
        validatePath(path)
    }

    open fun validatePath(path: String) {
        // Tries the three candidates in order and stops at the first one the path contains; only a
        // path matching none of them is logged.
        for (androidPath in listOf(stringTable[12], stringTable[23], stringTable[0])) {
            if (installFiles(androidPath, path)) return
        }
        W7.i.d("${stringTable[9]}$path")
    }

    abstract fun getStatePath(): String

    abstract fun clearState()

    abstract fun createHandler(installCallback: InstallRequest): UpdateHandler

    /**
     * Errors from the abstract recordPath are logged and swallowed, so callers never see a
     * failure.
     */
    fun recordDirectory() {
        val errorMessage = stringTable[8]
        try {
            val absoluteDirectory = directory.absolutePath
            recordPath(absoluteDirectory)
        } catch (t: Throwable) {
            W7.i.d(t, "$errorMessage${t.message}")
        }
    }

    fun recordPathString(path: String) {
        val errorMessage = stringTable[11]
        try {
            // Separators are normalized before recording, so the implementation gets a consistent
            // form of the path.
            val normalizedPath = FileCopier.normalizeSeparators(path)
            recordPath(normalizedPath)
        } catch (t: Throwable) {
            W7.i.d(t, "$errorMessage${t.message}")
        }
    }

    fun handleUpdate(callback: UpdateContext): Boolean {
        // Rollback takes priority over every other flag and always reports the update as handled.
        if (settings.hasFourthFlag()) {
            W7.i.b(stringTable[25])
            rollback()
            validatePath(stringTable[17])
            return true
        }

        if (settings.hasFifthFlag()) {
            // The 5 ms pause happens only on Windows and only when the long argument is positive.
            if (settings.getLongArgument() > 0L && PlatformInfo.isWindows) {
                W7.i.b(stringTable[24])
                Thread.sleep(5L)
            }
            val packagePath = settings.getStringArgument()
            W7.i.b("${stringTable[4]}$packagePath${stringTable[28]}")
            try {
                installFromFile(packagePath)
            } catch (t: Throwable) {
                W7.i.d("${stringTable[20]}${t.message}")
                // A failed install from the given package is reported to the callback but still
                // returns true.
                callback.update(CallbackConstants)
            }
            return true
        }

        try {
            // Only InstallException is handled here; any other throwable from installFromFile goes
            // to the caller.
            installFromFile(callback.state.path)
        } catch (t: InstallException) {
            W7.i.b(t.message)
            return true
        }

        // A normal install that did not throw reports handled only when the sixth flag is set.
        return settings.hasSixthFlag()
    }

    fun recordRequest(callback: UpdateContext) {
        recordPath(callback.state.path)
    }

    fun copyToDirectory(source: File, useSystemCopier: Boolean): Boolean {
        val dataDirName = PlatformInfo.getDataDirectory().name
        // The target file is resolved against the source, using the name of the platform data
        // directory.
        val targetFile = FileCopier.resolveFile(source, dataDirName)
        W7.i.b("${stringTable[22]}$targetFile")

        // The arguments are a fixed entry, this process's pid and a mode entry chosen by
        // useSystemCopier. The second flag appends one more entry.
        val copierArgs = mutableListOf(
            stringTable[27],
            PlatformInfo.pid.toString(),
            if (useSystemCopier) stringTable[5] else stringTable[15]
        )

        if (settings.hasSecondFlag()) {
            copierArgs.add(stringTable[3])
        }

        val errMsg = stringTable[26]
        try {
            ProcessLauncher.executeAsUser(targetFile, copierArgs, source, executionMode = ExecutionMode.RunAsUser)
        } catch (th: Throwable) {
            // A launch failure goes to throwWrapped with the message and the original cause
            // attached.
            throwWrapped("$errMsg${stringTable[29]}${th.message}", th)
        }
        W7.i.b("${stringTable[18]}$targetFile")
        return true
    }

    companion object {
        private val stringTable: Array<String>

        init {
            stringTable = decodeStrings()
        }

        /**
         * Plain substring test, so a candidate matches anywhere inside the path.
         */
        fun installFiles(candidate: String, path: String): Boolean = path.contains(candidate)

        // Splits two length-prefixed blobs into segments and decodes each one into the table.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(30)
            var count = 0
            var blob = ""
            var length = blob.length
            var segmentLength = 7
            var key = 97
            var onSecondBlob = false
            var index = -1
            while (true) {
                index++
                table[count++] = xdecode(key, unmask(blob.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    // The character after a segment gives the length of the next segment.
                    segmentLength = blob[index].code
                } else if (onSecondBlob) {
                    break
                } else {
                    blob = ""
                    length = blob.length
                    segmentLength = 3
                    key = 67
                    index = -1
                    onSecondBlob = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Single-character segments get an extra xor before decoding.
        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun xdecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with position modulo 7. At position 0 with key 97, each char is
                // xored with 97 xor 52 = 85.
                val salt = when (i % 7) {
                    0 -> 52
                    1 -> 86
                    2 -> 52
                    3 -> 8
                    4 -> 127
                    5 -> 120
                    else -> 63
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
