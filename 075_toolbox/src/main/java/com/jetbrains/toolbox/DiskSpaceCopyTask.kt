/*
 * Moves staged content from the directory manager's staging directory into a child of a chosen
 * directory, then makes that directory current. Before moving, it compares the staging directory's
 * size with the space left at the destination. When space is short or the transfer throws, it
 * aborts through the directory manager with the error sink. On success the steps run in order: the
 * directory is set, the tool manager refreshes, an error-sink snapshot is triggered and a
 * notification shows. User-facing texts come from a companion array built once at class load by
 * unpacking and XOR-decrypting packed text.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

private class DiskSpaceCopyTask(
    private val directoryManager: DirectoryManager,
    private val directory: File,
    private val errorSink: PersistentState,
    private val finisher: LocalToolManager
) : () -> Unit {

    override fun invoke() {
        val srcDir = directoryManager.stagingDirOf()
        val destDir = directory.resolveChild(messages[1])

        val usable = destDir.usableSpace
        // usableSpace reports 0 when the size cannot be read, so freeSpace is the fallback; if
        // both are 0, the space check below is skipped.
        val freeSpace = if (usable > 0) usable else destDir.freeSpace

        if (freeSpace > 0L) {
            val needed = FileUtils.directorySize(srcDir)
            // Example: needing 5 GB with 3 GB free aborts with a message that joins both formatted
            // sizes.
            if (needed > freeSpace) {
                val errorText = (messages[6]) +
                    FileUtils.formatBytes(needed) +
                    messages[0] +
                    FileUtils.formatBytes(freeSpace)
                directoryManager.abortWith(errorSink, errorText)
                return
            }
        }

        // A missing staging directory is not an error: the destination is created empty and the
        // success steps still run.
        if (!srcDir.exists()) {
            // Nothing to move: just create the target directory.
            Logger.info(messages[5])
            destDir.mkdirs()
        } else {
            try {
                directoryManager.transferOf(srcDir, destDir)
            } catch (caught: Throwable) {
                // Any Throwable from the transfer aborts with its message, or a fixed text when it
                // has none, and skips the success steps.
                directoryManager.abortWith(
                    errorSink,
                    messages[2] + (caught.message ?: messages[3])
                )
                return
            }
        }

        // Reached only after the move or the directory creation succeeded.
        directoryManager.setDirectoryOf(directory)
        finisher.refresh()
        errorSink.snapshot().trigger()
        directoryManager.notifierOf().show(messages[4])
    }

    private companion object {
        val messages: Array<String> = unpackMessages()

        private fun unpackMessages(): Array<String> {
            val result = arrayOfNulls<String>(7)
            val next = unpack(result, 0, "", 12, 68)
            unpack(result, next, "", 49, 17)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Every entry after the first is preceded by a char holding its length.
        private fun unpack(into: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
            // Returns the next free slot so a second call can keep filling the same array.
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                into[count++] = decrypt(seed, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    break
                }
                // This char's code is the next entry's length, and index then steps past that
                // length char.
                length = packed[index].code
                index++
            }
            return count
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // An entry shorter than two chars gets an extra XOR on its single char before
            // decryption.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 96
                    1 -> 78
                    2 -> 9
                    3 -> 103
                    4 -> 111
                    5 -> 97
                    else -> 126
                }
                // Each char is XORed with the seed combined with a key that cycles through seven
                // values by position, and intern() shares the resulting string.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
