/*
 * String callback that refreshes the item repository for whatever item the hub currently has
 * selected; the incoming string takes no part in the refresh.
 */
package com.jetbrains.toolbox

internal class RefreshOnChangeHandler(private val hub: ServiceHub) : (String) -> Unit {
	companion object {
		private val paramName = decode(121, toChars(""))
		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 20).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				// Characters are rewritten in place with n XOR a value chosen by index modulo 7
				// before the array becomes an interned String.
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 10
					1 -> 33
					2 -> 30
					3 -> 56
					4 -> 108
					5 -> 56
					else -> 20
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke(p1: String) = handle(p1)

	fun handle(param: String) {
		// The selection is read at call time, so the refresh targets the item selected when the
		// change arrives.
		hub.itemRepository.refresh(hub.getSelectedItem())
	}
}
