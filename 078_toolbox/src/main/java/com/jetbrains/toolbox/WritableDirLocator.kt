/*
 * Finds a directory that is both writable and listed in a separator-delimited path string, and
 * stores it in resolved or null. The path defaults to the environment variable named by
 * strings[0], or to empty when it is unset. On Linux two locations under AppPaths.instance.homeDir
 * are tried in order, on Mac the fixed path strings[1] is tried, and any other platform yields
 * null. Whichever candidate is found must also appear as an exact entry of the split path.
 */
package com.jetbrains.toolbox

import java.io.File

class WritableDirLocator(private val path: String = System.getenv(strings[0]) ?: "") {

    /**
     * This runs once at construction, after path is set, because constructor properties initialize
     * before body properties.
     */
    val resolved: String? = findWritableDir()

    private fun findWritableDir(): String? {
        val candidate = when {
            Charsets.instance.isLinux() -> findInAppDir()
            Charsets.instance.isMac() -> defaultDirectory()
            else -> null
        } ?: return null

        // Matching is by exact string, so a trailing slash or a different spelling of the same
        // directory fails.
        if (!isOnPath(candidate)) return null

        return candidate
    }

    private fun findInAppDir(): String? {
        val primaryBinFile = FileCopier.resolveFile(AppPaths.instance.homeDir, strings[2])
        if (isWritableDirectory(primaryBinFile)) {
            // canonicalPath resolves relative parts and symlinks, and this is the form isOnPath
            // then compares.
            return primaryBinFile.canonicalPath
        }

        // The fallback is strings[3] inside strings[4] inside homeDir, tried only when the first
        // location is not writable.
        val secondaryBinFile = FileCopier.resolveFile(
            parent = FileCopier.resolveFile(
                AppPaths.instance.homeDir,
                strings[4]
            ),
            child = strings[3]
        )
        if (isWritableDirectory(secondaryBinFile)) {
            return secondaryBinFile.canonicalPath
        }

        return null
    }

    private fun defaultDirectory(): String? {
        val targetDirPath = strings[1]

        val file = File(targetDirPath)
        return if (isWritableDirectory(file)) {
            // The Mac path is returned as written, not canonicalised as in the Linux branch.
            targetDirPath
        } else {
            null
        }
    }

    private fun isWritableDirectory(file: File): Boolean {
        // isDirectory is false for a missing path, so locations that do not exist are rejected
        // before the write check.
        return file.isDirectory && file.canWrite() == true
    }

    private fun isOnPath(dir: String): Boolean {
        // The separator follows the host: ';' on Windows and ':' elsewhere, so "/a:/b" splits to
        // [/a, /b].
        val delimiter = if (Charsets.instance.isWindows()) ';' else ':'
        return path.split(delimiter).contains(dir)
    }

    companion object {
        // String constants are stored obfuscated and decoded when the class is loaded.
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(6)
            val next = decodeBlock("", '\u0004', 15, decoded, 0)
            // The second block starts where the first ended, so the six slots are filled in order.
            decodeBlock("", '\u0006', 69, decoded, next)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each segment is preceded by a char holding its length; the first length is given.
        private fun decodeBlock(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = 0
            var more = true
            while (more) {
                target[index++] = unmask(key, prepare(blob.substring(offset, offset + length)))
                offset += length
                more = offset < blob.length
                if (more) {
                    length = blob[offset].code
                    offset++
                }
            }
            return index
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only a one-char segment gets this extra XOR with a fixed constant.
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 68
                    2 -> 20
                    3 -> 39
                    4 -> 82
                    5 -> 94
                    else -> 110
                }
                // The mask repeats with period seven; index 7 reuses index 0's mask, combined with
                // key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
