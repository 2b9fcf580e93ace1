/*
 * Picks a writable directory that is also listed in a search-path environment variable. The
 * variable named by table entry 1 is read at construction, empty if unset. resolvedPath is then
 * computed once: Linux tries two home-relative candidates in order, macOS checks one fixed path,
 * and other systems give null. A candidate is kept only if it is a writable directory and exactly
 * equals one search-path entry.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The default refers to the companion's strings, which are ready before any instance is
 * constructed.
 */
class WritablePathFinder(private val searchPath: String = System.getenv(strings[1]) ?: "") {

    /**
     * Computed during construction, after searchPath is set; it stays null when no candidate
     * qualifies.
     */
    val resolvedPath: String? = findWritableDirectory()

    private fun findWritableDirectory(): String? {
        val resolvedDir = when {
            OperatingSystem.isLinux -> findDefaultDirectory()
            OperatingSystem.isMac -> findFallbackDirectory()
            else -> null
        }

        // takeIf drops a writable candidate that the search path does not list.
        return resolvedDir?.takeIf { isInSearchPath(it) }
    }

    private fun findDefaultDirectory(): String? {
        val primaryDir = FileUtils.resolveChild(AppPaths.instance.homeDir, strings[3])
        if (isWritableDirectory(primaryDir)) {
            // The canonical form is compared as a plain string, so a linked or differently spelled
            // entry in the variable will not match.
            return primaryDir.canonicalPath
        }
        // This nested candidate, entry 5 under entry 4 of the home directory, is tried only when
        // the first one is not a writable directory.
        val secondaryDir = FileUtils.resolveChild(
            FileUtils.resolveChild(AppPaths.instance.homeDir, strings[4]),
            strings[5]
        )
        if (isWritableDirectory(secondaryDir)) {
            return secondaryDir.canonicalPath
        }
        return null
    }


    private fun findFallbackDirectory(): String? {
        val path = strings[2]
        val file = File(path)
        // The table path is returned as written, without canonicalization.
        return if (isWritableDirectory(file)) path else null
    }

    private fun isWritableDirectory(dir: File): Boolean =
        dir.isDirectory && dir.canWrite()

    private fun isInSearchPath(definedPath: String): Boolean {
        val separator = if (OperatingSystem.isWindows) ';' else ':'
        // Matching is exact per entry; for example "/a:/b" yields "/a" and "/b", so "/b/" would
        // not match.
        return searchPath.split(separator).any { it == definedPath }
    }

    companion object {
        // Decodes the string table used by this class
        private val strings: Array<String> = run {
            // Uses the same chunk scheme as described for toXorChars and decode, filling 6 slots
            // with keys 63 and then 96.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0004'
            var offset = -1
            outer@
            while (true) {
                var key = 63
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength.code)
                var stage = -1
                while (true) {
                    val value = decode(key, toXorChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength.code
                        if (offset < length) {
                            chunkLength = encoded[offset]
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        offset += chunkLength.code
                        if (offset < length) {
                            chunkLength = encoded[offset]
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = '\u0006'
                        offset = -1
                    }
                    key = 96
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength.code)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk gets an extra xor with 0x79.
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 105
                    1 -> 52
                    2 -> 100
                    3 -> 86
                    4 -> 73
                    5 -> 64
                    else -> 121
                }
                // The mask comes from index mod 7 and is combined with the key, so each character
                // is xored with key xor mask.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
