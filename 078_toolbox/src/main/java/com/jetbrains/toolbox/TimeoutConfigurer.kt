/*
 * Singleton configuration callback that passes the integer 10000 to r.a under the second decoded
 * table entry. ClientConfigurer hands this object to NodeBuilder.buildObject, so the value ends up
 * in a nested node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object TimeoutConfigurer : (fR) -> kotlin.Unit {
	override fun invoke(r: fR) { configure(r) }
	
	fun configure(r: fR) {
		// The value is a plain Int literal; any unit it is in is decided by whatever reads it.
		r.a(strings[1], 10000)
	}
	
	// Decodes the packed string table; every entry after the first is prefixed by its length
	private val strings: Array<String> = run {
		val str = ""
		var i = 0
		// The first entry is 9 characters long, and the array holds two entries.
		var length = 9
		var j = -1
		val arr = arrayOfNulls<String>(2)
		while (true) {
			j++
			arr[i++] = decryptString(101, xorChars(str.substring(j, j + length)))
			j += length
			if (j >= str.length) break
			// Each later length is the character code of the character that follows the previous
			// entry.
			length = str[j].toInt()
		}
		@Suppress("UNCHECKED_CAST")
		arr as Array<String>
	}
	
	private fun xorChars(arg: String): CharArray {
		var ret = arg.toCharArray()
		if (ret.size < 2) ret[0] = (ret[0].toInt() xor 35).toChar()
		
		return ret
	}
	
	@Suppress("NOTHING_TO_INLINE")
	inline private fun decryptString(key: Int, value: CharArray): String {
		for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
			0 -> 110
			1 -> 121
			2 -> 33
			3 -> 23
			4 -> 12
			5 -> 8
			else -> 35
		}).toChar()
		return value.concatToString().intern()
	}
}
