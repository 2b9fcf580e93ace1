/*
 * Forwards a Unit callback to the update checker: each invocation goes through handle and asks the
 * checker to dispatch a check tagged PROJECTS_DETECTED.
 */
package com.jetbrains.toolbox

internal class ApplicationListener(private val checker: UpdateChecker) : (Unit) -> Unit {
	companion object {
		private val paramName = decode(86, toChars(""))
		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 87).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				// Each character is XORed in place with n combined with a value picked by its
				// index modulo 7, so the mask repeats every seven characters.
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 60
					1 -> 73
					2 -> 70
					3 -> 115
					4 -> 35
					5 -> 53
					else -> 87
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke(p1: Unit) = handle(p1)

	/**
	 * The Unit argument is ignored, and each call issues one dispatch.
	 */
	fun handle(x: Unit) {
		checker.dispatchCheck(CheckReason.PROJECTS_DETECTED)
	}
}
