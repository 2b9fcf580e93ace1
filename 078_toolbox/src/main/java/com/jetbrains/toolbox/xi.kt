/*
 * Wraps a Refresher so it can be passed where a (Unit) -> Unit callback is expected, and each
 * invocation calls refresh once.
 */
package com.jetbrains.toolbox

import common.Refresher

/**
 * Asks the given [Refresher] to refresh each time it is invoked.
 */
private class RefreshAction(
	private val target: Refresher
): (Unit) -> Unit {
	companion object {
        /**
         * Decoded once, when the companion is initialized, by XOR with key 104 and seven
         * position-based masks.
         */
        private val paramName = decodeChars(104, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x67).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 53
                    2 -> 15
                    3 -> 85
                    4 -> 75
                    5 -> 63
                    else -> 103
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
	}

	/**
	 * The Unit argument carries no data and is ignored.
	 */
	override fun invoke(unit: Unit) {
		target.refresh()
	}
}
