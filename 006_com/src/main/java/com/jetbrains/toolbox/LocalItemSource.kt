/*
 * Presents a patch applier's app and directory as a BaseImageFeedItem. It exposes the app's
 * descriptor and builds a text summary of the applier's state.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import java.io.File

class LocalItemSource internal constructor(
	private val patchApplier: PatchApplier2,
	override val appDir: File
) : BaseImageFeedItem {
	override fun toString(): String {
		val sb = StringBuilder()
		// The label alternates table strings with the applier's app, outputDir and patchFiles, and
		// a parenthesis closes it.
		sb.append(strings[0])
		sb.append(patchApplier.app)
		sb.append(strings[2])
		sb.append(patchApplier.outputDir)
		sb.append(strings[1])
		sb.append(patchApplier.patchFiles)
		sb.append(')')
		return sb.toString()
	}

	/**
	 * This value is read once from patchApplier.app during construction, not on each access.
	 */
	override val descriptor: FeedItem2 = patchApplier.app.descriptor

	companion object {
		private val strings = buildStrings()

		// Decodes the packed string table; every chunk after the first is preceded by a char holding its length
		@Suppress("UNCHECKED_CAST")
		private fun buildStrings(): Array<String> {
			val result = arrayOfNulls<String>(3)
			var count = 0
			val blob = ""
			val length = blob.length
			// Only the first chunk length is fixed here; each later length is read from the char
			// just before that chunk.
			var chunk = 27
			var start = -1
			while (true) {
				start++
				result[count++] = decode(115, toChars(blob.substring(start, start + chunk)))
				start += chunk
				if (start >= length) break
				chunk = blob[start].code
			}
			return result as Array<String>
		}

		/**
		 * A one-char chunk gets an extra XOR with 0x2B before the shared per-index XOR in decode.
		 */
		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2)
				chars[0] = (chars[0].code xor 0x2B).toChar()
			return chars
		}

		private fun decode(seed: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val key = when (i % 7) {
					0 -> 42
					1 -> 83
					2 -> 58
					3 -> 97
					4 -> 120
					5 -> 74
					else -> 43
				}
				chars[i] = (chars[i].code xor (seed xor key)).toChar()
			}
			return String(chars).intern()
		}
	}
}
