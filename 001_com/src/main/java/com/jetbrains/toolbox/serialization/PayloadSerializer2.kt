/*
 * Converts PageItem values to and from an encoded form. serialize hands the value and the shared
 * companion descriptor to PageItem.write. deserialize reads five elements back and calls the
 * PageItem constructor with a bitmask of the elements it read. The companion's init fills
 * stringTable before INSTANCE and descriptor are created, because the descriptor's name and its
 * five element names come from that table. How deserialize reads depends on AppDescriptor.getKey()
 * and on what c.b() returns.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

class PayloadSerializer2 private constructor() : HJ<PageItem> {
	companion object {
		private val stringTable = Array(9) { "" }

		init {
			// decodes the string table from two packed strings
			var count = 0
			var s = ""
			var len = s.length
			var offset = 10
			var i = -1
			var k = 45
			var firstPass = true
			while (true) {
				i++
				stringTable[count++] = decode(k, unmask(s.substring(i, i + offset)))
				i += offset
				if (i < len) {
					offset = s[i].code
					continue
				}
				if (!firstPass) break
				s = ""
				len = s.length
				offset = 3
				i = -1
				k = 94
				firstPass = false
			}
		}

		val INSTANCE = PayloadSerializer2()
		/**
		 * Five names are added in order, and their positions 0 to 4 are the element indices that
		 * deserialize passes to c.i and c.a.
		 */
		private val descriptor: GB = H5(stringTable[3], INSTANCE, 5).apply {
			a(stringTable[7], false)
			a(stringTable[4], false)
			a(stringTable[5], false)
			a(stringTable[0], false)
			a(stringTable[6], false)
		}

		private fun unmask(s: String): CharArray {
			val xs = s.toCharArray()
			// Only a one-character string has its character XORed with 0x1a. Longer strings pass
			// through unchanged.
			if (xs.size < 2) {
				xs[0] = (xs[0].code xor 0x1a).toChar()
			}
			return xs
		}

		private fun decode(i: Int, xs: CharArray): String {
			var xi = 0
			val len = xs.size
			while (true) {
				if (len > xi) {
					// The key cycles every seven characters and is combined with i. For example,
					// with i = 45 the character at index 0 is XORed with 45 xor 68 = 105.
					val k = when (xi % 7) {
						0 -> 68
						1 -> 123
						2 -> 96
						3 -> 96
						4 -> 6
						5 -> 66
						else -> 26
					}
					xs[xi] = (xs[xi].code xor (i xor k)).toChar()
					++xi
				}
				else {
					break
				}
			}
			return String(xs).intern()
		}
	}

	/**
	 * Every call shares the single descriptor held by the companion, so encoding and decoding use
	 * the same element layout.
	 */
	override val descriptor: GB
		get() = Companion.descriptor

	override fun b(): Array<Gj<*>> = HK.a(this)
	override fun serialize(encoder: Hf, value: PageItem) {
		val serialDesc = Companion.descriptor
		val output = encoder.b(serialDesc)
		PageItem.write(value, output, serialDesc)
		output.a(serialDesc)
	}

	override fun deserialize(decoder: Hd): PageItem {
		val serialDesc = Companion.descriptor
		val key = AppDescriptor.getKey()
		var index = 0
		var n: String? = null
		var tracePage = false
		var page: String? = null
		var settingSection: String? = null
		var section: FeedItem? = null
		val c = decoder.e(serialDesc)
		val sequential = c.b()
		if (sequential) {
			n = c.i(serialDesc, 0)
			tracePage = c.a(serialDesc, 1)
			page = c.i(serialDesc, 2)
			settingSection = c.i(serialDesc, 3)
			section = c.a(serialDesc, 4, ProfileSerializer.INSTANCE)
			// All bits are set, so the PageItem constructor treats every element as seen after a
			// single in-order read.
			index = Integer.MAX_VALUE
		}
		if (!sequential || key == null) {
			// without a key, each element read falls through to the elements after it
			while (true) {
				val element = c.b(serialDesc)
				if (element == -1) break
				// Any element index outside 0..4 is rejected by throwing bo with that index.
				if (element !in 0..4) throw bo(element)
				if (element == 0) {
					n = c.i(serialDesc, 0)
					// Each element sets its own bit: 0→1, 1→2, 2→4, 3→8 and 4→16. With a key,
					// reading elements 0 and 2 gives index 5.
					index = index or 1
					if (key != null) continue
				}
				if (element <= 1) {
					tracePage = c.a(serialDesc, 1)
					index = index or 2
					if (key != null) continue
				}
				if (element <= 2) {
					page = c.i(serialDesc, 2)
					index = index or 4
					if (key != null) continue
				}
				if (element <= 3) {
					settingSection = c.i(serialDesc, 3)
					index = index or 8
					if (key != null) continue
				}
				section = c.a(serialDesc, 4, ProfileSerializer.INSTANCE, section)
				index = index or 16
				// Without a key the loop stops after one pass, so c.b is asked for an element only
				// once. With a key the loop runs until c.b returns -1.
				if (key == null) break
			}
		}
		c.a(serialDesc)
		return PageItem(index, n, tracePage, page, settingSection, section, null)
	}

	/**
	 * There is one entry per element, in the same order 0 to 4 as the descriptor and deserialize.
	 */
	override fun a() = arrayOf<Gj<*>>(Il.b, HD.b, Il.b, Il.b, ProfileSerializer.INSTANCE)
}
