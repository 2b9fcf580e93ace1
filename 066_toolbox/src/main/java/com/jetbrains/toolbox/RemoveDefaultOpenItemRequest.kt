/*
 * Defines a serializable action under the serial name "projects:removeDefaultOpenItem" that
 * carries one required string, itemKey. The hidden constructor checks the seen-field bit mask
 * before it assigns the field. The companion's write emits AbstractAction's fields before itemKey,
 * which is element 0. Messages for missing fields come from a string table that decodeStrings,
 * prepare and decrypt build once, when the companion initialises.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("projects:removeDefaultOpenItem")
class RemoveDefaultOpenItemRequest : AbstractAction {
	val itemKey: String

	@Deprecated(
		message = "This synthesized declaration should not be used directly",
		replaceWith = ReplaceWith(expression = ""),
		level = DeprecationLevel.HIDDEN
	)
	/**
	 * Bit 1 of seen1 records that element 0, itemKey, was present in the input. Without that bit a
	 * MissingFieldException is thrown before the non-null assertion can fail. The same mask is
	 * also passed to AbstractAction's constructor.
	 */
	constructor(seen1: Int, itemKey: String?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen1, null) {
		if ((seen1 and 1) == 0) {
			throw MissingFieldException(strings[2])
		}
		this.itemKey = itemKey!!
	}

	companion object {
		private val strings: Array<String> = decodeStrings()

		@JvmName("write\$Self")
		@JvmStatic
		fun write(self: RemoveDefaultOpenItemRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			// The superclass fields are written first, so the encoded order follows the class
			// hierarchy.
			AbstractAction.write(self, output, serialDesc)
			output.encodeStringElement(serialDesc, 0, self.itemKey)
		}

		// Decrypts the string table: two segments of length-prefixed chunks, each with its own key
		private fun decodeStrings(): Array<String> {
			val table = arrayOfNulls<String>(4)
			var count = 0
			for ((data, firstLength, key) in listOf(Triple("", 6, 108), Triple("", 11, 8))) {
				var pos = 0
				var length = firstLength
				while (true) {
					table[count++] = decrypt(key, prepare(data.substring(pos, pos + length)))
					pos += length
					if (pos >= data.length) break
					// After the first chunk of a segment, each chunk is preceded by one char whose
					// code is that chunk's length. firstLength covers only the first chunk.
					length = data[pos].code
					pos++
				}
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		private fun prepare(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				// Only a one-character chunk gets this extra XOR before decrypt.
				chars[0] = (chars[0].code xor 0x7f).toChar()
			}
			return chars
		}

		private fun decrypt(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 73
					1 -> 20
					2 -> 111
					3 -> 34
					4 -> 3
					5 -> 23
					else -> 127
				}
				// The effective mask is key xor a value that cycles every 7 positions. For
				// example, key 108 at index 0 uses 108 xor 73 = 37.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
