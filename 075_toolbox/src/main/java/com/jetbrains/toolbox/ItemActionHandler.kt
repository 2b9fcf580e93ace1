/*
 * Queues app items on per-key runners: each item's key picks a runner from the dispatcher, and
 * update, restart and replace add the item there with a string-table entry, while delete removes
 * that key's runner. The table is decoded once in the companion's init.
 */
package com.jetbrains.toolbox

class ItemActionHandler(
	private val store: Listener,
	private val dispatcher: ActionRunner
) {

	fun update(entry: AppItem) {
		dispatcher.get(entry.getKey()).addEntry(entry, strings[9])
	}

	fun delete(entry: AppItem) {
		dispatcher.remove(entry.getKey())
	}

	fun restart(entry: AppItem) {
		dispatcher.get(entry.getKey()).addEntry(entry, strings[10])
	}

	fun replace(
		original: AppItem,
		updated: AppItem,
		isUpdate: Boolean = true
	) {
		// The runner comes from the updated item's key; isUpdate only chooses which table entry
		// goes with it.
		dispatcher.get(updated.getKey()).addEntry(updated, if (isUpdate) strings[1] else strings[8])
	}

	companion object {
		private var strings: Array<String> = arrayOf()

		// Decodes the string table from two encoded sources, each with its own key.
		init {
			val rs = Array(11) { "" }
			var index = 0
			for ((source, firstSize, key) in listOf(Triple("", 4, 0x15), Triple("", 7, 0x4c))) {
				var pos = -1
				var size = firstSize
				// Example: pos starts at -1 and size at 4, so the first entry is source[0, 4); the
				// char at index 4 then gives the next length, and pos steps past it.
				while (true) {
					pos++
					rs[index++] = decryptString(key, xorChars(source.substring(pos, pos + size)))
					pos += size
					if (pos < source.length) {
						size = source[pos].toInt()
					} else break
				}
			}
			strings = rs
		}

		private fun xorChars(s: String): CharArray {
			val r = s.toCharArray()
				if (2 > r.size) {
				r[0] = (r[0].toInt() xor 0x78).toChar()
			}
			return r
		}

		private fun decryptString(key: Int, input: CharArray): String {
			for (idx in input.indices) {
				val ch = input[idx]
				// Each char is xored with a mask picked by its index modulo 7, combined with the
				// source's key.
				val mask = when (idx % 7) {
					0 -> 0x18
					1 -> 0x2e
					2 -> 0x4b
					3 -> 0x0f
					4 -> 0x34
					5 -> 0x48
					else -> 0x78
				}
				input[idx] = (ch.toInt() xor (mask xor key)).toChar()
			}
			return String(input).intern()
		}
	}

}
