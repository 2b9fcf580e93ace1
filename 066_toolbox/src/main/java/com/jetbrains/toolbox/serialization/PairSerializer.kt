/*
 * Converts VersionRange to and from a two-element structure whose element names come from a string
 * table built once when the object initializes. serialize opens a component output for the
 * descriptor, passes the value to VersionRange.write and closes the output with the same
 * descriptor. deserialize mirrors this: it fills two nullable locals plus a bit mask of the
 * elements it read, then passes all three to the VersionRange constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object PairSerializer : HJ<VersionRange> {

	private val strings: Array<String>

	// Decoded string table; every chunk after the first is prefixed by its length.
	init {
		val decoded = ArrayList<String>(6)
		decryptBlob("", 2, 22, decoded)
		decryptBlob("", 5, 89, decoded)
		strings = decoded.toTypedArray()
	}

	/**
	 * This must stay below the init block, because Kotlin runs initializers in source order and
	 * the strings array would not be set yet; the element count 2 matches the indices 0 and 1 that
	 * deserialize accepts.
	 */
	override val descriptor: GB = H5(strings[3], this, 2).also {
		it.a(strings[2], true)
		it.a(strings[0], true)
	}

	override fun a(): Array<Gj<*>> = arrayOf(Il.b, Gx.a(Il.b))

	override fun b(): Array<Gj<*>> = HK.a(this)

	override fun serialize(hf: Hf, value: VersionRange) {
		val descriptor = descriptor
		val componentOutput = hf.b(descriptor)
		VersionRange.write(value, componentOutput, descriptor)
		componentOutput.a(descriptor)
	}

	override fun deserialize(hd: Hd): VersionRange {
        var status = 0
        var local_since: String? = null
        var local_notAfter: String? = null
        val descriptor = descriptor
        val input = hd.e(descriptor)
        // When input.b() returns true, both elements are read in fixed order and status becomes
        // Int.MAX_VALUE, so every presence bit counts as set.
        if (input.b()) {
            local_since = input.i(descriptor, 0)
            local_notAfter = input.b(descriptor, 1, Il.b) as String?
            status = Int.MAX_VALUE
        } else {
            // Otherwise indices are read until -1, and each element ORs its bit into status: index
            // 0 then index 1 gives 1 or 2 = 3. Any other index throws bo(index).
            loop@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        local_since = input.i(descriptor, 0)
                        status = status or 1
                    }
                    1 -> {
                        // The current local_notAfter is passed back in, so a repeated index 1
                        // receives the earlier value.
                        local_notAfter = input.b(descriptor, 1, Il.b, local_notAfter) as String?
                        status = status or 2
                    }
                    else -> throw bo(index)
                }
            }
        }
        // The input is closed with the same descriptor before the result is built, matching
        // serialize.
        input.a(descriptor)
        return VersionRange(status, local_since, local_notAfter, null)
	}

	private fun decryptBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
		var length = firstLength
		var start = -1
		// The first chunk spans firstLength chars. After that, the char at start holds the next
		// length and start++ skips it. For example, firstLength 2 reads [0,2); a length char of
		// value L at position 2 then reads [3,3+L).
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
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 101).toChar()
		}
		return chars
	}

	private fun decryptChunk(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 43
				1 -> 24
				2 -> 101
				3 -> 39
				4 -> 57
				5 -> 1
				else -> 101
			}
			// Each char is XORed with key xor a mask that cycles every 7 positions, so index 8
			// uses the mask for 8 % 7 = 1, which is 24.
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

}
