/*
 * Serializes StringPairPayload as a structure with two required string elements. The descriptor is
 * built from strings decoded in the initializer. Writing is passed to StringPairPayload.writeSelf.
 * Reading sets bit 1 for element 0 and bit 2 for element 1, then passes that mask with both values
 * to the StringPairPayload constructor.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(""),
	level = DeprecationLevel.HIDDEN
)
object PairSerializer : GeneratedSerializer<StringPairPayload> {
	private val decodedStrings: Array<String>
	override val descriptor: SerialDescriptor

	init {
		// Strings are kept encoded in two length-prefixed parts and decoded once on class load
		val strings = arrayOfNulls<String>(6)
		var stringIndex = 0
		var source = ""
		var sourceLength = source.length
		var chunkLength = 5
		var position = -1
		var key = 118
		var lastPart = false
		// Decodes length-prefixed chunks in order. The first part starts at length 5 with key 118,
		// then the second part is read once, starting at length 7 with key 112. Each chunk's
		// trailing character code gives the next chunk's length.
		while (true) {
			position++
			strings[stringIndex++] = decode(key, unmask(source.substring(position, position + chunkLength)))
			position += chunkLength
			if (position < sourceLength) {
				chunkLength = source[position].code
				continue
			}
			if (lastPart) {
				break
			}
			lastPart = true
			source = ""
			sourceLength = source.length
			chunkLength = 7
			position = -1
			key = 112
		}
		decodedStrings = strings as Array<String>

		// decodedStrings[4] becomes index 0 and decodedStrings[3] becomes index 1.
		// childSerializers returns one String serializer for each element, in the same order.
		descriptor = PluginGeneratedSerialDescriptor(decodedStrings[5], this, 2)
			.apply { addElement(decodedStrings[4], false) }
			.apply { addElement(decodedStrings[3], false) }
	}

	override fun serialize(encoder: Encoder, value: StringPairPayload) {
		val output = encoder.beginStructure(descriptor)
		StringPairPayload.writeSelf(value, output, descriptor)
		output.endStructure(descriptor)
	}

	override fun deserialize(decoder: Decoder): StringPairPayload {
		var seenMask = 0
		val flowFlag = ControlFlags.current()
		var foundFirstNameValue: String? = null
		var foundSecondNameValue: String? = null

		val input = decoder.beginStructure(descriptor)
		var readByIndex = true
		// Sequential decoding reads both elements in index order and sets every bit of seenMask.
		// The indexed loop still runs when ControlFlags.current() is nonzero.
		if (input.decodeSequentially()) {
			foundFirstNameValue = input.decodeStringElement(descriptor, 0)
			foundSecondNameValue = input.decodeStringElement(descriptor, 1)
			seenMask = Int.MAX_VALUE
			readByIndex = flowFlag != 0
		}
		if (readByIndex) {
			loop@ while (true) {
				val field = input.decodeElementIndex(descriptor)

				// With flowFlag 0 and the indices 1, 0, -1, seenMask goes from 2 to 3 and -1 then
				// ends the loop. The constructor receives 3 and both strings.
				when (field) {
					-1 -> break@loop
					0 -> {
						foundFirstNameValue = input.decodeStringElement(descriptor, 0)
						seenMask = seenMask or 1
						if (flowFlag == 0) continue@loop
					}
					1 -> {}
					else -> throw UnknownFieldException(field)
				}
				foundSecondNameValue = input.decodeStringElement(descriptor, 1)
				seenMask = seenMask or 2
				if (flowFlag != 0) break@loop
			}
		}

		input.endStructure(descriptor)
		return StringPairPayload(seenMask, foundFirstNameValue, foundSecondNameValue, null)
	}

	override fun childSerializers(): Array<KSerializer<*>> {
		return arrayOf<KSerializer<*>>(String.serializer(), String.serializer())
	}

	private fun unmask(s: String): CharArray {
		val chars = s.toCharArray()
		// A one-character chunk is XORed with 0x1a. Longer chunks are left as they are.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x1a).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 50
				1 -> 87
				2 -> 104
				3 -> 124
				4 -> 16
				5 -> 42
				else -> 26
			}
			// Each character is XORed with key xor mask, with the mask repeating every seven
			// positions. For key 118 at i 0 this is 118 xor 50 = 68.
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
