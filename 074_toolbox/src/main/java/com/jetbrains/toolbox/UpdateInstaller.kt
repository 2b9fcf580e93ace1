package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Handles the installation step of an update.
 *
 *
 * Verifies the update package exists, unpacks it, calls the install action,
 * deletes the downloaded package and cleans up old versions.
 */

class UpdateInstaller {
    /** Item being updated. */
    private val item: ToolboxItem

    /** Lambda that performs the actual installation. */
    private val action: suspend () -> Unit

    /**
     * Parent progress reporter for tracking install progress in the UI.
     *
     */
    private val parent: ProgressReporter

    constructor(item: ToolboxItem, action: suspend () -> Unit, parent: ProgressReporter) {
        this.item = item
        this.action = action
        this.parent = parent
    }

    /**
     * Executes the installation.
     *
     *
     * Unpacks the update file, runs the install action, deletes the downloaded
     * package and removes old versions. Does nothing if the update file doesn't exist.
     */
    suspend fun install() {
        val text: String = i18n.tr(
            s[2], item.feedItem.displayName,
            item.feedItem.version
        )
        val spinningText: String = i18n.tr(s[0])
        val tp = TextPair(text, spinningText)
        parent.update(tp, false)
        val updateBlob = File(item.filePath)
        Logger.info(s[8] + item + s[3] + updateBlob + s[10] + item.version)

        if (!updateBlob.exists()) {
            Logger.b(s[7] + updateBlob + s[5])
            return
        }
        val versionDir: File

        try {
            versionDir = PackageUnpacker.unpack(updateBlob, false)
        } catch (e: Throwable) {
            throwWrapped(item.feedItem.name + e.message, e)
        }
        action()
        deleteDownload()
        removeOldVersions(item.feedItem, versionDir)
    }

    /**
     * Deletes the downloaded package file.
     */
    private fun deleteDownload() {
        val file: File = item.downloadFile()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object {
        private val s: Array<String>

        init {
            val strings = arrayOfNulls<String>(13)
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 9
            var offset = -1
            outer@ while (true) {
                var key = 64
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondPart = false
                while (true) {
                    strings[index++] = decodeString(key, decodeChars(chunk))
                    offset += chunkLength
                    if (offset < dataLength) {
                        chunkLength = data[offset].code
                        if (!secondPart) {
                            continue@outer
                        }
                    } else if (secondPart) {
                        break@outer
                    } else {
                        data = ""
                        dataLength = data.length
                        chunkLength = 20
                        offset = -1
                    }
                    key = 63
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondPart = true
                }
            }
            s = strings as Array<String>
        }

        /**
         * Cleans up old versions of [tool] after [versionDir] was installed.
         *
         * @param versionDir The newly installed version directory
         */
        private fun removeOldVersions(tool: FeedItem, versionDir: File) {
            PackageUnpacker.removeAppDirectory(tool, versionDir)
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, encoded: CharArray): String {
            for (i in encoded.indices) {
                val mask = when (i % 7) {
                    0 -> 65
                    1 -> 5
                    2 -> 29
                    3 -> 37
                    4 -> 124
                    5 -> 72
                    else -> 17
                }
                encoded[i] = (encoded[i].code xor (key xor mask)).toChar()
            }
            return String(encoded).intern()
        }
    }
}
