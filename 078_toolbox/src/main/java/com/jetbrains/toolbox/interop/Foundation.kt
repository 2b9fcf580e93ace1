/*
 * Calls the Objective-C runtime on macOS through a JNA library whose name and load option come
 * from a decoded string table. Callers look up classes with getClass, turn method names into
 * selectors and send messages through invoke, getting each result back as an ID.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Item
import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {

	/**
	 * Must stay above foundation: object properties initialize in declaration order, and
	 * foundation reads this array when it loads.
	 */
	private val strings: Array<String?> = run {
		val result = arrayOfNulls<String>(16)
		val next = unpack(result, 0, "", 10, 111)
		// Starts where the first call stopped, since unpack returns the next free index.
		unpack(result, next, "", 32, 16)
		result
	}

	private val foundation: NativeInteropFoundationMac =
		Native.load(strings[0], NativeInteropFoundationMac::class.java, mapOf(strings[13] to strings[3]))

	@JvmStatic
	fun getClass(name: String): ID = foundation.objc_getClass(name)

	@JvmStatic
	operator fun invoke(obj: ID, method: String, vararg args: Any): ID = invoke(obj = obj, method = createSelector(method), args = *args)

	@JvmStatic
	operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
		val h2 = foundation.objc_msgSend(obj, method, *args)

		if (Item.getCachedInts() != null) setCachedInts(IntArray(4))
		return h2
	}

	@JvmStatic
	fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)

	@JvmStatic
	fun convertCFEncodingToNS(cfEncoding: Long) = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xFFFFFFFFFFL

	@JvmStatic
	fun nsString(str: String): ID = NSString.create(str)

	// Splits a packed constant (each entry prefixed by its length char) and decodes every entry
	private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
		var index = start
		var pos = 0
		var length = firstLength
		while (true) {
			target[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
			pos += length
			// Each later entry is preceded by one char whose code is its length: a code of 5 at
			// pos 10 takes chars 11 to 15, and pos ends at 16.
			if (pos >= packed.length) return index
			length = packed[pos].code
			pos++
		}
	}

	private fun toChars(s: String): CharArray {
		val chars = s.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x79).toChar()
		}
		return chars
	}

	// Decodes an obfuscated string constant
	private fun decode(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 0x10
				1 -> 0x4e
				2 -> 0x61
				3 -> 0x7e
				4 -> 0x33
				5 -> 0x40
				else -> 0x79
			}
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
