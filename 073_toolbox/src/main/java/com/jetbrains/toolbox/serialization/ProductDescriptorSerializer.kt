/*
 * Encodes and decodes ProductDescriptor2 through a seven-element descriptor built once in init.
 * deserialize either reads every element in order or loops over the indices the decoder reports,
 * recording each one as a bit. It then passes the bitmask to ProductDescriptor2's bitmask
 * constructor, which checks the required fields. serialize opens a structure, delegates to
 * ProductDescriptor2.write and closes it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object ProductDescriptorSerializer : GT<ProductDescriptor2> {

	// Serial names, decoded from the obfuscated string blobs
	private val names: Array<String> = ArrayList<String>(11).also {
		unpack("", 8, 79, it)
		unpack("", 2, 98, it)
	}.toTypedArray()

	override val descriptor : FL

	/**
	 * Element serializers in index order: Hv.b for the six strings and RankSerializer for index 5,
	 * matching write and deserialize.
	 */
	override fun a(): Array<Ft<*>> {
		val serializerArray: Array<Ft<*>> = arrayOf(Hv.b, Hv.b, Hv.b, Hv.b, Hv.b, RankSerializer, Hv.b)
		return serializerArray
	}

	override fun b(): Array<Ft<*>> {
		return GU.a(this)
	}

	override fun deserialize(decoder: Gn): ProductDescriptor2 {
		val encoderDesc = descriptor
		var value : Int = 0
		var value1 : String? = null
		var value2 : String? = null
		var value3 : String? = null
		var value4 : String? = null
		var value5 : String? = null
		var value6 : Version? = null
		var value7 : String? = null

		val decoderStart: Gi = decoder.e(encoderDesc)
		var encoderId : Int
		// When b() is true, all seven elements are read in order, so value becomes Int.MAX_VALUE
		// to mark every bit as seen.
		if (decoderStart.b()) {
			value = Int.MAX_VALUE
			value1 = decoderStart.i(encoderDesc, 0)
			value2 = decoderStart.i(encoderDesc, 1)
			value3 = decoderStart.i(encoderDesc, 2)
			value4 = decoderStart.i(encoderDesc, 3)
			value5 = decoderStart.i(encoderDesc, 4)
			value6 = decoderStart.a(encoderDesc, 5, RankSerializer) as Version
			value7 = decoderStart.i(encoderDesc, 6)
		} else {
			while (true) {
				encoderId = decoderStart.b(encoderDesc)
				if (encoderId == -1) {
					break
				}

				// Any index outside 0..6 raises bn carrying that index instead of being ignored.
				if (encoderId !in 0..6) {
					throw bn(encoderId)
				}

				when (encoderId) {
					0 -> {
						value1 = decoderStart.i(encoderDesc, 0)
						value = value or 1
					}
					1 -> {
						value2 = decoderStart.i(encoderDesc, 1)
						value = value or 2
					}
					2 -> {
						value3 = decoderStart.i(encoderDesc, 2)
						value = value or 4
					}
					3 -> {
						value4 = decoderStart.i(encoderDesc, 3)
						value = value or 8
					}
					4 -> {
						value5 = decoderStart.i(encoderDesc, 4)
						value = value or 16
					}
					5 -> {
						// The earlier value6 is passed to a, so a repeated index 5 hands it the
						// Version already read.
						value6 = decoderStart.a(encoderDesc, 5, RankSerializer, value6) as Version
						value = value or 32
					}
					6 -> {
						value7 = decoderStart.i(encoderDesc, 6)
						value = value or 64
					}
				}
			}
		}

		decoderStart.a(encoderDesc)
		// Example: indices 0, 1, 2, 4, 5 and 6 give value 119 with bit 8 clear, so the constructor
		// stores an empty iconUrl.
		return ProductDescriptor2(value, value1, value2, value3, value4, value5, value6, value7, null)
	}

	override fun serialize(encoder: Gp, value: ProductDescriptor2) {
		val serialDesc = descriptor
		val encodeStart = encoder.b(serialDesc)
		ProductDescriptor2.write(value, encodeStart, serialDesc)
		encodeStart.a(serialDesc)
	}

	/**
	 * Walks entries the same way as ProductDescriptor2.unpack, but uses this object's own mask
	 * constant and salt table.
	 */
	private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
		var length = firstLength
		var pos = 0
		while (true) {
			into.add(decode(key, mask(blob.substring(pos, pos + length))))
			pos += length
			if (pos >= blob.length) {
				return
			}
			// Each following entry is prefixed with its length
			length = blob[pos].code
			pos++
		}
	}

	private fun mask(text: String): CharArray {
		val chars = text.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0xd).toChar()
		}
		return chars
	}

	/**
	 * Salts cycle by index % 7, and each salt is XORed with key before being applied to the char.
	 */
	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val salt = when (index % 7) {
				0 -> 107
				1 -> 36
				2 -> 57
				3 -> 22
				4 -> 121
				5 -> 106
				else -> 13
			}
			chars[index] = (chars[index].code xor (key xor salt)).toChar()
		}
		return String(chars).intern()
	}

	/**
	 * names is declared above this block, so its initializer has already run when these lookups
	 * happen. The only element added with true is index 3, the same element the bitmask
	 * constructor treats as optional.
	 */
	init {
		val serialDesc = He(names[7], this, 7)
		serialDesc.a(names[9], false)
		serialDesc.a(names[4], false)
		serialDesc.a(names[5], false)
		serialDesc.a(names[0], true)
		serialDesc.a(names[2], false)
		serialDesc.a(names[3], false)
		serialDesc.a(names[1], false)
		descriptor = serialDesc

	}
}
