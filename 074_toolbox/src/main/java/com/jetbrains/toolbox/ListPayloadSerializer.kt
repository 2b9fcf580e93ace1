/*
 * Serializes and deserializes ReorderManuallyInstalledTools as a structure with one field, a list
 * encoded through ElementSerializer. Its names come from a string table built at object
 * initialization, before the descriptor that reads it. Writing is left to
 * ReorderManuallyInstalledTools.write. Reading tracks which fields arrived in a bit mask that goes
 * to the constructor along with the list.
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

import com.jetbrains.toolbox.model.ElementSerializer

/**
 * The HIDDEN level keeps Kotlin source from calling the object directly.
 */
@Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(expression = ""),
	level = DeprecationLevel.HIDDEN
)
object ListPayloadSerializer : GeneratedSerializer<ReorderManuallyInstalledTools> {

	private val strings: Array<String> = decodeStrings()

	/**
	 * Entry 0 is the serial name and entry 4 is the one element name. Both indices must lie inside
	 * the five-slot table.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).apply {
		addElement(strings[4], false)
	}

	override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

	/**
	 * Slot 0 of this array serves element 0, the list.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ArrayListSerializer(ElementSerializer))

	override fun serialize(encoder: Encoder, value: ReorderManuallyInstalledTools) {
		encoder.beginStructure(descriptor).run {
			ReorderManuallyInstalledTools.write(value, this, descriptor)
			endStructure(descriptor)
		}
	}

	override fun deserialize(decoder: Decoder): ReorderManuallyInstalledTools {
		// bit mask of the fields that were read
		var seen = 0
		var list: List<AnyType>? = null
		// The mask's polarity matters: a nonzero mask skips the loop after a sequential read, and
		// a zero mask stops the loop after one element is read.
		val mask = BuildFlags.getMask()
		decoder.beginStructure(descriptor).run {
			var done = false
			if (decodeSequentially()) {
				list = decodeSerializableElement(descriptor, 0, ArrayListSerializer(ElementSerializer))
				// Int.MAX_VALUE marks every field bit as read once the sequential pass has run.
				seen = Int.MAX_VALUE
				done = mask != 0
			}
			if (!done) {
				while (true) {
					when (val index = decodeElementIndex(descriptor)) {
						CompositeDecoder.DECODE_DONE -> break
						0 -> {
							// The list decoded earlier is handed in as the previous value, so a
							// repeated element 0 is read against it.
							list = decodeSerializableElement(descriptor, 0, ArrayListSerializer(ElementSerializer), list)
							seen = seen or 1
							if (mask == 0)
								break
						}
						else -> throw UnknownFieldException(index)
					}
				}
			}
			endStructure(descriptor)
		}
		// seen goes first and null last, matching the constructor's parameter order.
		return ReorderManuallyInstalledTools(seen, list, null)
	}

	// Builds the string table from two chunked blobs; each chunk after the first is preceded by its length.
	private fun decodeStrings(): Array<String> {
		val decoded = arrayOfNulls<String>(5)
		// The second call starts writing at the slot count returned by the first call. The five
		// slots cap how many chunks both blobs can hold.
		val count = decodeBlob("", 29, 122, decoded, 0)
		decodeBlob("", 7, 84, decoded, count)
		@Suppress("UNCHECKED_CAST")
		return decoded as Array<String>
	}

	private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
		var count = start
		var pos = 0
		var length = firstLength
		while (true) {
			// With firstLength 29, chars 0 to 28 form the first chunk, and the char at 29 gives
			// the length of the next chunk, which starts at 30.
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
			// One-char chunks are XORed with 0x5f once more before the shared loop.
			chars[0] = (chars[0].code xor 0x5f).toChar()
		}
		for (index in chars.indices) {
			val salt = when (index % 7) {
				0 -> 81
				1 -> 60
				2 -> 30
				3 -> 85
				4 -> 86
				5 -> 44
				else -> 95
			}
			// With key 122, index 0 takes salt 81 for a mask of 43. The second blob's key 84 gives
			// 5 at the same index.
			chars[index] = (chars[index].code xor (key xor salt)).toChar()
		}
		// Interning makes equal names resolve to one shared String instance.
		return String(chars).intern()
	}

}
