/*
 * Finds a directory that is writable and also listed in a path-style variable, and works out the
 * answer once per instance. At construction, resolvedDir tries two candidates under the home
 * directory on Linux, one fixed directory on Mac, and nothing on other platforms. A candidate is
 * kept only if it exactly equals one entry of path, and writableDir returns that cached result or
 * null.
 */
package com.jetbrains.toolbox

import java.io.File

class DirectoryLocator(private val path: String = System.getenv(strings[1]) ?: "") {
    /**
     * This runs during construction, which works because the constructor property path is assigned
     * before body initializers run.
     */
    private val resolvedDir: String? = findWritableDir()

    /**
     * The match is exact: with path "/a:/b" the entries are "/a" and "/b", so a candidate "/b/" is
     * rejected.
     */
    private fun findWritableDir() = (if (AppState.CurrentPlatform.isLinux()) findHomeDir()
        else if (AppState.CurrentPlatform.isMac()) getDefaultDir()
        else null)
        .let { foundDir -> foundDir?.takeIf { isOnPath(it) } }

    /**
     * The first writable candidate wins, so the second is checked only when the first is missing
     * or read-only.
     */
    private fun findHomeDir(): String? {
        val userBinDir = FileUtils.resolveFile(AppDirs.homeDir, strings[4])
        if (isWritableDir(userBinDir)) {
            // This returns the canonical form, so the matching path entry must be written the same
            // way.
            return userBinDir.canonicalPath
        }

        val usrDir = FileUtils.resolveFile(FileUtils.resolveFile(AppDirs.homeDir, strings[2]), strings[3])
        if (isWritableDir(usrDir)) {
            return usrDir.canonicalPath
        }

        return null
    }

    private fun getDefaultDir(): String? {
        val dir = strings[0]
        // Unlike the home-directory candidates, this one is returned as written and is not
        // canonicalized.
        return if (isWritableDir(File(dir))) dir else null
    }
    /**
     * A missing path fails isDirectory, so it counts as not writable.
     */
    private fun isWritableDir(dir: File) = dir.isDirectory && dir.canWrite()
    private fun isOnPath(dir: String) = path.split(if (AppState.CurrentPlatform.isWindows()) ';' else ':').contains(dir)

    val writableDir: String?
        get() = resolvedDir

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its two encoded parts
        private fun decodeStrings(): Array<String> {
            // After a part's first entry, each entry is preceded by one char whose code gives its
            // length. The two parts together must yield exactly six entries to fill this array.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = "".length
            var chunk = 14
            var index = -1
            var key = 12
            var lastPart = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunk)))
                // This moves past the entry. The loop's next increment then skips the length char
                // read below.
                index += chunk
                if (index < length) {
                    chunk = source[index].toInt()
                    continue
                }
                // The second part reuses the same loop, but with its own starting length and key.
                if (lastPart) break
                source = ""
                length = "".length
                chunk = 3
                index = -1
                key = 75
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decodeChars(str: String): CharArray {
            val x = str.toCharArray()
            if (x.size < 2)
                // A one-char entry gets this extra xor before decodeString.
                x[0] = (x[0].toInt() xor 84).toChar()
            return x
        }

        private fun decodeString(i: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // The mask cycles every seven chars and is then xored with the part's key. For
                // example, with key 12 at idx 9, 9 % 7 = 2, so the mask is 74 xor 12 = 70.
                val xor = when (idx % 7) {
                    0 -> 66
                    1 -> 68
                    2 -> 74
                    3 -> 29
                    4 -> 36
                    5 -> 101
                    else -> 84
                }.xor(i)

                chars[idx] = (chars[idx].toInt() xor xor).toChar()
            }

            // Interning makes equal entries share one instance.
            return String(chars).intern()
        }
    }
}
