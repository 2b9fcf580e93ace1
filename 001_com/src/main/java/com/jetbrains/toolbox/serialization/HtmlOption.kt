package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * @param fullHtml The HTML to be rendered in the option
 * @param required A flag used to determine if the option is mandatory
 */
@Serializable
data class HtmlOption(
	@SerialName("full_html")
    val fullHtml: String,
	@SerialName("is_required")
    val required: Boolean
) {
	companion object {

		// Unpacks the string table: two blobs of chunks, each chunk followed by the length of the next one
		private val strings: Array<String> = run {
			val decoded = arrayOfNulls<String>(7)
			var count = 0
			var blob = ""
			var seed = 84
			var chunkLength = 11
			var position = -1
			var lastBlob = false
			while (true) {
				position++
				decoded[count++] = decodeStrings(seed, toXorChars(blob.substring(position, position + chunkLength)))
				position += chunkLength
				if (position < blob.length) {
					chunkLength = blob[position].code
					continue
				}
				if (lastBlob) break
				blob = ""
				seed = 104
				chunkLength = 6
				position = -1
				lastBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			decoded as Array<String>
		}

		@JvmStatic
		fun writeSelf(self: HtmlOption, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			output.run{
				encodeStringElement(serialDesc, 0, self.fullHtml)
				encodeBooleanElement(serialDesc, 1, self.required)
			}
		}

		private fun decodeStrings(seed: Int, cipherChars: CharArray): String {
			var i = 0
			val l = cipherChars.size
			while (l > i) {
				cipherChars[i] = (cipherChars[i].code xor (seed xor when (i % 7) {
					0 -> 73
					1 -> 6
					2 -> 38
					3 -> 15
					4 -> 109
					5 -> 8
					else -> 58
				})).toChar()
				i++
			}
			return String(cipherChars).intern()
		}

		private fun toXorChars(string: String): CharArray {
			val chars = string.toCharArray()
			if (chars.size < 2) chars[0] = (chars[0].code xor 58).toChar()
			return chars
		}

	}
}
