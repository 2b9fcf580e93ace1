/*
 * Installs one downloaded feed item: it updates the progress reporter, extracts the archive found
 * at the item's install path, runs the caller's action, and then deletes the downloaded file and
 * the extracted directory. These steps run in that fixed order inside install. A missing file
 * stops the run before extraction. An extraction failure is reported and followed by a thrown Yy,
 * so neither the action nor the cleanup runs in either case.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import kotlin.Yy
import org.tinylog.kotlin.Logger
import java.io.File

class ItemInstaller(
    private val item: FeedItem,
    private val action: suspend () -> Unit,
    private val progress: ProgressReporter
) {
    suspend fun install() {
        // Switches the dialog to determinate mode, with a title built from the item's display name
        // and version.
        progress.update(
            DialogMessage(getI18n().tr(STRINGS[12], item.baseItem.displayName, item.baseItem.version),
                getI18n().tr(STRINGS[3])
            ),
            indeterminate = false
        )

        val file = File(item.installPath)
        Logger.info("${STRINGS[0]}$item${STRINGS[4]}$file${STRINGS[5]}${item.key}")
        // A missing archive is only logged; install returns normally and the action is never
        // called.
        if (!file.exists()) {
            Logger.b("${STRINGS[11]}$file${STRINGS[6]}")
            return
        }
        // Any Throwable, Errors included, is sent to ErrorLogger together with the base item's
        // install path and the message, and only a Yy leaves this method.
        val appDir = try {
            ArchiveExtractor.extract(file, false)
        } catch (e: Throwable) {
            ErrorLogger.report("${item.baseItem.installPath}${e.message}", e)
            throw Yy()
        }
        // Runs while the extracted directory still exists, because removeAppDir deletes it
        // afterwards; if the action throws, neither deletion step below runs.
        action()
        deleteDownloadedFile()

        removeAppDir(item.baseItem, appDir)
    }

    private fun deleteDownloadedFile() {
        // Resolves the file through getInstallFile rather than installPath, and skips the delete
        // when nothing exists there.
        val target = item.getInstallFile()
        if (target.exists()) target.delete()
    }

    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        private fun removeAppDir(item: ToolboxItem, appDir: File) {
            // Deletes the whole extracted tree; the item argument is not read.
            if (appDir.exists()) appDir.deleteRecursively()
        }

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\t'.code
            var position = -1
            var key = 101
            var lastBlock = false
            while (true) {
                position++
                strings[count++] = decode(key, mask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastBlock) break
                lastBlock = true
                data = ""
                length = data.length
                chunk = '\u001c'.code
                position = -1
                key = 75
            }
            return strings as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        /**
         * Uses the same XOR scheme as DownloadTaskManager, but with its own seven salts and its
         * own keys.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 27
                    1 -> 63
                    2 -> 74
                    3 -> 70
                    4 -> 75
                    5 -> 6
                    else -> 92
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
