/*
 * Picks a platform-specific scanner and runs it over the repository's plugin list to get candidate
 * descriptors. The platform checks run in order, Windows then macOS then Linux, and the first that
 * holds decides. Any other platform yields an empty list. The class is open, so findCandidates can
 * be overridden.
 */
package com.jetbrains.toolbox

open class ScannerSelector(private val source: Repository) {

    open fun findCandidates(): List<ProductDescriptor> {
        // A new scanner object is created on every call, so no scanner instance is reused between
        // calls.
        val list = this.source.plugins
        return when {
                PlatformInfo.isWindows -> StaleInstallCleaner().scan(list)
                PlatformInfo.isMac -> DesktopEntryScanner().scan(list)
                PlatformInfo.isLinux -> ExecutableScanner().scan(list)
                else -> emptyList()
            }
    }

    companion object {
        /**
         * paramName is built once when the companion initialises, using key 82. A one-character
         * input gets an extra XOR with 45 first.
         */
        private val paramName = decodeString(82, toKeyChars(""))

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 45).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (index >= length) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val slot = index % 7
                val mask = if (slot != 0) {
                    if (slot != 1) {
                        if (slot != 2) {
                            if (slot != 3) {
                                if (slot != 4) {
                                    if (slot != 5) {
                                        45
                                    } else {
                                        43
                                    }
                                } else {
                                    38
                                }
                            } else {
                                113
                            }
                        } else {
                            44
                        }
                    } else {
                        55
                    }
                } else {
                    8
                }
                // Example: index 0 falls in slot 0 with mask 8, so the character is XORed with 82
                // xor 8 = 90.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
