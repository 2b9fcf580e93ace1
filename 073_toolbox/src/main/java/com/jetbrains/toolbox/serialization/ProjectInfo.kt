/*
 * Holds one project's name, full path, favorite flag, display path, last-modified time, RepoSpec
 * list and icon URL as an immutable data class. The companion's writeSelf passes the seven
 * properties to the output in declaration order with indices 0 to 6. The hidden constructor
 * rebuilds an instance from a bitmask whose bit n stands for that same index n. toString and that
 * constructor read their text from a string table the companion builds once, when it is
 * initialized.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import kotlin.az
import kotlin.n9
import kotlin.oq

@FA
data class ProjectInfo(
	val name: String,
	@Fz("full_path")
	val fullPath: String,
	@Fz("is_favorite")
	val favorite: Boolean,
	@Fz("display_path")
	val displayPath: String,
	@Fz("last_modified")
	val lastModified: Long,
	@Fz("vcs_info")
	val vcsInfo: List<RepoSpec>,
	@Fz("icon_url")
	val iconUrl: String
) {
	// Used by the serializer; each bit of seen1 marks a decoded field, a missing one fails
	@n9(a = "This synthesized declaration should not be used directly", b = oq(a = "", b = []), c = az.HIDDEN)
	constructor(
		seen1: Int,
		name: String?,
		@Fz("full_path") fullPath: String?,
		@Fz("is_favorite") favorite: Boolean,
		@Fz("display_path") displayPath: String?,
		@Fz("last_modified") lastModified: Long,
		@Fz("vcs_info") vcsInfo: List<RepoSpec>?,
		@Fz("icon_url") iconUrl: String?,
		serializationConstructorMarker: Ht?
	) : this(
		if ((seen1 and 1) == 0) throw bm(strings[18]) else name!!,
		if ((seen1 and 2) == 0) throw bm(strings[10]) else fullPath!!,
		if ((seen1 and 4) == 0) throw bm(strings[6]) else favorite,
		if ((seen1 and 8) == 0) throw bm(strings[11]) else displayPath!!,
		if ((seen1 and 0x10) == 0) throw bm(strings[17]) else lastModified,
		if ((seen1 and 0x20) == 0) throw bm(strings[21]) else vcsInfo!!,
		if ((seen1 and 0x40) == 0) throw bm(strings[14]) else iconUrl!!
	)

	/**
	 * Alternates seven labels from the string table with the property values in declaration order;
	 * the trailing empty append adds nothing.
	 */
	override fun toString(): String {
		return StringBuilder().append(strings[5]).append(name).append(strings[13]).append(fullPath)
			.append(strings[7]).append(favorite).append(strings[20]).append(displayPath)
			.append(strings[8]).append(lastModified).append(strings[19]).append(vcsInfo)
			.append(strings[1]).append(iconUrl).append("").toString()
	}

	companion object Companion {
		private val strings: Array<String> = decodeStrings()

		@JvmStatic
		fun writeSelf(self: ProjectInfo, output: Gl, serialDesc: FL) {
			// Index n here pairs with bit 1 shl n in the hidden constructor, e.g. lastModified at
			// index 4 with 0x10, so changing the order on one side only breaks the round trip.
			output.a(serialDesc, 0, self.name)
			output.a(serialDesc, 1, self.fullPath)
			output.a(serialDesc, 2, self.favorite)
			output.a(serialDesc, 3, self.displayPath)
			output.a(serialDesc, 4, self.lastModified)
			// Only the list is passed with an element serializer, Gt wrapping RepoSpecSerializer;
			// the other six properties go through the two-index-and-value form.
			output.a(serialDesc, 5, Gt(RepoSpecSerializer), self.vcsInfo)
			output.a(serialDesc, 6, self.iconUrl)
		}

		// Decodes the string table: two segments of chunks, each chunk's length stored after the previous one
		@Suppress("UNCHECKED_CAST")
		private fun decodeStrings(): Array<String> {
			val result = arrayOfNulls<String>(22)
			var index = 0
			var data = ""
			var length = data.length
			var chunkLength = 11
			var position = -1
			var key = 48
			var lastSegment = false
			while (true) {
				// Position starts at -1 so the first chunk begins at 0; each later increment steps
				// over the length character that ends the previous chunk.
				position++
				val chunk = data.substring(position, position + chunkLength)
				result[index++] = decode(key, prepare(chunk))
				position += chunkLength
				if (position < length) {
					chunkLength = data[position].code
				} else if (lastSegment) {
					break
				} else {
					data = ""
					length = data.length
					chunkLength = 14
					position = -1
					key = 99
					lastSegment = true
				}
			}
			return result as Array<String>
		}

		private fun prepare(chunk: String): CharArray {
			val chars = chunk.toCharArray()
			// Only single-character chunks get this extra xor with 0x1d before the shared decode.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x1d).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask repeats every seven characters and each character is xored with key xor
				// mask; since xor undoes itself, applying this twice restores the input.
				val mask = when (index % 7) {
					0 -> 112
					1 -> 93
					2 -> 107
					3 -> 39
					4 -> 6
					5 -> 86
					else -> 29
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
