/*
 * Chooses an installation scanner by operating system and returns what it finds for the paths from
 * the InstallationSource. Windows uses RegistryInstallScanner, macOS uses DirectoryWalker and
 * Linux uses FileSetCollector, and each gets the same path list through scanEntries. Any other
 * system yields an empty list. The class is open, so subclasses can override findInstallations.
 */
package com.jetbrains.toolbox

open class LocalInstallationProvider(private val installationSource: InstallationSource) {
    companion object {
        private val strings: String

        init {
            fun prepare(string : String) : CharArray {
                val chars = string.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 66).toChar()
                }
                return chars
            }

            fun decode(key: Int, cs: CharArray): String {
                for (index in cs.indices) {
                    val mask: Int
                    mask = when (index % 7) {
                        0 -> 99
                        1 -> 83
                        2 -> 126
                        3 -> 31
                        4 -> 101
                        5 -> 55
                        else -> 66
                    }
                    cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
                }
                return java.lang.String(cs).intern()
            }
            // A single string is decoded with key 52, using the same seven-step mask cycle, rather
            // than a chunked table.
            strings = decode(52, prepare(""))
        }
    }

    /**
     * The flags are checked in the order Windows, Mac, Linux, so the first true flag decides the
     * scanner; each call builds a fresh scanner.
     */
    open fun findInstallations(): List<AppItem> {
        // Paths to search for installations
        val userInstallPaths = installationSource.installPaths()

        return when {
            Settings2.isWindows -> {
                val scanner = RegistryInstallScanner()
                scanner.scanEntries(userInstallPaths)
            }
            Settings2.isMac -> {
                val scanner = DirectoryWalker()
                scanner.scanEntries(userInstallPaths)
            }
            Settings2.isLinux -> {
                val scanner = FileSetCollector()
                scanner.scanEntries(userInstallPaths)
            }
            else -> emptyList()
        }
    }
}
