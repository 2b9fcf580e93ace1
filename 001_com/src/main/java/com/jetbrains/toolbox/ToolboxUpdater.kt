/*
 * Replaces an installed directory by copying a source tree to a backup path beside the target,
 * deleting the target and renaming the backup into its place, then running the installer with the
 * outcome. The source is taken from an environment variable, or else the versions directory. The
 * class also toggles startup through the shared helper2, registers a launcher on the PATH, opens
 * URLs through fallback handlers and reports a display name. All messages and file names come from
 * strings35, which the companion's init block fills once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class ToolboxUpdater(
    commandLine: SettingsReader, logFile: File,
    private val sourcePath: String = System.getenv(strings35[10]) ?: InstallPaths.versionsDir.absolutePath
) : BaseInstaller(commandLine, logFile) {
    override fun install(installTarget: String) {
        val realInstallDir = getRealInstallDir()
        realInstallDir.mkdir()
        val target = if (installTarget.isNotEmpty()) {
            // The counter drops by 500 from 3000, so there are at most six one-second waits. The
            // loop ends early once ProcessRunner.matchesInstalledFiles no longer matches the
            // target, and after the sixth wait it goes on anyway.
            var retries = 3000
            while (retries > 0) {
                if (!ProcessRunner.matchesInstalledFiles(listOf(installTarget))) break
                Thread.sleep(1000)
                retries -= 500
            }

            installTarget
        } else {
            // With an empty installTarget, the target is an entry named after the versions
            // directory inside the real install directory.
            FileUtils2.resolveFile(realInstallDir, InstallPaths.versionsDir.name).absolutePath
        }

        Logger.info(strings35[38] + target)
        // The copy goes to this sibling path first, so the target is deleted only after a complete
        // copy exists.
        val backup = "$target${strings35[15]}"

        var success = true
        try {
            val source = File(sourcePath)
            val destination = File(backup)
            // Passing true overwrites files already at the backup path, so leftovers from an
            // earlier attempt do not stop the copy.
            source.copyRecursively(destination, true)
        } catch (error: Throwable) {
            Logger.c(strings35[36] + sourcePath + strings35[26] + backup)
            success = false
        }

        val toRemove = File(target)
        if (success && toRemove.exists()) {
            // File.delete returns false for a non-empty directory. A false result here skips the
            // rename and leaves the backup in place.
            success = toRemove.delete()
            if (!success) {
                Logger.c(strings35[2] + target)
            }
        }

        if (success) {
            // The rename's result becomes the final success flag that runInstaller and the throw
            // below act on.
            success = File(backup).renameTo(toRemove)
            if (!success) {
                Logger.c(strings35[16] + backup + strings35[39] + target)
            }
        }

        toRemove.setExecutable(true)

        // The installer runs even after a failed step and receives the flag; the exception is
        // raised only afterwards.
        runInstaller(getRealInstallDir(), success)

        if (!success) {
            ErrorThrower.throwWithCause(strings35[14])
        }
    }

    override fun remove() {
        val scriptFile = FileUtils2.resolveFile(InstallPaths.toolsDir, strings35[7])
        setStartupEnabled(false)
        scriptFile.delete()
    }

    override fun applyStartup(runOnStartup: Boolean) {
        if (!settings.settingsStore) {
            // When sourcePath.a(...) returns false, this call reinstalls for settings.currentUser
            // and then throws. helper2.initialize and super.applyStartup are then never reached,
            // and when settingsStore is set the method does nothing.
            if (!sourcePath.a(getRealInstallDir().absolutePath)) {
                Logger.info(strings35[31])
                install(settings.currentUser)
                throw NonNullMessageException(strings35[19])
            }

            helper2.initialize()
            super.applyStartup(runOnStartup)
        }
    }

    private fun getRealInstallDir(): File {
        // Each call resolves the path and logs again; install calls this twice.
        val installDir = FileUtils2.resolveFile(InstallPaths.stateDir, strings35[27])

        // Resolve symbolic links; fall back to the unresolved path if that fails
        return try {
            val runtimeDirPath: File = installDir.toPath().toRealPath().toFile()
            Logger.info(strings35[17] + runtimeDirPath)
            runtimeDirPath
        } catch (throwable: Throwable) {
            Logger.info(strings35[23] + throwable.message)
            installDir
        }
    }

    override fun setStartupEnabled(enabled: Boolean) {
        if (enabled) {
            val targetDir = FileUtils2.resolveFile(InstallPaths.updatesDir, strings35[18])
            if (!targetDir.exists()) {
                targetDir.mkdir()
            }

            // Enabling creates the target directory only if it is missing, then passes it to
            // helper2.install.
            helper2.install(targetDir, true)
        } else {
            // Disabling deletes a file under updatesDir. File.delete just returns false when the
            // file is absent.
            FileUtils2
                .resolveFile(FileUtils2.resolveFile(InstallPaths.updatesDir, strings35[12]), strings35[21])
                .delete()
        }
    }

    override fun addToPath(filename: String) {
        val executable = InstallPaths.findExecutable(strings35[13])
        if (executable != null) {
            // The first executable found receives the file path itself, and the method stops
            // there.
            ProcessRunner.runAs(executable, listOf(filename), null, mode = RunMode.RunAsUser)
            return
        }

        val fallbackExecutable = InstallPaths.findExecutable(strings35[22])
        if (fallbackExecutable != null) {
            val launcherDirectory = File(filename).getParent()
            // The second executable gets the file's parent directory. If neither executable
            // exists, nothing runs.
            ProcessRunner.runAs(fallbackExecutable, listOf(launcherDirectory), null, mode = RunMode.RunAsUser)
        }
    }

    override fun openUrl(url: String) {
        if (helper.openWith(strings35[30], url)) return

        // The second handler is tried only when Settings.getEnvHome() passes the case-insensitive
        // d check; otherwise the URL goes straight to the base class.
        val envHomeMatches: Boolean = Settings.getEnvHome().d(strings35[4], true)
        if (envHomeMatches && helper.openWith(strings35[0], url)) return

        Logger.info(strings35[8] + url + strings35[11])
        super.openUrl(url)
    }

    override val displayName: String
        get() {
            val executable = InstallPaths.findExecutable(strings35[37])
            // The first table entry is used unless the executable is found and is an existing
            // regular file.
            return if (executable == null || !executable.isFile() || !executable.exists()) {
                strings35[32]
            } else strings35[1]
        }

    override fun createUpdater(store: SettingsStore, settings: SettingsManager): DesktopEntryHandler {
        val desktopFile = DesktopEntryHandler(InstallPaths.toolsDir.path, store)
        return desktopFile
    }

    companion object {
        private val strings35: Array<String>
        val helper2: LauncherInstaller

        // Decodes the obfuscated string table
        init {
            // Entries are filled in order across both encoded segments into a table of 41 slots.
            val decoded = arrayOfNulls<String>(41)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\n'.code
            var key = 120
            var secondPart = false
            var index = -1

            while (true) {
                index++
                decoded[count++] = decodeString(key, unmask(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // After each chunk, the next character gives the length of the following
                    // chunk.
                    chunkLength = encoded[index].code
                } else if (!secondPart) {
                    // When the first segment runs out, decoding switches once to the second
                    // segment with its own key and a first chunk length of 4. The next exhaustion
                    // ends the loop.
                    encoded = ""
                    length = encoded.length
                    chunkLength = 4
                    index = -1
                    key = 95
                    secondPart = true
                } else {
                    break
                }
            }

            @Suppress("UNCHECKED_CAST")
            strings35 = decoded as Array<String>
            helper2 = LauncherInstaller()
        }

        private fun unmask(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR; longer chunks pass through
                // unchanged.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                chars[position] = getDecodedChar(chars[position], key, position)
            }
            return String(chars).intern()
        }

        private fun getDecodedChar(encodedChar: Char, key: Int, position: Int): Char {
            // The per-position value cycles every seven characters and is combined with the
            // segment key by XOR.
            val positionKey: Int = when (position % 7) {
                0 -> 84
                1 -> 46
                2 -> 26
                3 -> 63
                4 -> 70
                5 -> 60
                else -> 75
            }

            return (encodedChar.code xor (key xor positionKey)).toChar()
        }
    }
}
