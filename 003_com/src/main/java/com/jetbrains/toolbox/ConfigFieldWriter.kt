/*
 * A one-argument function object that, when invoked on a node, calls that node's a twice. The
 * first call passes the first decoded string and the stored target; the second passes the second
 * decoded string and the stored flag. Both strings come from a table the companion builds once per
 * class.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

private class ConfigFieldWriter(target: fR, enabled: Boolean) : Lambda<Unit>(1), Function1<fR, Unit> {
	companion object {
		private val strings: Array<String> = lookupTag()

		private fun toKeyedChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x2a).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			val size = chars.size
			var j = 0
			while (j < size) {
				val mask = when (j % 7) {
					0 -> 84
					1 -> 9
					2 -> 117
					3 -> 127
					4 -> 104
					5 -> 32
					else -> 42
				}
				chars[j] = (chars[j].code xor (key xor mask)).toChar()
				j++
			}
			return String(chars).intern()
		}

		// Splits the packed table into length-prefixed chunks and decodes each one
		@Suppress("UNCHECKED_CAST")
		private fun lookupTag(): Array<String> {
			val result = arrayOfNulls<String>(3)
			var count = 0
			val packed = ""
			val length = packed.length
			var chunk = 6
			var pos = -1
			while (true) {
				pos++
				result[count++] = decodeChars(97, toKeyedChars(packed.substring(pos, pos + chunk)))
				pos += chunk
				if (pos >= length) {
					break
				}
				// The character after each chunk gives the next chunk's length; the pos++ at the
				// top of the loop steps over it.
				chunk = packed[pos].code
			}
			return result as Array<String>
		}
	}

	override fun invoke(node: fR) {
		// The cast throws ClassCastException unless the stored target is also an fN.
		node.a(strings[0], target as fN)
		node.a(strings[1], enabled)
	}

	private val target: fR = target
	private val enabled: Boolean = enabled
}
