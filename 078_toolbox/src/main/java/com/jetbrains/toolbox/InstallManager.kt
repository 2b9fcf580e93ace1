/*
 * Manages the on-disk home for installed items. The constructor reads the install location from
 * the settings store, makes sure a fixed subdirectory under it exists, and keeps the location as
 * homeDir. resolveFile and resolveArtifactFile build paths inside that subdirectory, while
 * listEntries and install hand homeDir to a fresh InstallationScanner2 to read product
 * descriptors. relocate moves the subdirectory to a newly configured location on a launched
 * coroutine, and only then swaps homeDir and reloads the item manager. If the move fails, abort
 * writes the old location back into the settings and reports the error.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class InstallManager(settingsStore: SettingsStore2, private val notifier: Notifier) {

    /**
     * Root for every path and scanner; relocate reassigns it only after a successful move, and
     * abort relies on it still holding the old location.
     */
    private var homeDir : File

    init {
        var baseDir = File(settingsStore.state.installLocation)
        W7.i.b(strings[19] + baseDir + strings[24])
        val installDir = File(baseDir, strings[30])
        if (!installDir.exists()) {
            installDir.mkdirs()
        }
        // homeDir keeps the base directory, not installDir, so every other method appends
        // strings[30] itself.
        homeDir = baseDir
    }

    /**
     * Two FileUtils.resolveFile steps give homeDir/strings[30]/subdir/name, with subdir resolved
     * before name is applied to it.
     */
    fun resolveFile(subdir: String, name: String) : File {
        val baseDir = FileUtils.resolveFile(File(homeDir, strings[30]), subdir)
        return FileUtils.resolveFile(baseDir, name)
    }

    fun resolveArtifactFile(dir: String, item: AppInfo): File {
        // The argument order makes item.title the subdirectory and dir the name, giving
        // homeDir/strings[30]/title/dir/displayName.
        val channelDir = resolveFile(item.title, dir)
        val artifactFile = File(channelDir, item.displayName)
        return artifactFile
    }


    fun listEntries(): List<ProductDescriptor> {
        // A new scanner is created on each call, so the listing always uses the current homeDir,
        // including after a relocation.
        val scanner = InstallationScanner2(homeDir)
        return scanner.listInstallations()
    }

    fun install(installation: ChannelInstallation, artifactFile: File, item: AppInfo) : ProductDescriptor {
        // A detected installation is rejected through throwAll before any descriptor lookup.
        if (installation.isDetected) {
            throwAll(strings[3])
        }
        val installer = InstallationScanner2(homeDir)
        // findEntry returns null when the descriptor is missing, too large, malformed or
        // incomplete; the !! turns that into a NullPointerException for the caller.
        return installer.findEntry(installation, artifactFile.canonicalPath, item)!!
    }

    fun relocate(settingsStore: SettingsStore2, itemManager: ItemManager2) {
        val newHome = File(settingsStore.state.installLocation)
        // File equality compares path names, so a differently spelled path to the same directory
        // still starts a move.
        if (homeDir != newHome) {
            settingsStore.valueListeners.publish(strings[20] + newHome)
            // The move runs asynchronously; relocate returns at once, and homeDir stays unchanged
            // until the move succeeds.
            CoroutineLauncher.launch {
                try {
                    copyOrMoveFile(File(homeDir, strings[30]), File(newHome, strings[30]))
                    homeDir = newHome
                    itemManager.reload()
                } catch (e: Throwable) {
                    abort(settingsStore, e.message ?: e.toString())
                }
            }
        }
    }

    private fun getBackupDir(): File {
        return File(homeDir, strings[4])
    }

    // Moves the directory; falls back to copy-and-delete when a plain move fails
    private fun copyOrMoveFile(file: File, newFile: File): Boolean {
        W7.i.b(strings[1] + file + strings[12] + newFile)
        // An existing target stops the operation before any move or copy, so existing data is
        // never overwritten.
        if (newFile.exists()) {
            W7.i.d(strings[10])
            throwAll(strings[5])
        }
        try {
            // Fast path: when the move succeeds, control skips the catch block and goes to the
            // final log and return.
            FileUtils.moveFile(file, newFile)
        } catch (moveException: Throwable) {
            W7.i.d(moveException, strings[32] + file + strings[31] + newFile)
            W7.i.b(strings[22])
            try {
                FileUtils.copyTree(file, newFile)
            } catch (copyException: Throwable) {
                W7.i.d(copyException, strings[16] + file + strings[13] + newFile)
                try {
                    // Removes a partially copied target so that a later attempt does not stop at
                    // the exists check; a failed cleanup is only logged before the copy failure is
                    // rethrown.
                    FileUtils.deleteFile(newFile)
                } catch (cleanException: Throwable) {
                    W7.i.d(cleanException, strings[0])
                }
                throwAll(strings[27] + file + strings[13] + newFile)
            }
            W7.i.b(strings[28] + newFile + strings[9] + file)
            try {
                // The source is deleted only after a complete copy; if that delete fails it is
                // logged and the call still counts as a success, leaving both trees on disk.
                FileUtils.deleteFile(file)
            } catch (cleanException: Throwable) {
                W7.i.d(cleanException, strings[18])
            }
            // Both success paths return true, so a failure is only ever signalled by a throw.
            return true
        }
        W7.i.b(strings[11] + newFile)
        return true
    }

    /**
     * Writes the current homeDir back as the install location, which is still the old home because
     * relocate never reached its assignment, then shows the error and fires the change listeners.
     */
    private fun abort(settingsStore: SettingsStore2, message: String) {
        W7.i.d(message)
        settingsStore.update { state ->
            state.copy(installLocation = homeDir.absolutePath)
        }
        notifier.showError(message)
        fireChanged(settingsStore.changeListeners)
    }
    companion object {
        /**
         * Filled once by the companion init; every log text, path name and error message in this
         * class is an index into it.
         */
        private var strings:Array<String> = arrayOf()
        init {
            // Decodes the obfuscated string table
            val decryptedStrings = Array<String>(33, { "" })

                var result = 0
                var input = ""
                var strLength = input.length
                var decryptionKey = '('
                var modIndex = -1

                // Each pass reads one segment: the character before it gives the segment's length,
                // and the chars after it are transformed with xorKey before being stored at the
                // next slot.
                outer@ while (true) {
                    var xorKey = 15
                    modIndex += 1

                    var decryptedChars = input.substring(modIndex, modIndex + decryptionKey.code)

                    var keyMask = -1
                    while (true) {
                        val decryptedString = decryptString(xorKey, toXorChars(decryptedChars))
                        if (keyMask == 0) {
                            decryptedStrings[result++] = decryptedString
                            modIndex += decryptionKey.code
                            if (modIndex < strLength) {
                                decryptionKey = input[modIndex]
                            } else {
                                strings = decryptedStrings
                                break@outer
                            }
                        } else {
                            decryptedStrings[result++] = decryptedString
                            modIndex += decryptionKey.code
                            if (modIndex < strLength) {
                                decryptionKey = input[modIndex]
                                continue@outer
                            } else {
                                // When the first input runs out, the state resets for a second
                                // input handled by the inner loop with xorKey 97; keyMask 0 marks
                                // that phase, and its end publishes the table.
                                input = ""
                                strLength = input.length
                                decryptionKey = '\u0004'
                                modIndex = -1
                            }
                        }

                        xorKey = 97
                        modIndex += 1
                        decryptedChars = input.substring(modIndex, modIndex + decryptionKey.code)
                        keyMask = 0
                    }
                }

        }

        /**
         * Copies the segment; a one-character segment gets an extra XOR with 14.
         */
        private fun toXorChars(input:String):CharArray {
            val input = input.toCharArray()
            if (input.size < 2) input[0] = (input[0].code xor 14).toChar()
            return input
        }

        /**
         * Each char is XORed with xorKey XOR a constant picked by index mod 7; for example, index
         * 8 uses the second constant 9, so with xorKey 15 the mask is 15 xor 9 = 6. The result is
         * interned.
         */
        private fun decryptString(xorKey: Int, chars: CharArray): String {
            val chars = chars
            for (i2 in chars.indices) {
                val current = chars[i2].code
                val finalKey = when (i2 % 7) {
                    0 -> 49
                    1 -> 9
                    2 -> 93
                    3 -> 99
                    4 -> 11
                    5 -> 29
                    else -> 14
                }

                chars[i2] = (current xor (xorKey xor finalKey)).toChar()
            }
            return String(chars).intern()
        }
    }
}
