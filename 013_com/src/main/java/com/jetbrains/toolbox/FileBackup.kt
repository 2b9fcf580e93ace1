/*
 * Prepares a file for replacement in a way that depends on the host platform. On macOS and Linux
 * it only checks, through ProcessFileManager, whether the file under its raw, canonical and plain
 * or absolute path is in use or matched, logging and calling throwWrapped if so. On Windows it
 * rejects paths that prefix a known path. Otherwise it returns the path itself when keepOriginal
 * is set, or copies the file to a timestamped sibling and returns that. Other platforms get the
 * path back unchanged.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.Za.ZVk

object FileBackup {
    private val strings: Array<String> = decodeStrings()

    fun backupFile(path: String, keepOriginal: Boolean): String {
        if (PlatformInfo.isMac()) {
            if (ProcessFileManager.isInUse(listOf(path, File(path).canonicalPath, File(path).path))) {
                ZVk.Zd(strings[9])
                throwWrapped(strings[3])
            }
        }
        if (PlatformInfo.isLinux()) {
            if (ProcessFileManager.hasMatchingFile(listOf(path, File(path).canonicalPath, File(path).absolutePath))) {
                ZVk.Zd(strings[5])
                throwWrapped(strings[4])
            }
        }
        if (PlatformInfo.isWindows()) {
            var allowed = true
            // A prefix match blocks the backup, e.g. path C:\app blocks a known path C:\app\bin.
            AppState.PathEncoder.knownPaths().forEach {
                if (it.startsWith(path)) allowed = false
            }
            if (allowed) {
                // Don't do a backup
                if (keepOriginal) return path
                // The backup name is the path, a decoded suffix and the current epoch
                // milliseconds, e.g. 12345 gives path + suffix + 12345.
                val backupPath = path + strings[6] + Instant.now().toEpochMilli()
                try {
                    copyFile(File(path), File(backupPath), false)
                    return backupPath
                } catch (e: Throwable) {
                    // Logs both the source and the intended backup path before giving up.
                    ZVk.Zd(strings[0] + path + strings[2] + backupPath + strings[7])
                    throwWrapped(strings[1])
                }
            }
            ZVk.Zd(strings[5])
            throwWrapped(strings[1])
        }
        return path
    }

    // Each blob is a run of scrambled segments; every segment after the first is preceded by its length as a char
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(10)
        var count = 0
        // Two blobs decode into ten slots in order, each blob with its own key.
        for ((blob, firstLength, key) in listOf(Triple("", 15, 6), Triple("", 3, 10))) {
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = unscramble(key, unmask(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
                index++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 64
                1 -> 59
                2 -> 70
                3 -> 52
                4 -> 26
                5 -> 76
                else -> 32
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
