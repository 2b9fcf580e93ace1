/*
 * Windows flavour of BaseUpdater: it installs by swapping a file in the cache directory for a
 * fresh copy of the parent directory, keeps shortcuts, registry entries and a file-type
 * association in step with settings, and runs external commands found on the path. startProcess
 * drives installFiles and then reports the outcome through installFile. Messages, file names and
 * commands come from the companion's XOR-decoded string table, built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sV

import org.tinylog.a.W9

class WindowsAppInstaller(o: Context2, file: File) : BaseUpdater(o, file) {

    public override fun getPath2(): String {
        return strings[2]
    }

    public override fun createOperation(l: OperationContext): Operation {
        return NamedOperation(strings[11], l)
    }

    public override fun startProcess(s: String) {
        // The install result is captured rather than thrown, so installFile always receives it
        // before any failure is raised.
        val perFileStatus = try {
            installFiles(getTargetFile())
            true
        } catch (th: Throwable) {
            W9.i.d(th, strings[14] + th.message)
            false
        }
        installFile(getTargetFile(), perFileStatus)
        if (perFileStatus) {
            return
        } else {
            ErrorReporter.throwWrapped(strings[6])
        }
    }

    private fun getTargetFile(): File = FileUtils.resolveFile(AppDirs.getCacheDir(), strings[9])

    public override fun setPath(myPath: String) {
        // When the helper command cannot be found the request is only logged and nothing is
        // revealed.
        val myLink: File? = AppDirs.findOnPath(strings[31])
        if (myLink == null) {
            W9.i.c(strings[20])
            return
        }

        val path: String = File(myPath).canonicalPath
        ShellShortcuts.revealInExplorer(path)
    }

    public override fun logIfUnknown(error: String) {
        // The error text is wrapped in double quotes as a single argument; the base handling runs
        // only when the command could not be located.
        if (InstallerFactory.deleteFiles(strings[32], strings[21], strings[15] + error + '"')) {
            return
        }
        W9.i.b(strings[16] + error + strings[10])
        super.logIfUnknown(error)
    }

    public override fun setAutoStart(value: Boolean) {
        // Enabled settings skip the shortcut, file-type and autostart setup entirely.
        if (getSettings().isEnabled()) {
            return
        }
        ShellShortcuts.createDefaultShortcut()

        ShellShortcuts.registerFileType(strings[24], CurrentPlatform.getDataDir())
        applyAutoStart(value)
    }

    public override fun applyAutoStart(value: Boolean) {
        val bundledGoogleFontsDir: Array<Artifact>? = AppContext.getSharedValues()
        // With value true the registry entry is ensured and kept only when shared values exist;
        // with value false, or true but no shared values, the entry ends up removed.
        if (value) {
            ShellShortcuts.ensureRegistryEntry()
            if (bundledGoogleFontsDir != null) {
                return
            }
        }
        ShellShortcuts.removeRegistryEntry()
    }

    public override fun reset() {
        val threads: File? = AppDirs.findOnPath(strings[30])
        if (threads == null) {
            W9.i.c(strings[4])
            return
        }

        // The command runs in the user's context via RunMode.RunAsUser, with no working directory
        // given.
        ProcessRunner.runWithMode(threads, sV.a(strings[35]), null, null, RunMode.RunAsUser)
    }

    /**
     * Undoes what setAutoStart and applyAutoStart set up: the default shortcut, the autostart
     * registry entry, a file-type registration and two keys under HKCU.
     */
    public override fun stop() {
        ShellShortcuts.deleteDefaultShortcut()
        ShellShortcuts.removeRegistryEntry()
        ShellShortcuts.unregisterFileType(strings[0])
        ShellShortcuts.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[7])
        ShellShortcuts.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[33])
    }

    /**
     * Replaces file with a recursive copy of the parent directory: stale sibling paths are
     * cleared, the copy is staged, the current file moves aside to a backup, the copy moves into
     * place and the backup is removed. A failing step is rethrown through ErrorReporter.
     */
    private fun installFiles(file: File): Boolean {
        val commandFile: String = file.absolutePath
        W9.i.b(strings[41] + AppDirs.getParentDir() + strings[3] + commandFile)
        val sharedValues: Array<Artifact>? = AppContext.getSharedValues()
        val installerLogFile = File(commandFile + strings[43])
        val backupFile = File(commandFile + strings[8])
        if (backupFile.exists()) {
            W9.i.b(strings[12] + backupFile.absolutePath + strings[26])
            try {
                FileUtils.deleteFile(backupFile)
            } catch (th: Throwable) {
                ErrorReporter.throwWrapped(strings[18] + strings[1] + th.message, th)
            }
        }
        try {
            // Creating the backup path as directories and deleting it again leaves its parent
            // directories in place for the later move.
            backupFile.mkdirs()
            FileUtils.deleteFile(backupFile)
        } catch (th2: Throwable) {
            ErrorReporter.throwWrapped(strings[19] + strings[22] + th2.message, th2)
        }
        if (installerLogFile.exists()) {
            W9.i.b(strings[25] + installerLogFile.absolutePath + strings[36])
            try {
                FileUtils.deleteFile(installerLogFile)
            } catch (th3: Throwable) {
                ErrorReporter.throwWrapped(strings[19] + strings[22] + th3.message, th3)
            }
        }
        try {
            // The whole parent directory is copied into the staging path before the current file
            // is touched, so a failed copy leaves the installed file as it was.
            FileUtils.copyRecursively(AppDirs.getParentDir(), installerLogFile)
        } catch (th4: Throwable) {
            ErrorReporter.throwWrapped(strings[19] + strings[22] + th4.message, th4)
        }
        if (file.exists()) {
            var moved = false
            var attempt = 0
            val maxAttempts = 5
            // Without shared values a failed move stops after one try; with them it retries after
            // a 1 ms pause, up to six tries in all (attempt 0 through 5), since attempt 6 fails
            // the loop check.
            while (attempt <= maxAttempts) {
                try {
                    FileUtils.moveFile(file, backupFile)
                    moved = true
                } catch (th5: Throwable) {
                    Thread.sleep(1L)
                    attempt++
                    if (sharedValues != null) {
                        continue
                    }
                }
                break
            }
            // A false flag here means every try failed, and the install aborts with both paths in
            // the message.
            if (!moved) {
                ErrorReporter.throwWrapped(StringBuilder().append(strings[29]).append(file.absolutePath).append(strings[5]).append(backupFile.absolutePath).append(strings[38]).toString())
            }
        }
        try {
            FileUtils.moveFile(installerLogFile, file)
        } catch (th6: Throwable) {
            // If the staged copy cannot be moved in, the backup is moved back to the original
            // location before the error is raised.
            FileUtils.moveFile(backupFile, file)
            ErrorReporter.throwWrapped(StringBuilder().append(strings[44]).append(installerLogFile.absolutePath).append(strings[5]).append(file.absolutePath).append(strings[42]).toString())
        }
        // Reaching this point means the new file is in place, so the backup is no longer needed.
        FileUtils.deleteFile(backupFile)
        W9.i.b(strings[28] + file + strings[34])
        return true
    }

    companion object {
        private val strings: Array<String>

        // The string table is decoded once when the class is loaded.
        init {
            // Same chunked, two-pass XOR scheme as InstallerFactory's table, with its own lengths,
            // keys and masks, filling 45 entries.
            val table = arrayOfNulls<String>(45)
            var index = 0
            var packed = ""
            var chunkLength = 9
            var key = 65
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                table[index++] = decode(key, prepare(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                packed = ""
                chunkLength = 4
                key = 86
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = table as Array<String>
            strings = decoded
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks are additionally XORed with 0x41.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, with key 65 the character at index 3 uses mask 32, so it is XORed
                // with 65 xor 32 = 97.
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 39
                    2 -> 57
                    3 -> 32
                    4 -> 121
                    5 -> 100
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
