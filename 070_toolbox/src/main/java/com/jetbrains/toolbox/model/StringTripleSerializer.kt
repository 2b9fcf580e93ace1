/*
 * Converts StringTriple to and from an encoding of three string elements. deserialize reads
 * indices 0 to 2, either all in order or as the input reports them, and ORs 0x1, 0x2 or 0x4 into
 * localCode for each read. It then closes the read and hands the bit set to StringTriple's hidden
 * constructor, which throws unless all three bits are set. serialize opens a write, delegates to
 * StringTriple.write and closes it. descriptor is built in init from the string table, which is
 * declared above it so it is ready first.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

import com.jetbrains.toolbox.BaseMessage

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
public object StringTripleSerializer: HL<StringTriple> {
	public override fun a(): Array<Gl<*>> = arrayOf(
			In.b,
			In.b,
			In.b,
		)

	public override fun deserialize(decoder: Hf): StringTriple {
		val globalCode = 0
		var localCode = globalCode
		val bitMask0: Array<BaseMessage>?


		var localFirst = null as String?
		var localSecond = null as String?
		var localThird = null as String?

		bitMask0 = PluginDescriptor.getHolder()
		val desc: GD = descriptor

		val input: Ha = decoder.e(desc)
		val sequential = input.b()
		if (sequential) {
			// All three elements are read in order here, which is why every bit is marked;
			// 0x7fffffff includes 0x1, 0x2 and 0x4.
			localCode = 0x7fffffff
			localFirst = input.i(desc, 0)
			localSecond = input.i(desc, 1)
			localThird = input.i(desc, 2)
		}
		// Without a holder the element loop also runs after a sequential read
		if (!sequential || bitMask0 == null) {
			loop@ while (true) {
				var idx: Int = input.b(desc)
				// Without a holder each element falls through to the ones after it
				while (true) {
					// Any index other than -1, 0, 1 or 2 throws bo with that index.
					when (idx) {
						-1 -> break@loop
						0 -> {
							localFirst = input.i(desc, 0)
							localCode = localCode or 0x1
						}
						1 -> {
							localSecond = input.i(desc, 1)
							localCode = localCode or 0x2
						}
						2 -> {
							localThird = input.i(desc, 2)
							localCode = localCode or 0x4
						}
						else -> throw bo(idx)
					}
					if (bitMask0 != null) continue@loop
					// Starting at idx 1, the fall-through reads indices 1 and 2, leaves localCode
					// at 0x6, and stops after index 2.
					if (idx == 2) break@loop
					idx++
				}
			}
		}

		input.a(desc)
		return StringTriple(
			seen1 = localCode,
			first = localFirst,
			second = localSecond,
			third = localThird,
			serializationConstructorMarker = null,
		)
	}

	public override fun serialize(encoder: Hh, value: StringTriple) {
		val desc: GD = descriptor
		val output: Hd = encoder.b(desc)
		StringTriple.write(value, output, desc)
		output.a(desc)
	}

	// The string table is stored scrambled and unpacked once on first use.
	private val strings: Array<String> = decodeStrings()

	public override val descriptor: GD

	init {
		// Three a calls follow, each with a table string and false, where ProductInfoSerializer
		// passes true.
		val tmp = H7(strings[5], StringTripleSerializer, 3).apply {
			a(strings[6], false)
			a(strings[3], false)
			a(strings[2], false)
		}
		descriptor = tmp
	}

	@Suppress("UNCHECKED_CAST")
	private fun decodeStrings(): Array<String> {
		val table = arrayOfNulls<String>(7)
		val count = unpack("", 7, 23, table, 0)
		// Seven slots are filled; the second unpack continues at the count the first returned.
		unpack("", 26, 116, table, count)
		return table as Array<String>
	}

	// Each packed chunk is followed by a char giving the length of the next one.
	private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
		var count = start
		var offset = 0
		var length = firstLength
		while (true) {
			table[count++] = unmask(key, prepareChars(packed.substring(offset, offset + length)))
			offset += length
			if (offset >= packed.length) return count
			length = packed[offset].code
			offset++
		}
	}

	private fun prepareChars(text: String): CharArray {
		val chars = text.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x6f).toChar()
		}
		return chars
	}

	private fun unmask(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			// With key 23, the char at index 3 uses mask 24 and is XORed with 23 xor 24 = 15.
			val mask = when (index % 7) {
				0 -> 105
				1 -> 56
				2 -> 112
				3 -> 24
				4 -> 45
				5 -> 61
				else -> 111
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
