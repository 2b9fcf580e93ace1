/*
 * Turns a byte into a two-digit uppercase hex string. When the object is first initialized, it
 * also fills a three-entry table by cutting a packed string into length-prefixed chunks and
 * XOR-decoding each one.
 */
package com.jetbrains.toolbox

private object HexByteFormatter : (Byte) -> CharSequence {
	private val strings: Array<String>

	init {
		val result = Array(3) { "" }
		var index = 0
		val encoded = ""
		val length = encoded.length
		var chunkLength = 40
		var offset = -1
		// each entry is prefixed by its length, except the first one
		while (true) {
			// Skips the length prefix. Starting at -1 makes the first chunk begin at 0, so a
			// 40-char first entry spans offsets 0..39 and the next prefix sits at offset 40.
			offset++
			result[index++] = decodeChars(39, toXorChars(encoded.substring(offset, offset + chunkLength)))
			offset += chunkLength
			if (offset >= length) {
				break
			}
			chunkLength = encoded[offset].toInt()
		}
		strings = result
	}

    /** @return a two-digits uppercase hex string for the given byte. */
    override fun invoke(byte: Byte): CharSequence {
        // Masking with 0xFF stops sign extension, so byte -1 gives "FF" rather than "FFFFFFFF".
        val s = Integer.toHexString(byte.toInt() and 0xFF).toUpperCase()
        // A single digit, such as "A" for 10, is padded to "0A".
        return if (s.length == 2) s else "0$s"
    }

	private fun toXorChars(s: String): CharArray {
		val chars = s.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].toInt() xor 0x5b).toChar()
		}
		return chars
	}

	private fun decodeChars(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 4
				1 -> 6
				2 -> 41
				3 -> 45
				4 -> 39
				5 -> 40
				else -> 91
			}
			chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
