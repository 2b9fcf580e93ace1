/*
 * Reacts to a settings change, given as a pair of SettingsStore values, by asking OSShellLaunchers
 * to refresh. The companion keeps a string table that is built once, when the class is
 * initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsStore

class ShellLauncherEventHandler(
    private val launchers: OSShellLaunchers,
    event: Pair<SettingsStore, SettingsStore>
) {
    suspend operator fun invoke() {
        launchers.refresh()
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
            val i = 104
            while (true) {
                index += 1
                // Each record's length comes from the preceding character, and the first record's
                // length comes from the separator. The scan stops once the index passes the end of
                // the segment.
                val same = s.substring(index, index + sep.code).toCharArray()
                if (same.size < 2) {
                    // A single-character record gets an extra XOR before the positional key is
                    // applied; longer records skip this step.
                    same[0] = (same[0].code xor 0x53).toChar()
                }
                for (charPos in same.indices) {
                    val c = same[charPos]
                    val step = when (charPos % 7) {
                        0 -> 18
                        1 -> 79
                        2 -> 44
                        3 -> 101
                        4 -> 22
                        5 -> 21
                        else -> 83
                    }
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
