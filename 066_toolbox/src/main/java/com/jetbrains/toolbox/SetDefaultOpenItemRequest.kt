/*
 * Defines the serializable "projects:setDefaultOpenItem" action, which carries a required itemKey
 * string and a required params JSON object. Deserialization goes through the hidden constructor,
 * which checks one bit of the seen mask for each field. write emits AbstractAction's fields, then
 * itemKey and params as elements 0 and 1. Messages for missing fields are looked up in a string
 * table that is built once, when the companion initialises.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Serializable
@SerialName("projects:setDefaultOpenItem")
class SetDefaultOpenItemRequest : AbstractAction {
	val itemKey: String
	val params: JsonObject

	@Deprecated(
		message = "This synthesized declaration should not be used directly",
		replaceWith = ReplaceWith(expression = ""),
		level = DeprecationLevel.HIDDEN
	)
	/**
	 * In seen1, bit 1 marks itemKey and bit 2 marks params. For example, a mask of 1 passes the
	 * first check and then throws MissingFieldException for params.
	 */
	constructor(seen1: Int, itemKey: String?, params: JsonObject?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen1, null) {
		if ((seen1 and 1) == 0) {
			throw MissingFieldException(strings[2])
		}
		this.itemKey = itemKey!!
		if ((seen1 and 2) == 0) {
			throw MissingFieldException(strings[4])
		}
		this.params = params!!
	}

	companion object {
		private val strings: Array<String> = decodeStrings()

		@JvmName("write\$Self")
		@JvmStatic
		fun write(self: SetDefaultOpenItemRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			AbstractAction.write(self, output, serialDesc)
			output.encodeStringElement(serialDesc, 0, self.itemKey)
			// params is written through JsonObjectSerializer, so it is emitted as a nested JSON
			// object and not as a string element.
			output.encodeSerializableElement(serialDesc, 1, JsonObjectSerializer, self.params)
		}

		// Decrypts the string table: two segments of length-prefixed chunks, each with its own key
		private fun decodeStrings(): Array<String> {
			val table = arrayOfNulls<String>(5)
			var count = 0
			// Five table entries are filled across the two segments. Each segment has its own
			// starting chunk length and XOR key.
			for ((data, firstLength, key) in listOf(Triple("", 10, 45), Triple("", 4, 56))) {
				var pos = 0
				var length = firstLength
				while (true) {
					table[count++] = decrypt(key, prepare(data.substring(pos, pos + length)))
					pos += length
					if (pos >= data.length) break
					// The char after each chunk gives the length of the next chunk and is skipped
					// before that chunk is read.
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
				// The extra XOR with 0x1a applies only to one-character chunks.
				chars[0] = (chars[0].code xor 0x1a).toChar()
			}
			return chars
		}

		private fun decrypt(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 56
					1 -> 46
					2 -> 80
					3 -> 31
					4 -> 117
					5 -> 71
					else -> 26
				}
				// For example, key 45 at index 0 uses 45 xor 56 = 21.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
