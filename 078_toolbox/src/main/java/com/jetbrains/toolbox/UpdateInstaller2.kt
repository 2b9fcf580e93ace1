/*
 * Fills in the AbstractPackageInstaller hooks with the steps that InstallerFactory chooses on
 * Windows: app shortcut, file-type registration, a registry value, and helper executables looked
 * up on the path. installFromFile swaps directories in applyUpdate: it moves the existing folder
 * aside, moves a copy of the install root into its place, and restores the set-aside folder if
 * that move fails. Any failure inside applyUpdate becomes an ErrorReporter2, but only after
 * copyToDirectory has run with the outcome. The companion's string table uses the same chunk
 * scheme as InstallerFactory, with its own keys and salts.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sU
import org.tinylog.a.W7

class UpdateInstaller2(settings: UpdateSettings, buildLocator: File) :
    AbstractPackageInstaller(settings, buildLocator) {

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(42)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 17
            var offset = -1
            var key = 114
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    // Each following chunk is prefixed with its length
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // The second block of the table uses another key
                data = ""
                length = data.length
                chunkLength = 28
                offset = -1
                key = 56
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * For example, with key 114 at index 0, the salt is 78, so the character is XORed with 114
         * xor 78 = 60.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 78
                    1 -> 62
                    2 -> 30
                    3 -> 14
                    4 -> 12
                    5 -> 63
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun getStatePath() = strings[9]

    override fun createHandler(settings: InstallRequest): InstallHandler =
        ProfileScriptHandler(strings[24], settings)

    /**
     * If the helper isn't found, W7.c is called with a message and nothing is launched. Otherwise
     * the helper runs as the user, with a null working directory.
     */
    override fun clearState() {
        val launcher = AppPaths.instance
        val localAddonScript = launcher.findOnPath(strings[38])
        if (localAddonScript == null) {
            W7.c(strings[39])
        } else {
            ProcessLauncher.executeWithCallbacks(localAddonScript, sU.a(strings[17]), null, runMode = RunMode.RunAsUser)
        }
    }

    /**
     * The shortcut is removed first. Then applyRestart(false) removes the registry value.
     */
    override fun rollback() {
        val dll = PlatformPaths.instance
        dll.removeAppShortcut()
        applyRestart(false)
    }

    /**
     * When desktop integration is skipped, this method creates nothing and also leaves the
     * registry value unchanged.
     */
    override fun applyNow(enabled: Boolean) {
        if (settings.skipDesktopIntegration()) {
            return
        }

        val dll = PlatformPaths.instance
        dll.createAppShortcut()

        dll.registerFileType(strings[25], PlatformInfo.instance.getDataDirectory())

        applyRestart(enabled)
    }

    /**
     * Exactly one of the two registry calls runs: enabled writes the value, and disabled removes
     * it.
     */
    override fun applyRestart(enabled: Boolean) {
        if (enabled) {
            PlatformPaths.instance.updateRegistryValue()
            return
        }
        PlatformPaths.instance.removeRegistryValue()
    }


    /**
     * The path lookup only decides whether to go on; the file it finds is never used.
     * getCanonicalPath resolves relative parts and links, and it can throw an IOException.
     */
    override fun recordPath(target: String) {
        val launcher = AppPaths.instance
        val localAddonScript = launcher.findOnPath(strings[10])

        if (localAddonScript == null) {
            W7.c(strings[31])
            return
        }

        PlatformPaths.instance.revealInExplorer(File(target).getCanonicalPath())
    }

    override fun validatePath(path: String) {
        // The third argument ends with a closing quote, so strings[35] is expected to open it
        // around the path.
        val isValid = InstallerFactory.installFiles(strings[36], strings[1], strings[35] + path + "\"")

        if (!isValid) {
            W7.b(strings[21] + path + strings[34])

            // The superclass check runs only when the helper executable couldn't be found.
            super.validatePath(path)
        }
    }

    override fun installFromFile(target: String) {
        var isValid: Boolean
        // The catch covers any Throwable thrown by applyUpdate, so errors are counted as failure
        // as well as exceptions.
        try {
            applyUpdate(resolveUpdateFile())
            isValid = true
        } catch (e: Throwable) {
            W7.d(e, strings[26] + e.message)
            isValid = false
        }


        // This call runs on both success and failure. On failure, the ErrorReporter2 below is
        // thrown only after it returns.
        copyToDirectory(resolveUpdateFile(), isValid)

        if (!isValid) {
            throw ErrorReporter2(strings[0])
        }
    }

    private fun resolveUpdateFile() = FileCopier.resolveFile(AppPaths.instance.configDir, strings[16])

    /**
     * contentFile is the directory being replaced. Two sibling paths are formed by adding suffixes
     * to its path, one for the copy of the install root and one for the moved-aside original. The
     * method returns true whenever it returns at all, and it reports every failure by throwing.
     */
    private fun applyUpdate(contentFile: File): Boolean {
        val archivePath = contentFile.getAbsolutePath()
        W7.b(strings[18] + AppPaths.instance.installRootDir + strings[5] + archivePath)

        val oldVersionDir = File(archivePath + strings[29])
        val newVersionDir = File(archivePath + strings[27])

        // Cleanup older folder
        if (newVersionDir.exists()) {
            W7.b(strings[32] + newVersionDir.getAbsolutePath() + strings[13])
            try {
                FileCopier.deleteFile(/* target = */ newVersionDir)
            } catch (exception: Throwable) {
                throw ErrorReporter2(strings[15] + strings[30] + exception.message, exception)
            }
        }

        // Create the parent folders and leave the new folder itself absent
        try {
            newVersionDir.mkdirs()
            FileCopier.deleteFile(/* target = */ newVersionDir)
        } catch (exception4: Throwable) {
            val str = strings[19] + strings[2]
            throw ErrorReporter2(str + exception4.message, exception4)
        }

        // Cleanup older folder
        if (oldVersionDir.exists()) {
            W7.b(strings[28] + oldVersionDir.getAbsolutePath() + strings[4])
            try {
                FileCopier.deleteFile(/* target = */ oldVersionDir)
            } catch (exception6: Throwable) {
                val str = strings[19] + strings[2]
                throw ErrorReporter2(str + exception6.message, exception6)
            }
        }

        // Copy the current installation into the older version
        try {
            // oldVersionDir ends up holding the current install root, and it is later moved into
            // contentFile's place.
            FileCopier.copyTree(/* source = */ AppPaths.instance.installRootDir,
                    /* target = */ oldVersionDir)
        } catch (exception8: Throwable) {
            val str = strings[19] + strings[2]
            throw ErrorReporter2(str + exception8.message, exception8)
        }

        // Move the existing folder aside, retrying a few times
        if (contentFile.exists()) {
            var moveSuccess = false
            // The range 0..5 gives six attempts, with a 1 ms pause after each failure, including
            // the last one.
            for (tryCount in 0..5) {
                try {
                    FileCopier.moveFile(/* source = */ contentFile,
                            /* target = */ newVersionDir)

                    moveSuccess = true
                    break
                } catch (exception10: Throwable) {
                    java.lang.Thread.sleep(1)
                }
            }
            // If contentFile doesn't exist, this step is skipped, and the copy is moved to a path
            // that is free.
            if (!moveSuccess) {
                throw ErrorReporter2(
                        strings[6] + contentFile.getAbsolutePath() + strings[3] + newVersionDir.getAbsolutePath() + strings[7])
            }
        }

        // Move the copy into place; on failure put the moved-aside folder back
        try {
            FileCopier.moveFile(/* source = */ oldVersionDir,
                    /* target = */ contentFile)
        } catch (exception12: Throwable) {
            // If this restoring move throws as well, its exception escapes in place of the
            // ErrorReporter2.
            FileCopier.moveFile(/* source = */ newVersionDir, /* target = */ contentFile)
            throw ErrorReporter2(
                    strings[37] + oldVersionDir.getAbsolutePath() + strings[3] + contentFile.getAbsolutePath() + strings[22])
        }
        // If this delete throws, installFromFile treats the whole update as failed, even though
        // the swap has already finished.
        FileCopier.deleteFile(/* target = */ newVersionDir)
        W7.b(strings[14] + contentFile + strings[8])
        return true
    }
}
