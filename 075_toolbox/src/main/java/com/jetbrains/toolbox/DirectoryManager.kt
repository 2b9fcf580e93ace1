/*
 * Manages an installation root read from the configuration. It keeps a staging subfolder under
 * that root, builds channel and version paths below it, and finds installed apps through
 * AppLocator. switchDirectory only launches a DiskSpaceCopyTask, and the companion accessors
 * expose the private root, staging folder, transfer, abort and setter to callers outside the
 * class. All log and error texts come from a table built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class DirectoryManager(config: Config, private val notifier: Notifier) {
    /**
     * This is mutable so setDirectoryOf can replace it, and every path method reads it on each
     * call, so they follow the new root at once.
     */
    private var directory: File

    init {
        directory = File(config.state.installationPath())
        W7.i.b(STRINGS[15] + directory + STRINGS[4])
        // The staging folder is created eagerly so later transfers find it. mkdirs also creates a
        // missing root.
        val stagingDir = File(directory, STRINGS[3])
        if (!stagingDir.exists()) stagingDir.mkdirs()
    }

    /**
     * Resolves three levels below the root: a fixed subfolder from the table, then channelId, then
     * version.
     */
    fun buildPath(channelId: String, version: String): File {
        var channelFile = File(directory, STRINGS[30])
        channelFile = channelFile.resolveChild(channelId)
        channelFile = channelFile.resolveChild(version)
        return channelFile
    }

    fun resolveFile(channelName : String, versionText: ItemId): File {
        var path = buildPath(versionText.name, channelName)
        return File(path, versionText.title)
    }

    /**
     * A new AppLocator is built on each call, so the listing reflects the current root.
     */
    fun listEntries(): List<AppItem> {
        return AppLocator(directory).findApps()
    }

    /**
     * The lookup uses the canonical path, so different path forms of the same file match. The
     * non-null assertion throws NullPointerException when the locator finds nothing.
     */
    fun register (channel: ChannelLocation, app : File, version: ItemId): AppItem {
        if (channel.isDetected)
            Errors.wrapError(STRINGS[23])
        val locator = AppLocator(directory)
        val found = locator.findApp(channel, app.canonicalPath, version)
        return found!!
    }

    private fun getStagingDir(): File {
        return File(directory, STRINGS[3])
    }

    /**
     * Both the direct move and the copy fallback return true.
     */
    private fun transferFile(stagingDir: File, destinationPath: File): Boolean {
        val directoryAsFile = destinationPath
        W7.i.b(STRINGS[8] + stagingDir + STRINGS[21] + directoryAsFile)

        if (directoryAsFile.exists()) {
            W7.i.d(STRINGS[17])
            Errors.wrapError(STRINGS[7])
        } else {
            try {
                FileUtils.moveFile(stagingDir, directoryAsFile)

            } catch (moveException: Throwable) {
                W7.i.d(moveException, STRINGS[32] + stagingDir + STRINGS[1] + directoryAsFile)
                W7.i.b(STRINGS[31])
                try {
                    FileUtils.copyRecursively(stagingDir, directoryAsFile)
                } catch (copyException: Throwable) {
                    W7.i.d(copyException, STRINGS[24] + stagingDir + STRINGS[19] + directoryAsFile)
                    // Deleting a partial copy keeps a half-written destination from remaining. A
                    // failed delete is only logged, so the copy error is still reported.
                    try {
                        FileUtils.deleteRecursively(directoryAsFile)
                    } catch (deletionException: Throwable) {
                        W7.i.d(deletionException, STRINGS[11])
                    }
                    Errors.wrapError(STRINGS[0] + stagingDir + STRINGS[19] + directoryAsFile)
                }
                W7.i.b(STRINGS[14] + directoryAsFile + STRINGS[29] + stagingDir)
                try {
                    // A failed staging delete is only logged, and the method still returns true.
                    FileUtils.deleteRecursively(stagingDir)
                } catch (deleteStagingException: Throwable) {
                    W7.i.d(deleteStagingException, STRINGS[6])
                }
                return true
            }

        }
        W7.i.b(STRINGS[12] + directoryAsFile)
        return true
    }

    /**
     * The state is reset through AbsolutePathSetter before the user is notified and before the
     * refresh listeners fire.
     */
    private fun abort(config : Config, message: String) {
        W7.i.d(message)
        config.modifyState(AbsolutePathSetter(this))
        notifier.showError(message)
        ResetTrigger.trigger(config.refreshListeners)
    }

    /**
     * The task is launched only when the configured path differs from the current root. The root
     * itself is not changed here.
     */
    fun switchDirectory(config: Config, manager: LocalToolManager) {
        val updated = File(config.state.installationPath())
        if (directory != updated) {
            config.logger.log(STRINGS[27] + updated)
            CoroutineLauncher.instance.launch(
                DiskSpaceCopyTask(
                    this,
                    updated,
                    config,
                    manager
                )
            )
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeTable()

        fun directoryOf(self: DirectoryManager): File {
            return self.directory
        }

        fun stagingDirOf(self: DirectoryManager): File {
            return self.getStagingDir()
        }

        fun transferOf(self: DirectoryManager, stagingDir: File, destinationPath: File): Boolean {
            return self.transferFile(stagingDir, destinationPath)
        }

        fun abortWith(self: DirectoryManager, config: Config, message: String) {
            self.abort(config, message)
        }

        fun setDirectoryOf(self: DirectoryManager, updated: File) {
            self.directory = updated
        }

        fun notifierOf(self: DirectoryManager): Notifier {
            return self.notifier
        }

        /**
         * Walks each blob in segments and fills 33 slots. The first length comes from
         * firstLengths, and each later length from the char just before its segment, which is
         * skipped.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(33)
            var count = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf(0x0f, 0x1a)
            val keys = intArrayOf(14, 57)
            for (part in blobs.indices) {
                val blob = blobs[part]
                var segmentLength = firstLengths[part]
                var position = 0
                // Each blob holds segments, every segment after the first is prefixed by its length
                while (true) {
                    table[count++] = decode(keys[part], unmask(blob.substring(position, position + segmentLength)))
                    position += segmentLength
                    if (position >= blob.length) break
                    segmentLength = blob[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 46
                    1 -> 63
                    2 -> 8
                    3 -> 121
                    4 -> 58
                    5 -> 99
                    else -> 85
                }
                // Each char is XORed with key xor a mask that cycles through seven values. For key
                // 14 at index 9, 9 % 7 is 2, the mask is 8, and the XOR value is 6.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
