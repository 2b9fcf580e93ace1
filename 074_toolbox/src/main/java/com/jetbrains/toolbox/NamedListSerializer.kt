/*
 * Serializes and deserializes ReorderSubitemsRequest as three fields in order: two strings and a
 * list of strings. Names come from a seven-slot string table built at initialization, ahead of the
 * descriptor that reads it. serialize leaves the fields to ReorderSubitemsRequest.write.
 * deserialize reads either sequentially or by index and sets bits 1, 2 and 4 as each field
 * arrives. The mask from BuildFlags decides whether one index reads only its own field or that
 * field and every later one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * HIDDEN makes the object unreachable from Kotlin source by name.
 */
@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(expression = ""),
	level = DeprecationLevel.HIDDEN
)
object NamedListSerializer : GeneratedSerializer<ReorderSubitemsRequest> {

	private val strings: Array<String> = decodeStrings()

	/**
	 * Entry 6 is the serial name, and entries 3, 2 and 4 name elements 0, 1 and 2 in that order.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[6], this, 3).apply {
		addElement(strings[3], false)
		addElement(strings[2], false)
		addElement(strings[4], false)
	}

	override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

	/**
	 * The order here must match the element indices: 0 and 1 are strings and 2 is the list.
	 */
	override fun childSerializers(): Array<KSerializer<*>> =
		arrayOf(StringSerializer, StringSerializer, ArrayListSerializer(StringSerializer))

	override fun serialize(encoder: Encoder, value: ReorderSubitemsRequest) {
		encoder.beginStructure(descriptor).run {
			ReorderSubitemsRequest.write(value, this, descriptor)
			endStructure(descriptor)
		}
	}

	override fun deserialize(decoder: Decoder): ReorderSubitemsRequest {
		val mask = BuildFlags.getMask()
		// bit mask of the fields that were read
		var seen = 0
		var first: String? = null
		var second: String? = null
		var items: List<String>? = null
		decoder.beginStructure(descriptor).run {
			var done = false
			if (decodeSequentially()) {
				first = decodeStringElement(descriptor, 0)
				second = decodeStringElement(descriptor, 1)
				items = decodeSerializableElement(descriptor, 2, ArrayListSerializer(StringSerializer))
				seen = Int.MAX_VALUE
				// A nonzero mask ends decoding after the sequential pass. With zero, the loop
				// still runs afterwards.
				done = mask != 0
			}
			if (!done) {
				while (true) {
					val index = decodeElementIndex(descriptor)
					if (index == CompositeDecoder.DECODE_DONE)
						break
					// Any index outside 0 to 2 fails before a field is read.
					if (index != 0 && index != 1 && index != 2)
						throw UnknownFieldException(index)
					// without the mask, an index also reads all following fields and ends the loop
					if (index == 0) {
						first = decodeStringElement(descriptor, 0)
						seen = seen or 1
						if (mask != 0)
							continue
					}
					// This check passes for index 1, and also for index 0 when a zero mask lets it
					// fall through.
					if (index <= 1) {
						second = decodeStringElement(descriptor, 1)
						seen = seen or 2
						if (mask != 0)
							continue
					}
					// Worked example: with mask 0 and first index 1, this reads second and items,
					// leaves seen at 6 and ends the loop. With a nonzero mask, index 2 followed by
					// DECODE_DONE leaves seen at 4.
					items = decodeSerializableElement(descriptor, 2, ArrayListSerializer(StringSerializer), items)
					seen = seen or 4
					if (mask == 0)
						break
				}
			}
			endStructure(descriptor)
		}
		// Each field may still be null if its bit was never set. seen passes on which of them
		// arrived.
		return ReorderSubitemsRequest(seen, first, second, items, null)
	}

	// Builds the string table from two chunked blobs; each chunk after the first is preceded by its length.
	private fun decodeStrings(): Array<String> {
		val decoded = arrayOfNulls<String>(7)
		// Seven slots must cover every chunk from both blobs, and the second blob starts at the
		// count the first returns.
		val count = decodeBlob("", 7, 113, decoded, 0)
		decodeBlob("", 7, 52, decoded, count)
		@Suppress("UNCHECKED_CAST")
		return decoded as Array<String>
	}

	private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
		var count = start
		var pos = 0
		var length = firstLength
		while (true) {
			// Each pass takes length chars from pos, then reads the next length from the char
			// right after them.
			out[count++] = decrypt(key, blob.substring(pos, pos + length))
			pos += length
			if (pos >= blob.length)
				return count
			length = blob[pos].code
			pos++
		}
	}

	private fun decrypt(key: Int, chunk: String): String {
		val chars = chunk.toCharArray()
		if (chars.size < 2) {
			// Before the shared loop, a single-char chunk gets an extra XOR with 0x18.
			chars[0] = (chars[0].code xor 0x18).toChar()
		}
		for (index in chars.indices) {
			val salt = when (index % 7) {
				0 -> 14
				1 -> 41
				2 -> 84
				3 -> 79
				4 -> 122
				5 -> 83
				else -> 24
			}
			// Key 113 with index 0 salt 14 gives a mask of 127. The salt pattern repeats from
			// index 7.
			chars[index] = (chars[index].code xor (key xor salt)).toChar()
		}
		// Interning lets equal names share one String instance.
		return String(chars).intern()
	}

}
