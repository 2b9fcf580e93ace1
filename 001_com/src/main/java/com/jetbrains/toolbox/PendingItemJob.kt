/*
 * Publishes the update manager's current state to its notifier, and that single dispatch is all
 * run does. The companion builds a string table lazily from one length-prefixed run. Its decode
 * XORs each character by position, and flipSingleChar first flips one-character entries.
 */
package com.jetbrains.toolbox

internal class PendingItemJob(private val updateManager: UpdateManager) {
    suspend fun run(installId: String) {
        updateManager.notifier.dispatch(updateManager.getCurrentState())
    }

    private companion object {
        // length-prefixed entries; the length of the first entry is given separately
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            var length = '\n'.code
            var position = 0
            while (true) {
                decoded[count++] = decode(63, flipSingleChar(data.substring(position, position + length)))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun flipSingleChar(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every seven positions, so index 9 uses the mask for 9 % 7 = 2.
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 7
                    2 -> 4
                    3 -> 120
                    4 -> 4
                    5 -> 52
                    else -> 115
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
