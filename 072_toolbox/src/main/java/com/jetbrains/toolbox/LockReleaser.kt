/*
 * Releases the update lock held by an UpdateController. release atomically flips the controller's
 * inProgress flag from true to false, and it logs a stored message when the flag was already
 * false, which happens when release is called a second time.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class LockReleaser internal constructor(private val controller: UpdateController) : InstallTarget {
    override fun release() {
        val expected = this.controller.inProgress.compareAndExchange(true, false)
        if (!expected) {
            W9.i.d(LockReleaser.message)
        }
    }

    companion object {
        /**
         * The message is built once when the class loads, by XOR-ing each char with the key
         * combined with a mask picked by the char's index modulo 7.
         */
        private val message: String = decode(94, toChars(""))

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 64
                    2 -> 96
                    3 -> 34
                    4 -> 60
                    5 -> 70
                    else -> 82
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
