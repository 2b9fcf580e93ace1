/*
 * Decides whether an installed tool may be updated, based on its state, the operating system and,
 * on Linux, file permissions; it also holds a private helper that deletes a file by path. Messages
 * use a string table decoded once at companion initialisation with XOR key 75.
 */
package com.jetbrains.toolbox

import java.io.File

class WritableChecker {
    
    companion object {
        /**
         * Checks run in order, and the first match returns true: disabled tools, Windows tools
         * with a description, or any tool on macOS. On Linux, both the tool path and its parent
         * directory must be writable; every other case returns false.
         */
        fun canUpdate(wrapped: InstalledTool): Boolean {
            if (wrapped.isDisabled) {
                return true
            }
            
            if (PlatformInfo.isWindows && wrapped.description != null) {
                return true
            }
            
            if (PlatformInfo.isMac) {
                return true
            }
            
            if (PlatformInfo.isLinux) {
                val file = File(wrapped.path)
                if (file.canWrite() && file.parentFile.canWrite()) {
                    return true
                }
            }
            
            return false
        }
        
        private fun removeFile(
            key: ProductInfo2,
            path: String
        ) {
            val file = File(path)
            // A missing file is reported through fail, with a message built around the product's
            // name.
            if (!file.exists()) {
                fail(strings[2] + key.name + strings[0])
            }

            FileUtils.deleteFile(file)
        }

        private val strings: Array<String>
        
        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunk = 15
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decode(75, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
        
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Chunks shorter than two characters get an extra XOR on their first character before
            // the shared unmasking in decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }
        
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 68
                    2 -> 125
                    3 -> 85
                    4 -> 46
                    5 -> 127
                    else -> 124
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
