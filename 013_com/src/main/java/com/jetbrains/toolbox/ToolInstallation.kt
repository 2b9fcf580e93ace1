/*
 * Manages the tool install root named by the settings' installPath, and a subdirectory under it
 * that the constructor creates if it is missing. resolveFile and resolveEntryFile build paths
 * inside that subdirectory from a product name, a sub path and a build number. listEntries and
 * addEntry hand the root to a fresh ToolScanner each time. relocateTo starts a RelocateTask only
 * when the configured path differs from the current root. moveDirectory tries a plain move first,
 * then falls back to copying and deleting the source.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class ToolInstallation(settings: SettingsStore2, private val storage: ToolboxLogger) {
    private var directory: File

    init {
        val value = File(settings.state.installPath())
        ZVk.Zd.Zd(strings[3] + value + strings[24])
        val file = File(value, strings[28])

        // mkdirs also creates missing parents, including the root itself. Its boolean result is
        // not checked.
        if (!file.exists()) {
            file.mkdirs()
        }

        // directory holds the install root, not the subdirectory; resolveFile adds the
        // subdirectory itself on every call.
        this.directory = value
    }

    /**
     * Resolves in two steps under the subdirectory: name first, then subPath, giving
     * root/<subdir>/name/subPath.
     */
    fun resolveFile(name: String, subPath: String): File {
        return FileUtils.resolve(FileUtils.resolve(File(this.directory, strings[28]), name), subPath)
    }

    /**
     * Adds the build number as the last path part, for example root/<subdir>/<product
     * name>/<subPath>/<build number>.
     */
    fun resolveEntryFile(subPath: String, product: ProductInfo2): File {
        return File(this.resolveFile(product.name, subPath), product.buildNumber)
    }

    fun listEntries(): List<InstalledTool> {
        return ToolScanner(this.directory).scanTools()
    }

    /**
     * Detected channels are rejected through ThrowUtils.throwAll before any scan. The canonical
     * path is passed so the lookup sees a resolved path, and the !! turns a missing match into a
     * NullPointerException.
     */
    fun addEntry(channel: ChannelDescriptor, file: File, product: ProductInfo2): InstalledTool {
        if (channel.isDetected) {
            ThrowUtils.throwAll(strings[32])
        }

        return ToolScanner(this.directory).findTool(channel, file.canonicalPath, product)!!
    }

    fun relocateTo(settings: SettingsStore2, patchManager: PatchManager) {
        val file = File(settings.state.installPath())

        // File equality compares path text, so the same folder written another way still counts as
        // a change.
        if (this.directory == file) {
            return
        }

        settings.getLocaleSubject().publish(strings[6] + file)
        CoroutineLauncher.launch(RelocateTask(this, file, settings, patchManager))
    }

    private fun applyLocation(settings: SettingsStore2, message: String) {
        ZVk.Zd.Zc(message)
        settings.updateState(AbsolutePathWriter(this))
        this.storage.logWarning(message)
        ActionRunner.runAction(settings.returnDescription)
    }

    /**
     * Any call that returns gives true: after a direct move, or after a copy whose source cleanup
     * may or may not have worked. Every other failure throws, which means the caller can't learn
     * of trouble from the return value.
     */
    private fun moveDirectory(from: File, to: File): Boolean {
        ZVk.Zd.Zd(strings[18] + from + strings[10] + to)
        // An existing target is refused up front, so nothing is ever merged into or written over
        // an existing directory.
        if (to.exists()) {
            ZVk.Zd.Zc(strings[29])
            ThrowUtils.throwAll(strings[27])
        }

        try {
            FileUtils.move(from, to)
        } catch (moveError: Throwable) {
            ZVk.Zd.Zc(moveError, strings[15] + from + strings[19] + to)
            ZVk.Zd.Zd(strings[1])

            // Fall back to copying and then deleting the source
            try {
                FileUtils.copy(from, to)
            } catch (copyError: Throwable) {
                ZVk.Zd.Zc(copyError, strings[17] + from + strings[8] + to)

                // Removes a partly written target so that a later attempt is not stopped by the
                // exists check above.
                try {
                    FileUtils.delete(to)
                } catch (cleanupError: Throwable) {
                    ZVk.Zd.Zc(cleanupError, strings[7])
                }

                ThrowUtils.throwAll(strings[26] + from + strings[8] + to)
            }

            ZVk.Zd.Zd(strings[13] + to + strings[0] + from)

            try {
                // If this delete fails, the error is only recorded and true is still returned, so
                // both the source and the copy may stay on disk.
                FileUtils.delete(from)
            } catch (deleteError: Throwable) {
                ZVk.Zd.Zc(deleteError, strings[25])
            }
            return true
        }

        ZVk.Zd.Zd(strings[23] + to)
        return true
    }

    /**
     * Builds a child of the install root, not of the subdirectory that resolveFile uses.
     */
    private fun getTempDir(): File {
        return File(this.directory, strings[2])
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from two encoded blobs of length-prefixed chunks
        init {
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 10
            var offset = -1
            var key = 24
            var secondBlob = false
            while (true) {
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                decoded[count++] = decode(key, chunk)
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 15
                offset = -1
                key = 72
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Each character is XORed with the key combined with a value picked by its index modulo 7.
         * A single-character input gets one extra XOR with 12 first, and the result is interned.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 12).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 66
                    1 -> 50
                    2 -> 4
                    3 -> 29
                    4 -> 27
                    5 -> 29
                    else -> 12
                })).toChar()
            }
            return String(chars).intern()
        }
    }
}
