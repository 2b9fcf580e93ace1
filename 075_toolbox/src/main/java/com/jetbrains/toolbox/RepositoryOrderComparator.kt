/*
 * Sorts app items by where their names sit in a list read from the helper's repository, and falls
 * back to the item factory's comparator when neither name is listed. The list is fetched and
 * converted again on every compare call. Its lookup key comes from a string table decoded once in
 * init.
 */
package com.jetbrains.toolbox

/**
 * Orders items by the positions of their names in the repository list;
 * when neither name is listed, the default item order is used.
 */
internal class RepositoryOrderComparator(private val sortHelper: SortHelper) : Comparator<AppItem> {
	override fun compare(list1: AppItem, list2: AppItem): Int = sortHelper.repository
		.a(strings[0])
		.map { asText(it) }
		.let {
			val packageName1 = sortHelper.getName(list1)
			val packageName2 = sortHelper.getName(list2)

			// Equal names compare as 0 before any lookup, so they stay tied.
			if (packageName1 == packageName2) 0
			else {
				val index1 = it.indexOf(packageName1)
				val index2 = it.indexOf(packageName2)

				if (index1 < 0 && index2 < 0)
					AppItem.factory.comparator.compare(list1, list2)
				else index2 - index1
			}
		}

	companion object {
		private var strings: Array<String> = arrayOf()

		// Decodes the string table.
		init {
			val src = ""
			val rs = Array(2) { "" }
			var index = 0
			var pos = -1
			var size = 6
			while (true) {
				pos++
				rs[index++] = decryptString(13, xorChars(src.substring(pos, pos + size)))
				pos += size
				if (pos < src.length) {
					size = src[pos].toInt()
				} else break
			}
			strings = rs
		}

		private fun xorChars(s: String): CharArray {
			val r = s.toCharArray()
				if (2 > r.size) {
				r[0] = (r[0].toInt() xor 0x56).toChar()
			}
			return r
		}

		private fun decryptString(key: Int, input: CharArray): String {
			for (idx in input.indices) {
				val ch = input[idx]
				val mask = when (idx % 7) {
					0 -> 0x78
					1 -> 0x1f
					2 -> 0x1c
					3 -> 0x13
					4 -> 0x03
					5 -> 0x1d
					else -> 0x56
				}
				input[idx] = (ch.toInt() xor (mask xor key)).toChar()
			}
			return String(input).intern()
		}
	}
}
