/*
 * Converts SearchConfig objects. serialize opens an output for the descriptor, lets
 * SearchConfig.writeSelf write the fields and then calls output.a. deserialize reads up to two
 * elements and passes them, with a bitmask, to SearchConfig's four-argument constructor. The
 * descriptor is built once in init from entries of a string table that decodeBlob fills first, so
 * the strings property must stay declared before init or init would read it before it is set.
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
import c.b.d.HM
import c.b.d.Hl

object StateSerializer2 : HL<SearchConfig> {
	private val strings: Array<String> = ArrayList<String>(6).also {
		decodeBlob("", 5, 12, it)
		decodeBlob("", 7, 40, it)
	}.toTypedArray()

	override val descriptor: GD
	init {
		// The count 2 and the two a(...) calls line up with element indices 0 and 1, which
		// deserialize handles.
		val h = H7(strings[1], this, 2).apply {
			a(strings[5], true)
			a(strings[3], true)
		}
		descriptor = h
	}

	override fun b(): Array<Gl<*>> = HM.a(this)

	override fun serialize(encoder: Hh, value: SearchConfig) {
		val serialDesc: GD = descriptor
		val output: Hd = encoder.b(serialDesc)
		SearchConfig.writeSelf(value, output, serialDesc)
		output.a(serialDesc)
	}

	public override fun deserialize(decoder: Hf): SearchConfig {
		val holder = getHolder()
		val serialDesc: GD = descriptor
		var seen = 0
		var field0: StringLists2? = null
		var field1: List<String>? = null
		val input: Ha = decoder.e(serialDesc)

		run decoding@{
			// When input.b() is true, both elements are read in order without indices, and seen
			// becomes Int.MAX_VALUE, so every bit test on it passes. With a null holder, decoding
			// still continues into the indexed loop.
			if (input.b()) {
				field0 = input.a(serialDesc, 0, StringListsSerializer2)
				field1 = input.a(serialDesc, 1, Hl(EntrySerializer))
				seen = Int.MAX_VALUE
				if (holder != null) {
					return@decoding
				}
			}

			while (true) {
				val index = input.b(serialDesc)
				// Index -1 ends the loop, 0 and 1 pick the fields, and any other index throws
				// bo(index); each read passes in the field's previous value.
				when (index) {
					-1 -> break
					0 -> {
						field0 = input.a(serialDesc, 0, StringListsSerializer2, field0)
						// seen gets bit 1 for field0 and bit 2 for field1, so it ends as 3 once
						// both have been read.
						seen = seen or 1
						if (holder != null) {
							continue
						}
					}
					1 -> {
					}
					else -> {
						throw bo(index)
					}
				}

				field1 = input.a(serialDesc, 1, Hl(EntrySerializer), field1)
				seen = seen or 2
				if (holder == null) {
					break
				}
			}
		}

		input.a(serialDesc)
		return SearchConfig(seen, field0, field1, null)
	}

	/**
	 * Lists the element serializers in index order, the same ones deserialize uses for indices 0
	 * and 1.
	 */
	override fun a(): Array<Gl<*>> = arrayOf(StringListsSerializer2, Hl(EntrySerializer))

	// Each blob holds XOR-masked segments; every segment after the first is preceded by its length
	private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
		var length = firstLength
		var index = 0
		while (true) {
			out.add(xorDecode(key, toXorChars(blob.substring(index, index + length))))
			index += length
			if (index >= blob.length) {
				return
			}
			length = blob[index].code
			index++
		}
	}

	@JvmName("xorDecode")
	private fun xorDecode(key: Int, cs: CharArray): String {
		for (i in cs.indices) {
			cs[i] = (cs[i].code xor (key xor when (i % 7) {
				0 -> 18
				1 -> 79
				2 -> 118
				3 -> 42
				4 -> 111
				5 -> 86
				else -> 62
			})).toChar()
		}
		return cs.concatToString().intern()
	}

	@JvmName("toXorChars")
	private fun toXorChars(string: String): CharArray {
		val cs = string.toCharArray()
		if (cs.size < 2) {
			val i0 = 0
			cs[i0] = (cs[i0].code xor 0x3E).toChar()
		}
		return cs
	}

}
