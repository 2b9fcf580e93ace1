/*
 * Serializes SingleStringPayload as a structure with one required string element. The descriptor
 * is built from strings decoded once in the initializer. Writing is passed to
 * SingleStringPayload.writeSelf. Reading marks element 0 in a bit mask and passes it, with the
 * value, to the SingleStringPayload constructor.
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
object PayloadSerializer : GeneratedSerializer<SingleStringPayload> {
	private val decodedStrings: Array<String>
	override val descriptor: SerialDescriptor

	init {
		// Strings are kept encoded in two length-prefixed parts and decoded once on class load
		val strings = arrayOfNulls<String>(5)
		var stringIndex = 0
		var source = ""
		var sourceLength = source.length
		var chunkLength = 15
		var position = -1
		var key = 37
		var lastPart = false
		// Decodes length-prefixed chunks, starting at length 15 with key 37, then once more over
		// the second part at length 7 with key 88. Each chunk is followed by a character whose
		// code is the next length.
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
			key = 88
		}
		decodedStrings = strings as Array<String>

		// decodedStrings[0] names the structure, and decodedStrings[4] becomes element 0, the
		// index that deserialize reads.
		descriptor = PluginGeneratedSerialDescriptor(decodedStrings[0], this, 1)
			.apply { addElement(decodedStrings[4], false) }
	}

	override fun serialize(encoder: Encoder, value: SingleStringPayload) {
		val output = encoder.beginStructure(descriptor)
		SingleStringPayload.writeSelf(value, output, descriptor)
		output.endStructure(descriptor)
	}

	override fun deserialize(decoder: Decoder): SingleStringPayload {
		val flowFlag = ControlFlags.current()
		var seenMask = 0
		var foundValue: String? = null

		val input = decoder.beginStructure(descriptor)
		var readByIndex = true
		// When the decoder reads sequentially, element 0 is read directly and all mask bits are
		// set. Indexed reading follows only if ControlFlags.current() is nonzero.
		if (input.decodeSequentially()) {
			foundValue = input.decodeStringElement(descriptor, 0)
			seenMask = Int.MAX_VALUE
			readByIndex = flowFlag != 0
		}
		if (readByIndex) {
			loop@ while (true) {
				val field = input.decodeElementIndex(descriptor)

				// With flowFlag 0, index 0 stores the value and sets bit 1, and the next index -1
				// leaves the loop. Unknown indices throw UnknownFieldException.
				when (field) {
					-1 -> {}
					0 -> {
						foundValue = input.decodeStringElement(descriptor, 0)
						seenMask = seenMask or 1
						if (flowFlag == 0) continue@loop
					}
					else -> throw UnknownFieldException(field)
				}
				break@loop
			}
		}

		input.endStructure(descriptor)
		return SingleStringPayload(seenMask, foundValue, null)
	}

	override fun childSerializers(): Array<KSerializer<*>> {
		return arrayOf<KSerializer<*>>(String.serializer())
	}

	private fun unmask(s: String): CharArray {
		val chars = s.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x19).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 30
				1 -> 106
				2 -> 41
				3 -> 18
				4 -> 109
				5 -> 104
				else -> 25
			}
			// For key 37 the first character is XORed with 37 xor 30 = 59. Positions repeat the
			// seven masks in order.
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
