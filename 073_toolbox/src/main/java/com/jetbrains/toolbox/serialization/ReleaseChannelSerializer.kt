/*
 * Serializes EventContext values as enums by ordinal, using a three-entry enum descriptor whose
 * serial name and entry names come from a string table built when the object initializes.
 * serialize writes the value's ordinal, and deserialize indexes EventContext.values() with the
 * decoded index, so the descriptor's entries must stay in the same order as EventContext's
 * constants. childSerializers returns an empty array because an enum has no child elements.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.EnumDescriptor
import c.b.d.GeneratedSerializer

object ReleaseChannelSerializer : GeneratedSerializer<EventContext> {
	private val strings: Array<String> = loadStrings()

	private val _descriptor: SerialDescriptor = run {
		// Entries are added in ordinal order, so table slots 2, 0 and 4 become elements 0, 1 and
		// 2.
		val enumDescriptor: EnumDescriptor = EnumDescriptor(strings[6], 3)
			enumDescriptor.addElement(strings[2], false)
			enumDescriptor.addElement(strings[0], false)
			enumDescriptor.addElement(strings[4], false)
		enumDescriptor
	}

	override val descriptor: SerialDescriptor
		get() = _descriptor

	override fun serialize(encoder: Encoder, value: EventContext) {
		val encoderObj: Encoder = encoder
		val valueObj: EventContext = value
		encoderObj.encodeEnum(_descriptor, valueObj.ordinal)
	}

	override fun deserialize(decoder: Decoder): EventContext {
		val decoderObj: Decoder = decoder
		// An index outside EventContext.values() throws ArrayIndexOutOfBoundsException instead of
		// returning a value.
		return EventContext.values().get(decoderObj.decodeEnum(_descriptor))
	}

	override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

	private fun xorChars(str: String): CharArray {
		val chars: CharArray = str.toCharArray()
		// Only one-character chunks get this extra XOR; longer chunks pass through unchanged.
		if (chars.size < 2) {
			chars[0] = (chars[0].toInt() xor 93).toChar()
		}
		return chars
	}

	private fun decodeString(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val keyDiff: Int = when (i % 7) {
				0 -> 124
				1 -> 37
				2 -> 9
				3 -> 74
				4 -> 89
				5 -> 57
				else -> 93
			}
			// Each char is XORed with the pool key and with a value that repeats every seven
			// positions.
			chars[i] = (key xor keyDiff xor chars[i].toInt()).toChar()
		}
		// intern() returns the JVM's pooled instance, so equal table entries share one String.
		return String(chars).intern()
	}

	// Decodes the string table from two encoded pools; each chunk's length is stored in the character before it
	@Suppress("UNCHECKED_CAST")
	private fun loadStrings(): Array<String> {
		val strArr = arrayOfNulls<String>(7)
		var count = 0
		var encoded = ""
		var chunkLength = 7
		var position = -1
		var key = 53
		var lastPool = false
		while (true) {
			position++
			strArr[count++] = decodeString(key, xorChars(encoded.substring(position, position + chunkLength)))
			position += chunkLength
			// After the first pool ends, the second pool starts with its own key and first length,
			// and the end of the second returns the table.
			if (position < encoded.length) {
				chunkLength = encoded[position].toInt()
			} else if (lastPool) {
				return strArr as Array<String>
			} else {
				lastPool = true
				encoded = ""
				chunkLength = 5
				position = -1
				key = 15
			}
		}
	}
}
