/*
 * Configuration callback bound to one Boolean and one fN value. It passes the Boolean to r.a under
 * the third decoded entry, then passes value2 under the second.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class EnabledConfigurer(val value: Boolean, val value2: fN) : (fR) -> kotlin.Unit {
	override fun invoke(r: fR) { configure(r) }
	
	fun configure(r: fR) {
		// The Boolean is passed before value2, and this order is kept.
		r.a(strings[2], value)
		r.a(strings[1], value2)
	}
	
	companion object {
		// Decodes the packed string table; every entry after the first is prefixed by its length
		private val strings: Array<String> = run {
			val str = ""
			var i = 0
			// The first entry is 9 characters long, and the array holds three entries.
			var length = 9
			var j = -1
			val arr = arrayOfNulls<String>(3)
			while (true) {
				j++
				arr[i++] = decryptString(36, xorChars(str.substring(j, j + length)))
				j += length
				if (j >= str.length) break
				length = str[j].toInt()
			}
			@Suppress("UNCHECKED_CAST")
			arr as Array<String>
		}
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 57).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 68
				1 -> 103
				2 -> 48
				3 -> 50
				4 -> 61
				5 -> 102
				else -> 57
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
