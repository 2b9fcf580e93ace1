/*
 * Holds a nullable text field and a boolean flag as an immutable value whose equality and hash use
 * both fields. OwnerInfoSerializer builds it through the four-argument constructor, passing a
 * presence bitmask that must have both low bits set. writeSelf emits fullHtml at element index 0
 * and isRequired at index 1. A companion string table, built once when the companion initialises,
 * supplies the text used by toString and by the constructor's errors.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

@Gq
class OwnerInfo {
	val fullHtml: String?
	val isRequired: Boolean

	override fun toString(): String {
		return strings[4] + fullHtml + strings[3] + isRequired + ""
	}

	/**
	 * Computes hash(fullHtml) * 31 plus 1 or 0 for the flag; for example a null fullHtml with
	 * isRequired true gives 0 * 31 + 1 = 1.
	 */
	override fun hashCode(): Int {
		return (fullHtml?.hashCode() ?: 0) * 31 + if (isRequired) 1 else 0
	}

	override fun equals(other: Any?): Boolean {
		if (this !== other) {
			return if (other is OwnerInfo) {
				fullHtml == other.fullHtml && isRequired == other.isRequired
			} else {
				false
			}
		}
		return true
	}

	/**
	 * seen1 is a bitmask of decoded elements: bit 1 for fullHtml and bit 2 for isRequired. A value
	 * of 3, or Int.MAX_VALUE from the sequential path, passes both checks, while 2 fails the first
	 * check and throws before any field is set.
	 */
	constructor(seen1: Int, @Gp("full_html") fullHtml: String?, @Gp("is_required") isRequired: Boolean, serializationConstructorMarker: Ij?) {
		if (seen1 and 1 == 0) {
			throw bn(strings[0])
		} else {
			this.fullHtml = fullHtml
		}
		if (seen1 and 2 == 0) {
			throw bn(strings[5])
		} else {
			this.isRequired = isRequired
		}
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		@JvmStatic
		fun writeSelf(self: OwnerInfo, output: Hb, serialDesc: GB) {
			output.a(serialDesc, 0, self.fullHtml)
			output.a(serialDesc, 1, self.isRequired)
		}

		// Splits the packed data into length-prefixed chunks and decodes each one
		private fun unpackStrings(): Array<String> {
			val table = arrayOfNulls<String>(7)
			var count = 0
			var data = ""
			var chunk = 9
			var key = 48
			var secondPart = false
			var index = -1
			while (true) {
				index++
				table[count++] = _DecodeString(key, toChars(data.substring(index, index + chunk)))
				index += chunk
				if (index < data.length) {
					chunk = data[index].code
					continue
				}
				if (secondPart) {
					break
				}
				secondPart = true
				data = ""
				chunk = 11
				key = 110
				index = -1
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x5b).toChar()
			}
			return chars
		}

		private fun _DecodeString(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask: Int = when (index % 7) {
					0 -> 29
					1 -> 68
					2 -> 48
					3 -> 16
					4 -> 29
					5 -> 53
					else -> 91
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
