/*
 * Finds a writable cache directory for the current platform and accepts it only if it appears in a
 * search path. By default that path is read from an environment variable named in the string
 * table. The result is computed once, by the cacheDir initializer during construction, through
 * resolveCacheDir. On Linux it tries two locations under AppPaths.baseDir, and on macOS one fixed
 * path. On other platforms, or when the candidate is rejected, cacheDir stays null.
 */
package com.jetbrains.toolbox

import java.io.File

class CacheDirLocator(private val searchPath: String = System.getenv(strings[1]) ?: "") {
    /**
     * This is evaluated only once, at construction, so directories created or changed later are
     * not picked up.
     */
    val cacheDir: String? = resolveCacheDir()

    private fun resolveCacheDir(): String? {
        val candidate = if (Platform.isLinux) findUserCacheDir()
            else if (Platform.isMac) findFallbackCacheDir()
            else null
        // The candidate must match a search-path entry exactly as a string, so a trailing
        // separator or another spelling of the same directory does not count.
        if (candidate != null && isOnSearchPath(candidate)) {
            return candidate
        }
        return null
    }

    private fun findUserCacheDir(): String? {
        val first = resolveChild(AppPaths.baseDir, strings[3])
        if (isWritableDir(first)) {
            // The canonical path, with relative steps and links resolved, is what gets compared
            // against the search path.
            return first.canonicalPath
        }
        // This second choice, a grandchild of baseDir, is tried only when the first child is
        // absent or not writable.
        val secondary = resolveChild(resolveChild(AppPaths.baseDir, strings[5]), strings[0])
        if (isWritableDir(secondary)) {
            return secondary.canonicalPath
        }
        return null
    }

    private fun findFallbackCacheDir(): String? {
        val fallback = strings[4]
        // Unlike the Linux branch, this fixed path is returned as written, not canonicalized.
        return if (isWritableDir(File(fallback))) fallback else null
    }

    private fun isWritableDir(dir: File): Boolean =
        dir.isDirectory && dir.canWrite()

    private fun isOnSearchPath(path: String): Boolean =
        searchPath.split(if (Platform.isWindows) ';' else ':').contains(path)

    @Suppress("UNCHECKED_CAST")
    private companion object {
        val strings: Array<String>

        init {
            // The table is stored as length-prefixed chunks in two parts, each decoded with its own key.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 3
            var index = -1
            var key = 54
            var lastPart = false
            // The loop reads a chunk and then the length character for the next chunk. When the
            // first part is used up, it switches once to the second part with key 99 and starting
            // length 14. All six slots must be filled before the cast.
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].toInt()
                    continue
                }
                if (lastPart) break
                source = ""
                length = source.length
                chunkLength = 14
                index = -1
                key = 99
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        private fun decodeChars(source: String): CharArray {
            val result = source.toCharArray()
            if (result.size < 2) {
                // Single-character chunks get an extra XOR with 112; longer chunks pass through
                // unchanged.
                result[0] = (result[0].toInt() xor 112).toChar()
            }
            return result
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            for (i in 0..size-1) {
                val c = chars[i]
                // Each character is XORed with the key combined with one of seven masks chosen by
                // position, and the result is interned.
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 54
                    2 -> 68
                    3 -> 108
                    4 -> 26
                    5 -> 120
                    else -> 112
                }
                chars[i] = (c.toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
