/*
 * Starts the owning DownloadTask whenever it is invoked, ignoring the Unit argument.
 */
package com.jetbrains.toolbox

private class RefreshHandler(private val owner: DownloadTask) : Function1<Unit, Unit> {
	override fun invoke(unit: Unit) {
		owner.start()
	}

	private companion object {
		private val key = decodeString(37, decodeChars(""))

		private fun decodeChars(s: String): CharArray {
			val cs = s.toCharArray()
			if (cs.size < 2) cs[0] = (cs[0].code xor 17).toChar()
			return cs
		}

		private fun decodeString(salt: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val c = chars[i].code
				// Keys repeat every seven positions; with salt 37, position 0 is XORed with 37 xor
				// 17 = 52.
				val m = when (i % 7) { 0 -> 17; 1 -> 89; 2 -> 74; 3 -> 63; 4 -> 58; 5 -> 83; else -> 17 }
				chars[i] = (c xor (salt xor m)).toChar()
			}
			return String(chars).intern()
		}
	}
}
