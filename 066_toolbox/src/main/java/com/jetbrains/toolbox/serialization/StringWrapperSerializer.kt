/*
 * Converts StringWrapper to and from a one-element structure, with the descriptor name and element
 * name taken from a string table built at initialization. serialize opens a component output,
 * delegates to StringWrapper.write and closes the output with the same descriptor. deserialize
 * reads at most element 0, tracks whether it arrived in a status mask and lets the StringWrapper
 * constructor reject a missing value.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object StringWrapperSerializer : HJ<StringWrapper> {

	private val strings: Array<String>

	// Decoded string table; every chunk after the first is prefixed by its length.
	init {
		val decoded = ArrayList<String>(5)
		decryptBlob("", 7, 89, decoded)
		decryptBlob("", 7, 2, decoded)
		strings = decoded.toTypedArray()
	}

	/**
	 * Declared after init so the strings array is already filled; it has one element, matching the
	 * single index 0 that deserialize accepts.
	 */
	override val descriptor: GB = H5(strings[1], this, 1).also {
		it.a(strings[4], false)
	}

	override fun a(): Array<Gj<*>> = arrayOf(Il.b)

	override fun b(): Array<Gj<*>> = HK.a(this)

	override fun serialize(hf: Hf, value: StringWrapper) {
		val descriptor = descriptor
		val componentOutput = hf.b(descriptor)
		StringWrapper.write(value, componentOutput, descriptor)
		componentOutput.a(descriptor)
	}

	override fun deserialize(hd: Hd): StringWrapper {
        var status = 0
        var local_value: String? = null
        val descriptor = descriptor
        val input = hd.e(descriptor)
        // When input.b() returns true, the single element is read directly and status becomes
        // Int.MAX_VALUE, which has bit 1 set.
        if (input.b()) {
            local_value = input.i(descriptor, 0)
            status = Int.MAX_VALUE
        } else {
            // Otherwise indices are read until -1: index 0 sets bit 1 and any other index throws
            // bo(index).
            loop@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        local_value = input.i(descriptor, 0)
                        status = status or 1
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        // If element 0 never arrived, status stays 0 and the constructor throws bn instead of
        // building a wrapper around null.
        return StringWrapper(status, local_value, null)
    }

	private fun decryptBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
		var length = firstLength
		var start = -1
		// Chunks follow each other in the blob, each preceded by a length char, except the first,
		// whose length is firstLength.
		while (true) {
			start++
			out.add(decryptChunk(key, prepareChunk(blob.substring(start, start + length))))
			start += length
			if (start >= blob.length) {
				return
			}
			length = blob[start].code
		}
	}

	private fun prepareChunk(s: String): CharArray {
		val chars = s.toCharArray()
		// A chunk shorter than two chars gets its first char XORed with 54 before the shared mask
		// pass.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 54).toChar()
		}
		return chars
	}

	private fun decryptChunk(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 8
				1 -> 48
				2 -> 18
				3 -> 9
				4 -> 75
				5 -> 43
				else -> 54
			}
			// The key is combined with a mask that cycles through 7 values, so positions 0 and 7
			// are XORed with the same value.
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

}
