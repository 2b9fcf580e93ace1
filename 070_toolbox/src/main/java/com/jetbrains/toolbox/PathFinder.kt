/*
 * Picks a writable per-user or system directory for the current OS. It keeps that directory only
 * if it is an exact entry of a delimited search-path string, read by default from an environment
 * variable. On Linux two home-relative directories are tried in order, on macOS one fixed path,
 * and on any other OS none. The result is computed once, during construction, into resolvedPath.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Locates a writable OS-specific directory that is also listed in the given search path.
 */
class PathFinder(private val basePath: String = System.getenv(strings[1]) ?: "") {
    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Decodes the string table of this class.
         */
        private fun decodeStrings(): Array<String> {
            // Uses the same two-segment chunk scheme as the other string tables: a length
            // character follows each chunk, and the key changes for the second segment.
            val result = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 6
            var index = -1
            var key = 113
            var lastPart = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 4
                index = -1
                key = 104
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before decode.
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 54
                    2 -> 34
                    3 -> 49
                    4 -> 66
                    5 -> 7
                    else -> 55
                }
                // XOR with the seed combined with a position-cycled mask.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The writable directory for the current OS, or null when there is none
     * or it is not one of the entries of [basePath].
     */
    val resolvedPath: String? = resolvePath()

    private fun resolvePath(): String? {
        val determinedDir = when {
            OsInfo.isLinuxOs() -> findUserDirectory()
            OsInfo.isMacOs() -> findDefaultDirectory()
            else -> null
        }

        // A directory that exists and is writable is still dropped when the search path does not
        // list it.
        return determinedDir?.takeIf { containsPath(it) }
    }

    private fun findUserDirectory(): String? {
        // Canonical paths are returned, so a search-path entry must match the resolved form
        // exactly. For example, "/home/u/bin/" with a trailing slash does not match "/home/u/bin".
        val localPath = DefaultDirs.instance.homeDir.resolveFile(strings[2])
        if (localPath.isWritableDirectory()) return localPath.canonicalPath

        // The second candidate is tried only when the first is missing or not writable.
        val alternativePath = DefaultDirs.instance.homeDir.resolveFile(strings[0]).resolveFile(strings[3])
        if (alternativePath.isWritableDirectory()) return alternativePath.canonicalPath

        return null
    }

    private fun findDefaultDirectory(): String? {
        val defaultPath = strings[5]
        // Unlike the Linux candidates, this path is returned as written, not canonicalized.
        return defaultPath.takeIf { File(it).isWritableDirectory() }
    }

    /**
     * Verifies if the file object represents a valid, writable directory.
     */
    private fun File.isWritableDirectory(): Boolean = isDirectory && canWrite()

    /**
     * Checks whether [value] is one of the entries of [basePath].
     */
    private fun containsPath(value: String): Boolean {
        // With the default delimiter ':', "/a:/b" splits into "/a" and "/b". An empty basePath
        // splits into one empty entry, which matches no real directory.
        val delimiter = if (OsInfo.isWindowsOs()) ';' else ':'
        return basePath.split(delimiter).contains(value)
    }
}
