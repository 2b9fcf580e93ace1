/*
 * Value holder for one Visual Studio instance with four string fields, implemented by hand in
 * data-class style. equals compares all four fields, and hashCode folds their hashes with a
 * multiplier of 31. toString interleaves labels from a string table with the field values. The
 * table is built once when the companion initializes, from two chunked blobs with different keys.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(instanceId: String, installationPath: String, displayName: String, version: String) {
	val instanceId: String = instanceId
	val installationPath: String = installationPath
	val displayName: String = displayName
	val version: String = version

	override fun toString(): String {
		val localStringBuilder = java.lang.StringBuilder()
		// Labels from table entries 6, 3, 4 and 5 precede instanceId, installationPath,
		// displayName and version, in that order.
		return localStringBuilder.append(strings[6]).append(instanceId).append(strings[3]).append(installationPath).append(strings[4]).append(displayName).append(strings[5]).append(version).append("").toString()
	}

	override fun hashCode(): Int {
		// Each step multiplies the running value by 31 before adding the next hash, so field order
		// matters. With field hashes a, b, c, d the result is 31³a + 31²b + 31c + d, wrapping on
		// Int overflow.
		var i = instanceId.hashCode()
		i = 31 * i + installationPath.hashCode()
		i = 31 * i + displayName.hashCode()
		return 31 * i + version.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// The class is final, so this check accepts only this exact type and rejects null.
		if (other !is VisualStudio2017Instance) return false
		val other2 = other as VisualStudio2017Instance
		// All four fields are compared, matching the fields hashCode uses, so equal instances hash
		// alike.
		return (this.instanceId == other2.instanceId && this.installationPath == other2.installationPath
		&& this.displayName == other2.displayName && this.version == other2.version)
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		// Splits two length-prefixed blobs into the string table, each blob with its own key.
		private fun unpackStrings(): Array<String> {
			// Eight slots hold every chunk from both blobs, filled in read order.
			val table = arrayOfNulls<String>(8)
			var count = 0
			var blob = ""
			var blobLength = blob.length
			var chunkLength = '\n'.code
			var key = 41
			var secondBlob = false
			var index = -1
			while (true) {
				index++
				table[count++] = decodeChars(key, prepareChars(blob.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < blobLength) {
					chunkLength = blob[index].code
					continue
				}
				if (secondBlob) {
					break
				}
				blob = ""
				blobLength = blob.length
				// The second blob opens with a chunk whose length is the code of '$', which is 36,
				// and it decodes with key 81.
				chunkLength = '$'.code
				index = -1
				key = 81
				secondBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		// Prepares an obfuscated string constant for decoding.
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			// Only a one-char chunk gets the extra XOR with 0x63.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x63).toChar()
			}
			return chars
		}

		// Decodes an obfuscated string constant with a position-dependent XOR mask.
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 72
					1 -> 124
					2 -> 76
					3 -> 115
					4 -> 96
					5 -> 121
					else -> 99
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

}
