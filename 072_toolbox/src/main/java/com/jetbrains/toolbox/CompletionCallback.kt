/*
 * Wraps a Listener as a one-argument callback that cancels the listener when invoked and ignores
 * the Unit value it receives.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class CompletionCallback(private val listener: Listener?) :
    (Unit) -> Unit  {

    override operator fun invoke(value: Unit) {
        complete(value)
    }

    fun complete(@NotNull value: kotlin.Unit) {
        // The listener is asserted non-null only here. So a callback built with null fails with a
        // NullPointerException when it fires, not when it is constructed.
        listener!!.cancel()
    }

    companion object {
        private val text: String = single(80, toXorBuffer(""))

        private fun single(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                    5 -> 50
                    4 -> 91
                    3 -> 40
                    2 -> 111
                    1 -> 21
                    0 -> 14
                    else -> 72
                }))).toChar()
            }
            return String(buf).intern()
        }

        private fun toXorBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }
    }
}
