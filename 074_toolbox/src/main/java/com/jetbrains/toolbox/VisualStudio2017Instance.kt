/*
 * Value holder for one Visual Studio instance's id, installation path, version and display name.
 * Equality and hashing cover all four fields, so equal instances hash alike and work as set
 * members or map keys. toString interleaves the fields with labels from an eight-slot table that
 * is decoded once from two packed strings.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(val instanceId: String, val installationPath: String, val installationVersion: String, val displayName: String) {
	override fun toString(): String {
		// Fields appear in the order id, path, version, name, preceded by table entries 4, 1, 2
		// and 5 in turn.
		return StringBuilder().append(strings[4]).append(instanceId).append(strings[1]).append(installationPath).append(strings[2]).append(installationVersion).append(strings[5]).append(displayName).append("").toString()
	}

	override fun hashCode(): Int {
		// This uses the 31-multiplier combination. With field hashes a, b, c and d, the result is
		// ((31a + b) * 31 + c) * 31 + d, so swapping two fields' values usually changes the hash.
		return (31 * (31 * (31 * instanceId.hashCode() + installationPath.hashCode()) + installationVersion.hashCode()) + displayName.hashCode())
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// The is check rejects null and other types, and the smart cast then allows access to
		// other's fields below.
		if (!(other is VisualStudio2017Instance)) return false

		// Strings are compared by content with ==, so two separately created instances with the
		// same four values are equal.
		return (instanceId == other.instanceId && installationPath == other.installationPath && installationVersion == other.installationVersion && displayName == other.displayName)
	}

	companion object {
		@JvmStatic
		private val strings: Array<String> = unpackStrings()

		private fun unpackStrings(): Array<String> {
			val result = Array(8) { "" }
			// count marks where the first string's chunks ended, so the second string fills the
			// slots from there.
			val count = unpack("", 11, 54, result, 0)
			unpack("", 10, 105, result, count)
			return result
		}

		// Decodes consecutive length-prefixed chunks of a packed string into target, starting at index start
		private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
			var count = start
			var length = firstLength
			var position = -1
			while (true) {
				position++
				target[count++] = decodeString(key, toXorChars(packed.substring(position, position + length)))
				position += length
				if (position >= packed.length) {
					return count
				}
				length = packed[position].code
			}
		}

		private fun toXorChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				// A single-character chunk gets one extra XOR with this class's constant before
				// decodeString runs.
				chars[0] = (chars[0].code xor 0x6e).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask cycles every 7 characters and is combined with the key before the XOR
				// is applied.
				val mask = when (index % 7) {
					0 -> 97
					1 -> 15
					2 -> 71
					3 -> 109
					4 -> 107
					5 -> 59
					else -> 110
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
