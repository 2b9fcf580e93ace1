/*
 * Wraps a Downloader so that its run call can be started as a suspending invoke. The companion
 * holds a string table that is built once, at class initialization.
 */
package com.jetbrains.toolbox

import process.Downloader

class DownloaderSuspendTask(private val downloader: Downloader) {
    suspend operator fun invoke() {
        downloader.run()
    }

    private companion object {
        // XOR-obfuscated string table
        @JvmStatic
        private val strings = run {
            val decryptedStrings = Array(2) { "" }
            var count = 0
            val s = ""
            val s2 = "".length
            var index = -1
            var sep = '/'
            val i = 101
            while (true) {
                index += 1
                // Each record is cut from the segment using a length taken from the character that
                // comes before it. The first record's length comes from the separator's code.
                val same = s.substring(index, index + sep.code).toCharArray()
                if (same.size < 2) {
                    same[0] = (same[0].code xor 0x30).toChar()
                }
                for (charPos in same.indices) {
                    val c = same[charPos]
                    val step = when (charPos % 7) {
                        0 -> 94
                        1 -> 30
                        2 -> 29
                        3 -> 43
                        4 -> 85
                        5 -> 40
                        else -> 48
                    }
                    // Every character is XORed with the fixed key combined with a step chosen by
                    // its position modulo 7, so the pattern repeats every seven characters.
                    same[charPos] = (c.code xor (i xor step)).toChar()
                }
                val decrypted = String(same).intern()
                decryptedStrings[count++] = decrypted
                index += sep.code
                if (index >= s2) break
                sep = s[index]
            }
            decryptedStrings
        }
    }
}
