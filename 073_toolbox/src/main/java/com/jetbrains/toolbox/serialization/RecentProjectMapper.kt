/*
 * Builds a Project from an AppEntry. It combines a key made of a table prefix and the entry's
 * path, a ProjectInfo filled from the entry's fields with lastModified in epoch milliseconds, the
 * entry's open items, and a tag picked from those items. The companion's four-entry string table
 * is built once at class initialization, and only entry 1 is read here.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.AppEntry

class RecentProjectMapper {
	private companion object Companion {
		private val strings: Array<String> = decodeStrings()

		// Decodes the string table: two segments of chunks, each chunk's length stored after the previous one
		@Suppress("UNCHECKED_CAST")
		private fun decodeStrings(): Array<String> {
			val result = arrayOfNulls<String>(4)
			var index = 0
			var data = ""
			var length = data.length
			var chunkLength = 7
			var position = -1
			var key = 42
			var lastSegment = false
			while (true) {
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
					chunkLength = 7
					position = -1
					key = 36
					lastSegment = true
				}
			}
			return result as Array<String>
		}

		private fun prepare(chunk: String): CharArray {
			val chars = chunk.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x6e).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 111
					1 -> 122
					2 -> 89
					3 -> 119
					4 -> 95
					5 -> 99
					else -> 110
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	/**
	 * Entries with equal paths yield equal keys.
	 */
	fun getPathKey(project: AppEntry): String {
		return strings[1] + project.path
	}

	fun toRecentProject(project: AppEntry, theme: Theme): Project {
		val list = project.openItems
		// Searching the reversed view means the last item whose itemId and channelId both match
		// project.state wins.
		val recentToolEntry: ToolEntry? = list.asReversed().firstOrNull<ToolEntry> {
			it.itemId == project.state.itemId && it.channelId == project.state.channelId
		}
		// Falls back to the last item's key, then to an empty string: for items [A, B], a state
		// matching A gives A.key, a state matching neither gives B.key, and no items give an empty
		// tag.
		val tag: String = recentToolEntry?.key ?: list.lastOrNull<ToolEntry>()?.key ?: ""
		return Project(
			getPathKey(project),
			ProjectInfo(
				project.name,
				project.path, project.expanded,
				project.version, project.timestamp.toEpochMilli(),
				project.infos,
				project.resolveIcon(theme)),
			project.openItems,
			tag
		)
	}
}
