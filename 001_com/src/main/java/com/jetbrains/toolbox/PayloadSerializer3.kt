/*
 * Serializes and deserializes ConfigEntry as a two-element structure: element 0 is an AppSettings
 * handled by RecordSerializer, and element 1 is a string. Writing delegates the field output to
 * ConfigEntry.write between beginStructure and endStructure. Reading accepts either sequential or
 * indexed element order and records which elements arrived in a bitmask, which is passed to the
 * ConfigEntry constructor. The descriptor's names come from a string table built once when the
 * object initializes.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = arrayOf()), level = DeprecationLevel.HIDDEN) public object PayloadSerializer3 : GeneratedSerializer<com.jetbrains.toolbox.ConfigEntry> {
    // Must stay above descriptor, because object properties initialize in declaration order and
    // the descriptor reads strings[2], [3] and [5] from this table.
    private val strings: Array<String> = decodeStrings()

	// Declares two elements, both marked non-optional (false), at indices 0 and 1, which
	// deserialize relies on.
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).also {
		it.addElement(strings[3], false)
		it.addElement(strings[5], false)
	}

	// The array order must match the element indices: RecordSerializer for 0 and StringSerializer
	// for 1.
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(RecordSerializer, 
      				StringSerializer)

	public override fun serialize(encoder: Encoder, value: com.jetbrains.toolbox.ConfigEntry) {
		val desc = descriptor
		val output = encoder.beginStructure(desc)
		ConfigEntry.write(value, output, desc)
		output.endStructure(desc)
	}

	public override fun deserialize(decoder: Decoder): com.jetbrains.toolbox.ConfigEntry {
		val desc = descriptor
		// Bit 1 is set when element 0 is read and bit 2 when element 1 is read; for example, input
		// holding only the string gives a mask of 2.
		var mask = 0
		var settings: AppSettings? = null
		var text: String? = null
		val input: CompositeDecoder = decoder.beginStructure(desc)
		// The do-while(false) acts only as a block that break@decode can leave early.
		decode@do {
			if (input.decodeSequentially()) {
				settings = input.decodeSerializableElement(desc, 0, RecordSerializer)
				text = input.decodeStringElement(desc, 1)
				// Sequential mode reads every element in order, so all bits are marked as present.
				mask = Int.MAX_VALUE
				break@decode
			}
			elements@do {
				val index = input.decodeElementIndex(desc)
				// An index of -1 means the decoder has no more elements.
				if (index == -1) break@elements
				when (index) {
					0 -> {
						// Passes the settings read so far as the previous value for a repeated
						// index 0.
						settings = input.decodeSerializableElement(desc, 0, RecordSerializer, settings)
						mask = mask or 1
					}
					1 -> {
						text = input.decodeStringElement(desc, 1)
						mask = mask or 2
					}
					else -> throw UnknownFieldException(index)
				}
			} while (true)
		} while (false)
		input.endStructure(desc)
		// The mask tells the constructor which of the two fields were actually decoded.
		return com.jetbrains.toolbox.ConfigEntry(mask, settings, text, null)
	}

	// Decodes the encrypted string table.
	private fun decodeStrings(): Array<String> {
		// Fills 6 slots in two passes. Each pass decodes a chunk of chunkLength chars after index,
		// then reads the next chunk's length from the char that follows the chunk. The first pass
		// starts with length 5 and key 2, and the second with length 7 and key 59. The loop stops
		// when the second pass runs past its data.
		val result = arrayOfNulls<String>(6)
		var count = 0
		var data = ""
		var length = data.length
		var chunkLength = 5
		var index = -1
		var key = 2
		var lastPart = false
		while (true) {
			index++
			result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
			index += chunkLength
			if (index < length) {
				chunkLength = data[index].code
				continue
			}
			if (lastPart) break
			data = ""
			length = data.length
			chunkLength = 7
			index = -1
			key = 59
			lastPart = true
		}
		@Suppress("UNCHECKED_CAST")
		return result as Array<String>
	}

	private fun toChars(text: String): CharArray {
		val chars = text.toCharArray()
		// Only a one-char chunk gets this extra xor with 0x69 before decode.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x69).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 114
				1 -> 49
				2 -> 35
				3 -> 52
				4 -> 41
				5 -> 36
				else -> 105
			}
			// Each char is xored with the key combined with a mask that repeats every 7 positions;
			// intern returns the pooled instance of the result.
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

}
