/*
 * Suggests one directory that exists, is writable and appears as an exact entry of a search-path
 * string. On Linux it tries two locations under AppPaths.baseDir in order, on Mac one fixed path,
 * and elsewhere nothing. All of this runs once, in the initializer of resolvedPath. The path
 * fragments and the environment-variable name come from a companion table decoded with a
 * per-position XOR scheme.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Suggests a directory from a fixed set of candidates that exists, is writable
 * and is listed in the given search path.
 */
class PathResolver(
    private val searchPath: String = System.getenv(strings[5])?: ""
) {

    /**
     * It is declared after searchPath, so that property is already set when containsEntry runs
     * here; null means no candidate passed.
     */
    val resolvedPath: String? = resolveCandidate()

    private fun resolveCandidate(): String? {
        val candidate = when {
            Settings.instance.isLinux() -> findInstallDir()
            Settings.instance.isMac() -> defaultPath()
            else -> null
        }
        // A candidate found on disk is still dropped unless searchPath lists it.
        return candidate?.takeIf { containsEntry(it) }
    }

    private fun findInstallDir(): String? {
        val fallback = FileUtils.resolveFile(AppPaths.baseDir, strings[0])
        // The first candidate wins if it is a writable directory; otherwise the nested second one
        // is tried, and the result is null if neither qualifies.
        return fallback.takeIf { isWritableDir(it) }?.canonicalPath
            ?: FileUtils.resolveFile(FileUtils.resolveFile(AppPaths.baseDir, strings[2]), strings[1])
                .takeIf { isWritableDir(it) }?.canonicalPath
    }

    private fun defaultPath(): String? {
        val defaultPath = strings[3]
        return defaultPath.takeIf {isWritableDir(File(it))}

    }

    private fun isWritableDir(file: File): Boolean = file.isDirectory && file.canWrite()

    /**
     * Only whole entries match: on a non-Windows host with searchPath "/a:/b", "/b" matches but
     * "/b/" does not.
     */
    private fun containsEntry(value: String): Boolean =
        searchPath.split(if (Settings.instance.isWindows()) ';' else ':').contains(value)

    companion object {
        private val strings: Array<String> = decodeAll()

        private fun toKeyedChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 79).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var i = 0
            val k = chars.size
            while (k > i) {
                var c = chars[i]
                var mask = when (i % 7) {
                    0 -> 52
                    1 -> 61
                    2 -> 38
                    3 -> 29
                    4 -> 117
                    5 -> 9
                    else -> 79
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }

        // Fills six slots, decoding segments of the first input with key 44 and those of the
        // second input with key 125.
        private fun decodeAll(): Array<String> {
            val result = Array(6) { "" }
            var index = 0

            var s = ""
            var n = 3
            var i = -1
            while (true) {
                var key = 44
                var chunk = s.substring(++i, i + n)
                var flag = false
                while (true) {
                    chunk = decodeString(key, toKeyedChars(chunk))
                    if (flag) {
                        result[index++] = chunk
                        i += n
                        if (i >= s.length) return result
                        n = s[i].code
                    } else {
                        result[index++] = chunk
                        i += n
                        if (i >= s.length) {
                            s = ""
                            i = -1
                            n = 4
                        } else {
                            n = s[i].code
                            break
                        }
                    }
                    key = 125
                    chunk = s.substring(++i, i + n)
                    flag = true
                }
            }
        }
    }
}
