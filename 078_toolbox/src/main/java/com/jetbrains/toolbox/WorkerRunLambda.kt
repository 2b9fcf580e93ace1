/*
 * Wraps a plain worker function as a suspend function taking a CY, which it never uses. Any
 * throwable the worker raises is logged rather than allowed to propagate.
 */
package com.jetbrains.toolbox

import b.a.CY
import org.tinylog.a.W7

internal class WorkerRunLambda(val `$worker`: () -> Unit) : suspend (CY) -> Unit {

	companion object {
		private val strings: Array<String>

		// Unpacks the obfuscated string table.
		init {
			val result = arrayOfNulls<String>(3)
			var index = 0
			val packed = ""
			val length = "".length
			// The first entry's length is this character code; each later length is read from the
			// packed text.
			var chunk = '\''.code
			var offset = -1
			while (true) {
				offset++
				result[index++] = decode(17, unmask(packed.substring(offset, offset + chunk)))
				offset += chunk
				if (offset >= length) break
				chunk = packed[offset].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = result as Array<String>
		}

		private fun unmask(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x38).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 94
					1 -> 100
					2 -> 50
					3 -> 54
					4 -> 52
					5 -> 6
					else -> 56
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	override suspend fun invoke(scope: CY) {
		try {
			`$worker`()
		} catch (e: Throwable) {
			// Catching Throwable means errors as well as exceptions are logged here, and the block
			// then completes normally.
			W7.i.c(e, strings[0])
		}
	}
}
