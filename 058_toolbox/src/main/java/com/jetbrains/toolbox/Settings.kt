/*
 * Holds a name and version pair with value equality. The companion fills a small string table once
 * at class load and keeps one default instance whose name comes from that table. toString joins
 * table entries around the name and the version.
 */
package com.jetbrains.toolbox

class Settings(val name: String, val version: String) {
	companion object {
		private val strings = initStrings()
		val holder = DefaultVersionHolder()
		/**
		 * This is declared after strings so the table is already filled when index 1 is read,
		 * because companion properties initialize in declaration order.
		 */
		private val DEFAULT = Settings(strings[1], "")
		fun getDefault() = DEFAULT

		// Builds the string table from its two encoded segments
		private fun initStrings(): Array<String> {
			val table = Array(5) { "" }
			var count = 0
			count = unpack("", 17, 65, table, count)
			unpack("", 7, 70, table, count)
			return table
		}

		// Each chunk is preceded by a char holding its length, except the first one
		private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
			var count = start
			var length = firstLength
			var pos = -1
			while (true) {
				// Trace with firstLength 17: pos starts at 0, chars 0 to 16 are decoded, and pos
				// becomes 17. If more data follows, the char at 17 gives the next chunk's length,
				// and pos++ skips that char.
				pos++
				table[count++] = decode(key, toChars(data.substring(pos, pos + length)))
				pos += length
				if (pos >= data.length) return count
				length = data[pos].code
			}
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			// A chunk of a single char gets an extra xor with 0x44 before decode.
			if (chars.size < 2) chars[0] = (chars[0].code xor 0x44).toChar()
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 98
					1 -> 89
					2 -> 71
					3 -> 20
					4 -> 53
					5 -> 106
					else -> 68
				}
				// Each char is xored with key xor a mask picked by index mod 7; for example, index
				// 8 uses mask 89.
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	override fun toString(): String = "${strings[0]}$name${strings[4]}$version" + ""

	override fun hashCode(): Int {
		var result: Int = name.hashCode()
		result = result * 31 + version.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other is Settings) {
			if (this.name == other.name && this.version == other.version) return true
		}
		return false
	}
}
