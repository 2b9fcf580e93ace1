/*
 * Opens a resource through SignatureVerifier's class loader and builds a SignatureVerifier over it
 * as the source of the trusted root; the resource name and the missing-resource message come from
 * a two-entry encoded table.
 */
package com.jetbrains.toolbox

class VerifierFactory internal constructor() {
	
	/**
	 * Each call opens a fresh stream and builds a fresh verifier; an absent resource makes
	 * getResourceAsStream return null, and ErrorReporter.wrapError is called instead.
	 */
	fun loadVerifier(): SignatureVerifier {
		val resourceAsStream = SignatureVerifier::class.java.classLoader.getResourceAsStream(
			strings[1]
		)
		
		return resourceAsStream?.let { SignatureVerifier(it) }
			?: ErrorReporter.wrapError(strings[0])
	}
	
	
	companion object {
		private val strings: Array<String>
		
		// Encoded string table
		init {
			// This table has a single part with a fixed key of 9, and the loop ends once the index
			// reaches the data's end.
			val table = arrayOfNulls<String>(2)
			var count = 0
			val data = ""
			val length = data.length
			var chunkLength = 20
			var index = -1
			while (true) {
				index++
				table[count++] = decode(9, toChars(data.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) break
				chunkLength = data[index].code
			}
			strings = table as Array<String>
		}
		
		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x14).toChar()
			}
			return chars
		}
		
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 103
					1 -> 119
					2 -> 109
					3 -> 33
					4 -> 87
					5 -> 124
					else -> 20
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
