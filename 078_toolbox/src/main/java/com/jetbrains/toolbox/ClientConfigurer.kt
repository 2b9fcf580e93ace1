/*
 * Singleton configuration callback that passes the first decoded table entry to r.a, together with
 * the object that NodeBuilder.buildObject builds from TimeoutConfigurer. That makes
 * TimeoutConfigurer's settings apply to a nested node under this one.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object ClientConfigurer : (fR) -> kotlin.Unit {
	override fun invoke(r: fR) { configure(r) }
	
	fun configure(r: fR) {
		// TimeoutConfigurer runs during buildObject, before r.a receives the result.
		r.a(strings[0], NodeBuilder.buildObject(TimeoutConfigurer))
	}
	
	// Decodes the packed string table; every entry after the first is prefixed by its length
	private val strings: Array<String> = run {
		val str = ""
		var i = 0
		var length = 14
		var j = -1
		val arr = arrayOfNulls<String>(2)
		while (true) {
			j++
			arr[i++] = decryptString(30, xorChars(str.substring(j, j + length)))
			j += length
			if (j >= str.length) break
			// The next entry's length comes from the code of the separator character.
			length = str[j].toInt()
		}
		@Suppress("UNCHECKED_CAST")
		arr as Array<String>
	}
	
	private fun xorChars(arg: String): CharArray {
		var ret = arg.toCharArray()
		if (ret.size < 2) ret[0] = (ret[0].toInt() xor 68).toChar()
		
		return ret
	}
	
	@Suppress("NOTHING_TO_INLINE")
	inline private fun decryptString(key: Int, value: CharArray): String {
		for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
			0 -> 127
			1 -> 86
			2 -> 108
			3 -> 94
			4 -> 106
			5 -> 114
			else -> 68
		}).toChar()
		return value.concatToString().intern()
	}
}
