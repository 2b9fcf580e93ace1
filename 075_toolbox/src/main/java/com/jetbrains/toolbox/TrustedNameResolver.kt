/*
 * Filters algorithm names before handing them to an SX instance: a accepts a name only when it
 * contains one of six entries from the companion's encoded table, and otherwise throws
 * IllegalStateException with the name set between two table messages. SignatureVerifier installs
 * one instance per verify call on each signer's verifier.
 */
package com.jetbrains.toolbox

import org.b.a.u.Pz
import org.b.g.S1
import org.b.g.SX

internal class TrustedNameResolver : S1 {
	
	private val names = listOf(
		strings[7],
		strings[2],
		strings[8],
		strings[1],
		strings[9],
		strings[3]
	)
	private val resolver = SX()
	
	// Rejects names that contain none of the allowed entries
	override fun a(algorithmName: String): Pz {
		
		// The match is by substring and case-sensitive, so a longer name that embeds an allowed
		// entry also passes.
		if (!names.any { algorithmName.contains(it) })
			throw IllegalStateException(strings[0] + algorithmName + strings[5])
		
		return resolver.a(algorithmName)
	}
	
	companion object {
		private val strings: Array<String>
		
		// Encoded string table, read in two parts with different keys
		init {
			// Ten entries in two parts, the first decoded with key 48 and the second with key 87.
			val table = arrayOfNulls<String>(10)
			var count = 0
			var data = ""
			var length = data.length
			var chunkLength = 20
			var index = -1
			var key = 48
			var secondPart = false
			while (true) {
				index++
				table[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < length) {
					chunkLength = data[index].code
					continue
				}
				if (secondPart) break
				secondPart = true
				data = ""
				length = data.length
				chunkLength = 6
				index = -1
				key = 87
			}
			strings = table as Array<String>
		}
		
		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x77).toChar()
			}
			return chars
		}
		
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 54
					1 -> 113
					2 -> 57
					3 -> 58
					4 -> 71
					5 -> 47
					else -> 119
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
