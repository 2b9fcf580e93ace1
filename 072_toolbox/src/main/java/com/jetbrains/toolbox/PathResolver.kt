/*
 * reportAbsolutePath finds the backup file for the state's current value. If that file exists, it
 * passes the absolute path to the installer's checkAndLog; if not, it logs the path and returns.
 * canonicalPath returns the canonical form of a file's path and applies a text replacement only on
 * Windows. Both read an 8-entry table built once, at class load, from two packed blocks: the first
 * is decoded with key 106 and the second with key 88.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W9

class PathResolver private constructor() {
    fun reportAbsolutePath(state: AppUpdateState, installer: AbstractInstaller): Unit {
        // The existence check comes first, so a missing file is only logged and never reaches the
        // installer.
        val file: File = PathUtils.getBackupFile(state.getCurrent())
        if (!file.exists()) {
            W9.i.d(strings[3] + file)
            return
        }
        installer.checkAndLog(file.absolutePath)
    }

    fun canonicalPath(file: File): String {
        // file.canonicalPath can throw IOException if resolution fails, on either branch. The
        // replacement runs only when SystemInfo reports Windows, and it is case-sensitive because
        // ignoreCase is false.
        return if (SystemInfo.isWindows()) file.canonicalPath.replace("", strings[1], false) else file.canonicalPath
    }

    companion object {
        private val strings: Array<String>

        init {
            // Same two-block walk as above: the first chunk length is 36 and the first block uses
            // key 106; then the second block starts with length 4 and uses key 88.
            val ss = Array<String>(8) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = 36
            var i1 = -1
            loop@ while (true) {
                // Because this is reassigned on every outer pass, the first block never sees key
                // 88.
                var i2 = 106
                i1++
                var s1 = s.substring(i1, i1 + c)
                var i3 = -1
                while (true) {
                    val s2 = decrypt(i2, prepareChars(s1))
                    when (i3) {
                        0 -> {
                            ss[i++] = s2
                            i1 += c
                            if (i1 < length) {
                                c = s[i1].code
                            } else {
                                break@loop
                            }
                        }
                        else -> {
                            ss[i++] = s2
                            i1 += c
                            if (i1 < length) {
                                c = s[i1].code
                                continue@loop
                            }
                            // Second block of the string table
                            s = ""
                            length = "".length
                            c = 4
                            i1 = -1
                        }
                    }

                    // After the switch i3 is 0, so the walk stays in the inner loop until the
                    // second block ends.
                    i2 = 88
                    i1++
                    s1 = s.substring(i1, i1 + c)
                    i3 = 0
                }
            }
            strings = ss
        }

        // Single-character entries get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A lone character is xored with 0xe before the mask pass.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string with the given key and a 7-step mask
        private fun decrypt(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 48
                    2 -> 16
                    3 -> 126
                    4 -> 48
                    5 -> 59
                    else -> 14
                }
                // With key 106, the first character uses 106 xor 12 = 102; with key 88 it uses 88
                // xor 12 = 84.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
