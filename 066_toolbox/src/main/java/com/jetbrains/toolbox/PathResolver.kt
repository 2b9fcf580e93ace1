package com.jetbrains.toolbox

import java.io.File

class PathResolver(private val pathVariable: String = System.getenv(strings[0]) ?: "") {

    /**
     * The writable directory chosen for the current OS, or null if no
     * candidate listed in the PATH is found.
     */
    val resolvedPath: String?

    init {
        resolvedPath = resolveCandidate()
    }

    private fun resolveCandidate(): String? {
        val candidate = when {
            OsType.isLinux() -> resolveDefaultDir()
            OsType.isMac() -> resolveFallbackDir()
            else -> null
        }

        // Only accept the candidate if it is listed in the current PATH
        return candidate?.takeIf { isOnPath(it) }
    }

    private fun resolveDefaultDir(): String? {
        var dir = AppContext.instance.userHome.resolveFile(strings[1])
        if (isWritableDir(dir)) return dir.canonicalPath

        // Second candidate inside another directory under the user home
        dir = AppContext.instance.userHome.resolveFile(strings[4]).resolveFile(strings[3])
        if (isWritableDir(dir)) return dir.canonicalPath

        return null
    }

    private fun resolveFallbackDir(): String? {
        val dirPath = strings[2]
        val dir = File(dirPath)
        return if (isWritableDir(dir)) dirPath else null
    }

    private fun isWritableDir(dir: File): Boolean = dir.isDirectory && dir.canWrite()

    private fun isOnPath(value: String): Boolean {
        val pathEntries = pathVariable.split(if (OsType.isWindows()) ';' else ':')
        return pathEntries.contains(value)
    }

    companion object {
        // Encoded string table: each literal holds length-prefixed chunks decoded with its own key
        private val strings: Array<String> = ArrayList<String>(6).also {
            readChunks("", 4, 9, it)
            readChunks("", 6, 23, it)
        }.toTypedArray()

        private fun readChunks(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            while (true) {
                out.add(decode(key, toChars(data.substring(index, index + chunkLength))))
                index += chunkLength
                if (index >= data.length) return
                chunkLength = data[index].code
                index++
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 120
                    2 -> 44
                    3 -> 95
                    4 -> 40
                    5 -> 93
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
