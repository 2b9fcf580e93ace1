/*
 * Converts Item to and from the serial format through a descriptor of three elements, with the
 * first two flagged true and the third false. serialize opens a structure on the encoder, lets
 * Item.write emit the fields and then closes it. deserialize either reads all fields in order or
 * reads indexed fields until it gets -1, records which fields arrived, and hands them to Item's
 * reading constructor.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv
import c.b.d.Jw

object ItemSerializer : Ju<Item>  {
	private val strings: Array<String> = run {
		val decoded = ArrayList<String>(7)
		unpack("", 7, 94, decoded)
		unpack("", 11, 91, decoded)
		decoded.toTypedArray()
	}

	override val descriptor: Im = JQ(strings[3], this, 3).apply {
		a(strings[5], true)
		a(strings[1], true)
		a(strings[2], false)
	}

	override fun b(): Array<H5<*>> = Jv.a(this)

	override fun a(): Array<H5<*>> {
		return arrayOf(J7.b as H5<*>, J7.b as H5<*>, Jw.b as H5<*>)
	}

	override fun serialize(encoder: I1, value: Item) {
		val output = encoder.b(descriptor)
		Item.write(value, output, descriptor)
		output.a(descriptor)
	}

	override fun deserialize(decoder: IZ): Item {
		val desc = descriptor
		// Bits 1, 2 and 4 record which of the three fields were read
		var seen = 0
		var name: String? = null
		var label: String? = null
		var order = 0
		val input: IU = decoder.e(desc)
		if (input.b()) {
			name = input.i(desc, 0)
			label = input.i(desc, 1)
			order = input.e(desc, 2)
			// In the sequential path every field has been read, so all bits are set and the
			// constructor takes each value as given.
			seen = Integer.MAX_VALUE
		} else {
			while (true) {
				// An index of -1 ends the loop, and any index outside 0 to 2 throws with that
				// index.
				val index = input.b(desc)
				when (index) {
					-1 -> break
					0 -> {
						name = input.i(desc, 0)
						seen = seen or 1
					}
					1 -> {
						label = input.i(desc, 1)
						seen = seen or 2
					}
					2 -> {
						order = input.e(desc, 2)
						seen = seen or 4
					}
					else -> throw bo(index)
				}
			}
		}

		// Closes the structure before the Item is built; a missing order makes the constructor
		// throw after this call.
		input.a(desc)
		return Item(seen, name, label, order, null)
	}

	// Splits a packed block into length-prefixed pieces and decodes each one
	private fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
		var length = firstLength
		var position = 0
		while (true) {
			out.add(decode(key, blob.substring(position, position + length)))
			position += length
			if (position >= blob.length) {
				return
			}
			// Uses the same length-prefixed layout as Item.unpack, where each separator
			// character's code gives the next piece's length.
			length = blob[position].code
			position++
		}
	}

	private fun decode(key: Int, piece: String): String {
		val chars = piece.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x6e).toChar()
		}
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 79
				1 -> 31
				2 -> 7
				3 -> 120
				4 -> 43
				5 -> 39
				else -> 110
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
