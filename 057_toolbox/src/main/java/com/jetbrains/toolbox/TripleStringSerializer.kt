/*
 * Reads and writes TripleStringValue with kotlinx.serialization as three required string elements.
 * The decoded strings array must exist before the descriptor because it supplies the serial name
 * and element names. Writing is delegated to TripleStringValue.writeSelf inside a structure.
 * Reading builds a presence bit mask and passes it, together with the three values, to the
 * TripleStringValue constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object TripleStringSerializer : GeneratedSerializer<TripleStringValue> {
	/**
	 * This must precede descriptor, since Kotlin initializes object properties in declaration
	 * order.
	 */
	private val strings: Array<String> = decodeStrings()

	/**
	 * The names come from strings indices 5, 3, 2 and 4. The addElement order sets indices 0 to 2,
	 * and all three elements are non-optional.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5],
			this, 3).apply {
		addElement(strings[3], false)
		addElement(strings[2], false)
		addElement(strings[4], false)
	}

	override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer)
	override fun serialize(encoder: Encoder, value: TripleStringValue) {
		val output = encoder.beginStructure(descriptor)
		TripleStringValue.writeSelf(value, output, descriptor)
		output.endStructure(descriptor)
	}
	override fun deserialize(decoder: Decoder): TripleStringValue {
		// The bits are 0x1, 0x2 and 0x4 for elements 0, 1 and 2. Int.MAX_VALUE in sequential mode
		// sets all three.
		var bitMask0 = 0
		var local0: String? = null
		var local1: String? = null
		var local2: String? = null
		return decoder.decodeStructure(descriptor) {
			if (decodeSequentially()) { // sequential decoding protocol
				local0 = decodeStringElement(descriptor, 0)
				local1 = decodeStringElement(descriptor, 1)
				local2 = decodeStringElement(descriptor, 2)
				bitMask0 = Int.MAX_VALUE
			} else {
				while (true) {
					// A repeated index overwrites the earlier value. An unknown index throws
					// UnknownFieldException.
					when (val index = decodeElementIndex(descriptor)) {
						0 -> {
							local0 = decodeStringElement(descriptor, 0)
							bitMask0 = bitMask0 or 0x1
						}
						1 -> {
							local1 = decodeStringElement(descriptor, 1)
							bitMask0 = bitMask0 or 0x2
						}
						2 -> {
							local2 = decodeStringElement(descriptor, 2)
							bitMask0 = bitMask0 or 0x4
						}
						CompositeDecoder.DECODE_DONE -> break
						else -> throw UnknownFieldException(index)
					}
				}
			}
			// If element 1 never arrived, the mask lacks 0x2 and local1 stays null.
			TripleStringValue(bitMask0, local0, local1, local2, null)
		}
	}

	// Each blob is a run of segments; the char after a segment gives the length of the next one.
	private fun decodeStrings(): Array<String> {
		// The array has 7 slots. The second blob continues at the count returned by the first.
		val decoded = arrayOfNulls<String>(7)
		val count = decodeBlob("", 7, 103, decoded, 0)
		decodeBlob("", 29, 124, decoded, count)
		@Suppress("UNCHECKED_CAST")
		return decoded as Array<String>
	}

	private fun decodeBlob(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
		var count = start
		var segmentLength = firstLength
		// Starting at -1 makes the first segment begin at char 0. Each later segment begins one
		// char after the length char.
		var position = -1
		while (true) {
			position++
			into[count++] = decodeSegment(key, toSegmentChars(blob.substring(position, position + segmentLength)))
			position += segmentLength
			if (position >= blob.length) {
				return count
			}
			// The char's code gives the next segment's length.
			segmentLength = blob[position].code
		}
	}

	private fun toSegmentChars(segment: String): CharArray {
		val chars = segment.toCharArray()
		// A one-char segment gets an extra XOR with 0x27.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x27).toChar()
		}
		return chars
	}

	private fun decodeSegment(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			// The masks repeat every 7 chars. For example, index 7 reuses mask 84 and combines it
			// with key 103 or 124.
			val mask = when (index % 7) {
				0 -> 84
				1 -> 38
				2 -> 97
				3 -> 102
				4 -> 46
				5 -> 32
				else -> 39
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		// intern makes equal names share one pooled instance.
		return String(chars).intern()
	}
}
