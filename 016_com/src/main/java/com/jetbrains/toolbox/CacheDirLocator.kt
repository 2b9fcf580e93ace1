/*
 * Finds a writable directory that depends on the platform and reports it only if it appears in a
 * separator-delimited path list. On Linux it tries a child of the home directory, then a more
 * deeply nested fallback. On Mac it checks one fixed path from the string table. Other platforms
 * yield null. The result is computed once at construction into cachedPath. All literal strings
 * come from a companion table that is decoded when the companion is first initialized.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The path defaults to the environment variable named by a table entry, or to an empty string when
 * that variable is unset, in which case no non-empty directory can match.
 */
class CacheDirLocator(private val path: String = System.getenv(strings[3]) ?: "") {

    /**
     * This is evaluated during construction. It works because path, as a constructor property, is
     * already assigned when findWritableDir reads it.
     */
    val cachedPath: String? = findWritableDir()

    private fun findWritableDir(): String? {
        val cacheDir = when {
            PlatformInfo.isLinux -> findCacheDir()
            PlatformInfo.isMac -> fallbackDir()
            else -> null
        }

        // A candidate is kept only if it is listed in path; an unlisted or missing candidate gives
        // null.
        return cacheDir?.takeIf { containsDir(it) }
    }

    private fun findCacheDir(): String? {
        val primaryDir = FileUtils.resolveChild(AppPaths.homeDir, strings[4])
        if (isWritableDir(primaryDir)) {
            // canonicalPath normalizes symlinks and relative segments, so the membership check
            // compares a resolved form against the path entries.
            return primaryDir.canonicalPath
        }

        // The second candidate sits two levels below the home directory and is tried only if the
        // first is not a writable directory.
        val fallbackDir = FileUtils.resolveChild(FileUtils.resolveChild(AppPaths.homeDir, strings[5]), strings[2])
        if (isWritableDir(fallbackDir)) {
            return fallbackDir.canonicalPath
        }

        return null
    }

    private fun fallbackDir(): String? {
        val fallbackDir = strings[1]
        // The raw table string is returned without canonicalization, so it must match a path entry
        // exactly as written.
        return fallbackDir.takeIf { isWritableDir(File(it)) }
    }

    private fun isWritableDir(file: File): Boolean {
        return file.isDirectory && file.canWrite()
    }

    // Checks whether the directory is one of the entries of the separator-delimited path list.
    private fun containsDir(dir: String): Boolean {
        val separator = if (PlatformInfo.isWindows) ';' else ':'
        return path.split(separator).contains(dir)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its encoded blocks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            // The two blocks fill six slots, and the first call returns the index where the second
            // block starts writing.
            val next = decodeBlock("", 4, 82, result, 0)
            decodeBlock("", 3, 78, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * The first entry has a given length, and each later entry is prefixed by one char whose
         * code is its length. With firstLength 4, chars 0..3 form entry one. If data continues,
         * the code of data[4] gives the next length and reading resumes at index 5. The function
         * returns the slot after the last one written.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = decrypt(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun decodeChars(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets an extra XOR with 0x12 before decryption.
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            val decrypted = String(chars)
            val builder = StringBuilder()
            for (i in 0 until decrypted.length) {
                val decryptedChar = decrypted[i]
                // Each char is XORed with the key XORed with a seven-value mask cycled by
                // position. For example, at i=0 with key 82, the char is XORed with 82 xor 38 =
                // 116.
                val keyChar = when (i % 7) {
                    0 -> 38
                    1 -> 46
                    2 -> 122
                    3 -> 51
                    4 -> 118
                    5 -> 47
                    else -> 18
                }
                builder.append((decryptedChar.code xor (key xor keyChar)).toChar())
            }
            return builder.toString().intern()
        }
    }
}
