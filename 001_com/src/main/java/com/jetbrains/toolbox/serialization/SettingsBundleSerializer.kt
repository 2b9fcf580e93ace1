/*
 * Converts SettingsBundle to and from an encoded form. serialize places SettingsBundle.write
 * between encoder.b and output.a. deserialize reads three elements and passes them, with a seen
 * bitmask, to the SettingsBundle constructor that takes seen1. The companion's init fills
 * stringTable before INSTANCE and descriptor are built, and both directions share that one
 * descriptor. How reading proceeds depends on whether AppDescriptor.getKey() returns a key and on
 * what c.b() reports.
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
import c.b.d.Hj
import c.b.d.Il

class SettingsBundleSerializer private constructor() : HJ<SettingsBundle> {
	companion object {
		private val stringTable = Array(7) { "" }

		init {
			// decodes the string table from two packed strings
			var count = 0
			var s = ""
			var len = s.length
			var offset = 6
			var i = -1
			var k = 88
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
				offset = 26
				i = -1
				k = 77
				firstPass = false
			}
		}

		val INSTANCE = SettingsBundleSerializer()
		/**
		 * The three elements are added in the order items, metadata, name. The last two are passed
		 * true, and they are the two fields that have defaults in SettingsBundle.
		 */
		private val descriptor: GB = H5(stringTable[5], INSTANCE, 3).apply {
			a(stringTable[0], false)
			a(stringTable[3], true)
			a(stringTable[1], true)
		}

		private fun unmask(s: String): CharArray {
			val xs = s.toCharArray()
			// Only a one-character string is changed: its character is XORed with 0x74.
			if (xs.size < 2) {
				xs[0] = (xs[0].code xor 0x74).toChar()
			}
			return xs
		}

		private fun decode(i: Int, xs: CharArray): String {
			var xi = 0
			val len = xs.size
			while (true) {
				if (len > xi) {
					// For example, with i = 88 the character at index 0 is XORed with 88 xor 6 =
					// 94, and the key cycle repeats every seven characters.
					val k = when (xi % 7) {
						0 -> 6
						1 -> 46
						2 -> 23
						3 -> 67
						4 -> 56
						5 -> 7
						else -> 116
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

	override val descriptor: GB
		get() = Companion.descriptor

	override fun b(): Array<Gj<*>> = HK.a(this)
	override fun serialize(encoder: Hf, value: SettingsBundle) {
		val serialDesc = Companion.descriptor
		val output = encoder.b(serialDesc)
		SettingsBundle.write(value, output, serialDesc)
		output.a(serialDesc)
	}

	override fun deserialize(decoder: Hd): SettingsBundle {
		val serialDesc = Companion.descriptor
		val key = AppDescriptor.getKey()
		var index = 0
		var items: List<RemoteConfig2>? = null
		var metadata: EventMessage? = null
		var name: String? = null
		val c = decoder.e(serialDesc)
		val sequential = c.b()
		if (sequential) {
			items = c.a(serialDesc, 0, Hj(RemoteConfigSerializer2.INSTANCE))
			metadata = c.b(serialDesc, 1, EventMessageSerializer.INSTANCE)
			name = c.i(serialDesc, 2)
			// All bits are set, so the SettingsBundle constructor accepts every element as seen.
			index = Integer.MAX_VALUE
		}
		if (!sequential || key == null) {
			// without a key, each element read falls through to the elements after it
			while (true) {
				val element = c.b(serialDesc)
				if (element == -1) break
				// Any element index outside 0..2 is rejected by throwing bo with that index.
				if (element !in 0..2) throw bo(element)
				if (element == 0) {
					items = c.a(serialDesc, 0, Hj(RemoteConfigSerializer2.INSTANCE), items)
					index = index or 1
					if (key != null) continue
				}
				if (element <= 1) {
					metadata = c.b(serialDesc, 1, EventMessageSerializer.INSTANCE, metadata)
					index = index or 2
					if (key != null) continue
				}
				// name is read for element 2, or after a lower element when there is no key. If
				// only element 1 is read with a key, index is 2, and the SettingsBundle
				// constructor then throws bn because bit 1 is clear.
				name = c.i(serialDesc, 2)
				index = index or 4
				// Without a key a single pass ends the loop. With a key it repeats until c.b
				// returns -1.
				if (key == null) break
			}
		}
		c.a(serialDesc)
		// null fills the final marker parameter of the constructor that takes seen1.
		return SettingsBundle(index, items, metadata, name, null)
	}

	/**
	 * There is one entry per element, in the same order as the descriptor: items, metadata, name.
	 */
	override fun a() = arrayOf<Gj<*>>(Hj(RemoteConfigSerializer2.INSTANCE), Gx.a(EventMessageSerializer.INSTANCE), Il.b)
}
