/*
 * Reads the client exit code from the entry ordering built for a document's configuration and,
 * only when it is nonzero, passes the second decoded message to the document's Za method. Its
 * message table is decoded once, when the object is initialised.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

private object ExitCodeChecker : Function1<Zga, Unit> {
	private val messages = decodeMessages()

	// Each part after the first is preceded by a character holding its length
	private fun decodeMessages(): Array<String> {
		val raw = ""
		val parts = Array(2) { "" }
		var idx = 0
		var len = 3
		// i starts at -1 so the first pre-increment lands on index 0.
		var i = -1
		while (true) {
			i++
			parts[idx++] = decodeString(71, decodeChars(raw.substring(i, i + len)))
			i += len
			if (i >= raw.length) break
			len = raw[i].code
		}
		return parts
	}

	private fun decodeChars(s: String): CharArray {
		val cs = s.toCharArray()
		if (cs.size < 2) cs[0] = (cs[0].code xor 28).toChar()
		return cs
	}

	private fun decodeString(salt: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val c = chars[i].code
			val m = when (i % 7) { 0 -> 61; 1 -> 100; 2 -> 14; 3 -> 95; 4 -> 22; 5 -> 78; else -> 28 }
			chars[i] = (c xor (salt xor m)).toChar()
		}
		return String(chars).intern()
	}

	override fun invoke(document: Zga) {
		val exit = EntryOrdering.forConfig(document).client.exitCode
		if (exit != 0) document.Za(messages[1])
	}
}
