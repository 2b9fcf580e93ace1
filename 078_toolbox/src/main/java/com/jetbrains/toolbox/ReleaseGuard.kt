/*
 * Clears the busy flag of an AppState, flipping it from true to false; instances are handed out by
 * AppState's tryAcquireLock.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class ReleaseGuard(private val appState: AppState) : Releasable {

    /**
     * compareAndExchange returns the value it found, so false means the flag was already clear.
     * This happens, for example, when release runs twice for one install, and in that case only a
     * warning is logged.
     */
    override fun release() {
        if (!appState.busy.compareAndExchange(true, false)) {
            W7.i.d(releaseWarning)
        }
    }

    companion object {
        /**
         * Decoded once when the class loads, with seed 29, through the same position-masked XOR
         * scheme.
         */
        private val releaseWarning: String = xorK(29, "")

        private fun xorK(seed: Int, str: String): String {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            for (i in chars.indices) {
                val mask: Int = when (i % 7) {
                    0    -> 68
                    1    -> 'x'.code
                    2    -> 1
                    3    -> 19
                    4    -> '\u0005'.code
                    5    -> 110
                    else -> 64
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }
}
