/*
 * Finds a folder where shell launcher links can be written, and returns null if none fits. On
 * Linux two folders under the home directory are tried in turn; on Mac one fixed path is tried. A
 * candidate must be a writable directory and must also appear as an exact entry in the
 * separator-delimited `path` string. The result is computed once at construction and then cached.
 * The labels and paths come from a string table that the companion object fills when the class
 * loads.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * By default `path` is read from the environment variable named by stringTable[2]; if that
 * variable is unset, the empty string leaves no entry to match, so the result is null.
 */
class OSShellLaunchersPathResolver(private val path: String = System.getenv(stringTable[2]) ?: "") {

    /**
     * null if we don't find where to link to
     */
    fun resolveShellLinksTargetFolder(): String? {
        // Returns the value cached at construction, so later changes to the file system or to
        // `path` are not seen.
        return myResolvedPath
    }


    // <editor-fold desc="private">

    private val myResolvedPath = resolveLinksPath()

    private fun resolveLinksPath(): String? {
        // compute possible path
        var resolvedPath: String? = null
        // On any other OS, such as Windows, neither branch runs and the result is null.
        if (OS.isLinux()) {
            resolvedPath = resolvePathLinux()
        } else if (OS.isMac()) {
            resolvedPath = resolvePathMac()
        }
        // check if the path is in PATH
        if(resolvedPath != null && checkPATHVar(resolvedPath)) {
            return resolvedPath
        }

        return null
    }

    private fun resolvePathLinux(): String? {
        // The canonical form is returned because checkPATHVar compares strings exactly, and
        // canonicalization removes things like "." segments or symlinks that would stop a match.
        val homePath = StandardPaths.home / stringTable[0]
        if (resolvePath(homePath)) {
            return homePath.canonicalPath
        }
        val backupPath = (StandardPaths.home / stringTable[3]) / stringTable[5]
        if (resolvePath(backupPath)) {
            return backupPath.canonicalPath
        }
        return null
    }

    private fun resolvePathMac(): String? {
        // The fixed string is returned as written, not canonicalized, so it must equal a `path`
        // entry character for character.
        val macHome = stringTable[1]

        return if (resolvePath(File(macHome))) {
            macHome
        } else {
            null
        }
    }

    private fun resolvePath(path: File): Boolean {
        // A missing path or a regular file fails isDirectory, and a read-only directory fails
        // canWrite.
        return path.isDirectory && path.canWrite()
    }

    private fun checkPATHVar(value: String): Boolean {
        // The match is per whole entry: with path "/usr/bin:/opt/x", the value "/opt/x" matches
        // but "/opt/x/" does not.
        return path.split(if (OS.isWindows()) ';' else ':').contains(value)
    }

    // </editor-fold>


    companion object {
        private var stringTable: Array<String> = arrayOf()
        init {
            // decodes the obfuscated string table, stored as two length-prefixed segments
            val table = Array(6) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var size = 3
            var key = 18
            var position = -1
            var lastSegment = false
            while (true) {
                position++
                table[count++] = decode(key, prepareChars(encoded.substring(position, position + size)))
                position += size
                if (position < length) {
                    size = encoded[position].code
                    continue
                }
                // When the first segment runs out, the loop switches once to a second segment with
                // its own starting size and key; lastSegment ends the loop when that second
                // segment runs out too.
                if (lastSegment) break
                encoded = ""
                length = encoded.length
                size = 4
                key = 64
                position = -1
                lastSegment = true
            }
            stringTable = table
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 51
                    2 -> 100
                    3 -> 15
                    4 -> 77
                    5 -> 33
                    else -> 32
                }
                // Each character is XORed with key combined with a mask that repeats every 7
                // positions, so index 7 uses the same mask as index 0.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
