/*
 * Each invocation passes the first decoded message and the boolean given at construction to the
 * document's Za method. The message table is decoded once, when the companion is first loaded.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private class FlagSetter(private val value: Boolean) : Function1<Zga, Unit> {
	override fun invoke(document: Zga) {
		document.Za(messages[0], value)
	}

	private companion object {
		private val messages = decodeMessages()

		// Each part after the first is preceded by a character holding its length
		private fun decodeMessages(): Array<String> {
		val raw = ""
		val parts = Array(2) { "" }
		var idx = 0
		var len = 21
		var i = -1
		while (true) {
			i++
			parts[idx++] = decodeString(120, decodeChars(raw.substring(i, i + len)))
			i += len
			if (i >= raw.length) break
			len = raw[i].code
		}
		return parts
		}

		private fun decodeChars(s: String): CharArray {
			val cs = s.toCharArray()
			if (cs.size < 2) cs[0] = (cs[0].code xor 120).toChar()
			return cs
		}

		private fun decodeString(salt: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val c = chars[i].code
				// Salt 120 and the last key 120 cancel out, so every seventh character, starting
				// at position 6, is left unchanged.
				val m = when (i % 7) { 0 -> 92; 1 -> 108; 2 -> 36; 3 -> 44; 4 -> 43; 5 -> 17; else -> 120 }
				chars[i] = (c xor (salt xor m)).toChar()
			}
			return String(chars).intern()
		}
	}
}
