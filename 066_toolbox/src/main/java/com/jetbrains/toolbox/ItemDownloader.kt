/*
 * Uninstalls an installed item while reporting progress. download() first posts a determinate
 * progress message and checks that the folder named by the item's key exists. It then moves that
 * folder through DirectoryMover and runs the caller's action. Last, it deletes the file from
 * resolveDir and the moved folder. The companion builds the message table once, when the class is
 * first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import org.tinylog.kotlin.Logger

class ItemDownloader(
    private val item: InstalledItem,
    private val action: suspend () -> Unit,
    private val progress: ProgressReporter,
) {
    /**
     * If the install folder is missing, this returns early, so the caller's action and both
     * deletions run only after the folder has been moved.
     */
    suspend fun download() {
        val title = i18n.tr(strings[4], item.details.name, item.details.version)
        val description = i18n.tr(strings[1])
        progress.report(
            value = ConfigValue(title, description),
            indeterminate = false,
        )

        // The item's key is used directly as the filesystem path of its install folder.
        val installLocation = File(item.key)

        Logger.info(strings[8] + item + strings[9] + installLocation + strings[3] + item.toJsonString())

        if (!installLocation.exists()) {
            Logger.b(strings[10] + installLocation + strings[2])
            return
        }

        // The location returned by the move, not the original path, is the one deleteApp later
        // removes.
        val lockedFolder = try {
            DirectoryMover.move(installLocation, addLock = false)
        } catch (ire: Throwable) {
            reportThrowWithCause(item.details.displayName + ire.message, ire)
        }

        // If action throws, neither the resolveDir file nor the moved folder is deleted.
        action()

        deleteFile()

        deleteApp(item.details, lockedFolder)
    }

    private fun deleteFile() {
        val jsonFile = item.resolveDir()
        if (jsonFile.exists()) jsonFile.delete()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        private fun deleteApp(details: Defaults2, folder: File) {
            // Removes the folder and everything inside it; details is not read.
            folder.deleteRecursively()
        }

        /** Reads the packed table of length-prefixed chunks and decodes each chunk. */
        private fun decodeStrings(): Array<String> {
            // Slots are filled in order across two blocks. Each block starts at position -1 so
            // that the pre-increment reads from index 0. After each chunk, the code of the next
            // character gives the length of the following chunk.
            val result = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var key = 2
            var chunkLength = 8
            var position = -1
            var secondBlock = false
            while (true) {
                position++
                result[count++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                // Once the first block is used up, the loop restarts with the second key and
                // initial length. It stops when the second block is used up.
                if (secondBlock) break
                data = ""
                key = 96
                chunkLength = 50
                position = -1
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character chunks get this extra xor; longer chunks are returned unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, and each character is xored with key
                // xor mask. For example, with key 2, index 0 is xored with 2 xor 19 = 17.
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 113
                    2 -> 1
                    3 -> 95
                    4 -> 60
                    5 -> 18
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded texts share one String object.
            return String(chars).intern()
        }
    }
}
