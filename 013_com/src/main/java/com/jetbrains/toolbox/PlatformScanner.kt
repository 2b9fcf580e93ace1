/*
 * Picks a tool scanner for the current operating system and returns the installed tools it finds
 * among the item source's local sources. Windows, macOS and Linux each use a different scanner
 * class, and any other platform gets an empty list.
 */
package com.jetbrains.toolbox

class PlatformScanner(private val source: ItemSource2) {
    /**
     * The checks run in the order Windows, Mac, Linux, so the first match wins. localSources is
     * read once, and that same value goes to whichever scanner is chosen.
     */
    fun scan(): List<InstalledTool> {
        val sources = source.localSources
        return if (PlatformInfo.isWindows()) {
            VisualStudioScanner().scan(sources)
        } else if (PlatformInfo.isMac()) {
            ObfuscatedStringsScanner().scan(sources)
        } else if (PlatformInfo.isLinux()) {
            PathProcessor().process(sources)
        } else {
            emptyList()
        }
    }

    companion object {
        private val nullCheckName: String = run {
            val chars = "".toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 70).toChar()
            }

            val length = chars.size
            var index = 0
            while (index < length) {
                chars[index] = (chars[index].code xor (92 xor when (index % 7) {
                    0 -> 58
                    1 -> 41
                    2 -> 33
                    3 -> 125
                    4 -> 68
                    5 -> 110
                    else -> 70
                })).toChar()
                ++index
            }

            String(chars).intern()
        }
    }
}
