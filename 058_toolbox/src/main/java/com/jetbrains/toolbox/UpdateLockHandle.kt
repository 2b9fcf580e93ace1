/*
 * Releases the busy flag of an UpdateManager when executed, and serves as the token returned by
 * that manager's tryAcquireLock.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class UpdateLockHandle internal constructor(
    private val manager: UpdateManager,
) : Action {

    override fun execute() {
        // compareAndExchange returns the prior value. True means the flag was set and is now
        // cleared. False means it was already clear and stays unchanged, and releaseMessage is
        // then passed to W7.i.d.
        val wasLockClaimed = this.manager.busy.compareAndExchange(true, false)
        if (!wasLockClaimed) {
            W7.i.d(releaseMessage)
        }
    }

    companion object {
        private val releaseMessage = decode(106, prepare(""))

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only chunks shorter than two chars get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 44
                    1 -> 89
                    2 -> 30
                    3 -> 80
                    4 -> 43
                    5 -> 96
                    else -> 100
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
