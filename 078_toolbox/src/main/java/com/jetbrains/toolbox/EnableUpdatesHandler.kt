/*
 * Unit callback that turns on automatic updates by calling setAutoUpdate(true) on the service hub
 * whenever it is invoked.
 */
package com.jetbrains.toolbox

internal class EnableUpdatesHandler(private val hub: ServiceHub) : (Unit) -> Unit {
	companion object {
		private val paramName = decode(104, toChars(""))
		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 48).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				// Every character is XORed with n mixed with a per-position value that cycles with
				// index modulo 7, and the result is interned.
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 16
					1 -> 86
					2 -> 68
					3 -> 95
					4 -> 47
					5 -> 69
					else -> 48
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke(p1: Unit) = handle(p1)

	fun handle(x: Unit) {
		// Always passes true, so nothing in this handler can turn auto-update off.
		hub.setAutoUpdate(true)
	}
}
