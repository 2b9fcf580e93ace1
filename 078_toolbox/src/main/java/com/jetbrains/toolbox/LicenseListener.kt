/*
 * Forwards a Unit callback to the update checker: each invocation goes through handle and
 * dispatches a check tagged LICENSE_INFO_CHANGED.
 */
package com.jetbrains.toolbox

internal class LicenseListener(private val checker: UpdateChecker) : (Unit) -> Unit {
	companion object {
		private val paramName = decode(26, toChars(""))
		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 7).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				// The mask applied to each character is n XOR a value selected by index modulo 7;
				// indices 6, 13, 20 and so on use the else value.
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 8
					1 -> 119
					2 -> 88
					3 -> 92
					4 -> 42
					5 -> 64
					else -> 7
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke(p1: Unit) = handle(p1)

	/**
	 * Ignores its Unit argument; each call results in exactly one dispatch with this reason.
	 */
	fun handle(x: Unit) {
		checker.dispatchCheck(CheckReason.LICENSE_INFO_CHANGED)
	}
}
