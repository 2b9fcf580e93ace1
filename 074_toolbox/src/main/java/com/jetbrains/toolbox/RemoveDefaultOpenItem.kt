/*
 * Defines the setting serialized under the name projects:removeDefaultOpenItem, which adds one
 * required path string to BaseSetting. The companion decodes its strings when first loaded. The
 * constructor reports the first of those strings as the missing field name. writeSelf writes the
 * base fields first, then path.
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
class RemoveDefaultOpenItem @Deprecated(
	message = "This synthesized declaration should not be used directly",
	replaceWith = ReplaceWith(""),
	level = DeprecationLevel.HIDDEN
) constructor(seen1: Int, path: String?, serializationConstructorMarker: SerializationConstructorMarker?) : BaseSetting(seen1, null) {
	val path: String

	init {
		// Bit 0 of seen1 marks that path was decoded. When the bit is clear, construction fails
		// with MissingFieldException before path is stored.
		if ((seen1 and 1) == 0) {
			throw MissingFieldException(decodedStrings[0])
		}
		this.path = path as String
	}

	companion object {
		private val decodedStrings: Array<String>

		init {
			// Strings are kept encoded in two length-prefixed parts and decoded once on class load
			val strings = arrayOfNulls<String>(4)
			var stringIndex = 0
			var source = ""
			var sourceLength = source.length
			var chunkLength = 11
			var position = -1
			var key = 27
			var lastPart = false
			// Reads length-prefixed chunks from the first part with key 27, starting at length 11,
			// then from the second part with key 11, starting at length 10. The decoded strings
			// fill four slots in order.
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
				chunkLength = 10
				position = -1
				key = 11
			}
			decodedStrings = strings as Array<String>
		}

		@JvmStatic
		fun writeSelf(self: RemoveDefaultOpenItem, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			BaseSetting.`write$Self`(self, output, serialDesc)
			// path is written to element index 0 of serialDesc, after BaseSetting has written its
			// own elements.
			output.encodeStringElement(serialDesc, 0, self.path)
		}

		private fun unmask(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x44).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 113
					1 -> 50
					2 -> 35
					3 -> 51
					4 -> 48
					5 -> 12
					else -> 68
				}
				// The first character is XORed with 27 xor 113 = 106, and the seven masks then
				// repeat.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
