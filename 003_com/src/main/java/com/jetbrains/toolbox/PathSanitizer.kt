/*
 * Checks that an install directory is not in use before removal and, on Windows, moves it aside.
 * preparePath looks for a running target by platform: through ShellExecutor on macOS and Linux,
 * and through the running process list on Windows. Any match is handed to throwAggregate. It then
 * returns either a renamed path or the path unchanged, and FileRemover deletes whichever it gets.
 * Messages come from a string table unpacked once, using the same chunk-and-mask scheme as
 * FileRemover but with other keys and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W7

class PathSanitizer {
    /**
     * Drops empty entries from the path forms before they are checked.
     */
    private fun filterNonEmpty(vararg values: String): List<String> {
        return values.filter { it.isNotEmpty() }
    }

    fun preparePath(selectedInstallDir: String, onlyDetectedVersion: Boolean): String {
        if (FeatureFlags.PlatformInfo.isMac()) {
            // The path is checked in three forms (as given, canonical, and File.path), so a match
            // on any form counts. Linux uses absolutePath in place of path.
            if (ShellExecutor.isTargetRunning(
                    filterNonEmpty(
                        selectedInstallDir,
                        File(selectedInstallDir).canonicalPath,
                        File(selectedInstallDir).path
                    )
                )
            ) {
                W7.i.b(strings[5]);
                ErrorReporter.throwAggregate(strings[8]);

            }
        }

        if (FeatureFlags.PlatformInfo.isLinux()) {
            if (ShellExecutor.findMatchingFile(

                    filterNonEmpty(
                        selectedInstallDir,
                        File(selectedInstallDir).canonicalPath,
                        File(selectedInstallDir).absolutePath
                    )
                )
            ) {
                W7.i.b(strings[1]);
                ErrorReporter.throwAggregate(strings[3]);

            }
        }

        // Any running process whose path contains selectedInstallDir as a substring counts as a
        // match. A sibling directory whose name begins with the same text therefore matches as
        // well.
        if (FeatureFlags.PlatformInfo.isWindows() && WindowsSystemHelper.runningProcessPaths.any { it -> it.contains(selectedInstallDir) }) {
            W7.i.b(strings[1]);
            ErrorReporter.throwAggregate(strings[7]);

        }
        // Only on Windows for a target not detected, the directory is renamed by appending a table
        // entry and the current epoch milliseconds. The millisecond suffix makes repeated attempts
        // produce different names.
        if (FeatureFlags.PlatformInfo.isWindows() && !onlyDetectedVersion) {
            val newDirname: String = selectedInstallDir + strings[10] + Instant.now()
                .toEpochMilli();
            try {
                FileUtils.moveFile(File(selectedInstallDir), File(newDirname), false);
            } catch (ex: Throwable) {
                W7.i.b(strings[0] + selectedInstallDir + strings[6] + newDirname + strings[11]);
                ErrorReporter.throwAggregate(strings[7]);

            }
            return newDirname
        }
        return selectedInstallDir
    }

    companion object {
        private val strings: Array<String>
        init {
            // Unpacks the string table from two segments, each a run of length-prefixed chunks
            val array = arrayOfNulls<String>(14)
            var chunks = ""
            var unpackedIndex = 0
            var encodedSize = chunks.length
            // As in FileRemover, the first chunk of each segment (15, then 22 chars) has no length
            // prefix. Each later chunk is preceded by one length character, which the i++ steps
            // over.
            var i = -1
            var chunkSize = 15
            var revealKey = 40
            var secondSegment = false
            while (true) {
                i++
                val temp = chunks.substring(i, i + chunkSize)
                val partialText = prepareChars(temp)
                val decryptedText = decodeString(revealKey, partialText)
                array[unpackedIndex] = decryptedText
                unpackedIndex++
                i += chunkSize
                if (i < encodedSize) {
                    chunkSize = chunks[i].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                chunks = ""
                encodedSize = chunks.length
                i = -1
                chunkSize = 22
                revealKey = 53
                secondSegment = true
            }
            strings = array as Array<String>
        }

        /**
         * Uses the same positional XOR as FileRemover with different masks. For example, index 3
         * uses mask 125, so with key 40 the char is XORed with 85.
         */
        private fun decodeString(revealKey: Int, partialText: CharArray): String {
            var index = 0
            while (index < partialText.size) {
                val ent = partialText[index]
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 8
                    2 -> 120
                    3 -> 125
                    4 -> 19
                    5 -> 78
                    else -> 55
                }
                val ind = index
                partialText[ind] = (ent.code xor (revealKey xor mask)).toChar()
                index++
            }
            return String(partialText).intern()
        }

        private fun prepareChars(temp: String): CharArray {
            val partialText = temp.toCharArray()
            // A single-character chunk is XORed with 0x37 before the positional masks are applied.
            if (partialText.size < 2) {
                partialText[0] = (partialText[0].code xor 0x37).toChar()
            }
            return partialText
        }
    }
}
