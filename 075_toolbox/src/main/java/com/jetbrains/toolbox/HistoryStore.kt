/*
 * Keeps an ordered list of item identifiers and uses it to pick or order candidate AppItems. The
 * list is rebuilt by replaying recorded entries when the store is constructed. addEntry applies a
 * new entry to memory, appends it to the store and rewrites the file. If a replay or a save fails,
 * the history falls back to empty. findPreferred, findItem, groupByItems and selectDefault read
 * the list in order, so the front item wins.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W7

open class HistoryStore(private val file: File, private var store: fR) {
	/**
	 * Stamped records in the order they were replayed or added.
	 */
	private val entries = mutableListOf<StampedValue<String, ItemId>>()
	/**
	 * Derived by replaying entries: index 0 holds the most recently pushed item.
	 */
	private val items = mutableListOf<ItemId>()

	companion object {
		// Obfuscated string table, decoded once when the class is loaded
		private val strings: Array<String> = decodeStrings()
		private val noteEntries = strings[4]
		private val existingEntriesKey = strings[2]
		private val kindKey = strings[6]
		private val readKindKey = strings[7]
		private val sourceKey = strings[8]
		private val createdAtKey = strings[9]
		private val trashVersionValue = strings[22]
		private val upgradeValue = strings[17]
		private val downgradeValue = strings[29]
		private val pairClosingValue = strings[5]
		private val migrationValue = strings[15]
		private val resetMessage = strings[23]
		private val saveFailedMessage = strings[31]
		private val invalidKindMessage = strings[14]
		private val missingPairMessage = strings[20]
		private val mismatchPrefix = strings[1]
		private val mismatchInfix = strings[24]
		private val placePrefix = strings[19]
		private val placeSuffix = strings[27]
		private val noMatchMessage = strings[3]
		private val invalidItemMessage = strings[30]
		// Shared factory that opens stores from files.
		val instance = HistoryStoreFactory()

		private fun decodeStrings(): Array<String> {
			val table = Array(32) { "" }
			val count = decodeSegment("", '\t'.code, 28, table, 0)
			decodeSegment("", '\u001e'.code, 79, table, count)
			return table
		}

		// Each chunk is preceded by a char holding its length; the first length is passed in
		private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
			var index = start
			var length = firstLength
			var pos = 0
			while (true) {
				table[index++] = mixChars(key, prepareChars(data.substring(pos, pos + length)))
				pos += length
				if (pos >= data.length) return index
				length = data[pos].code
				pos++
			}
		}

		private fun prepareChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x3c).toChar()
			}
			return chars
		}

		private fun mixChars(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 56
					1 -> 50
					2 -> 99
					3 -> 118
					4 -> 50
					5 -> 96
					else -> 60
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	init {
		// Replays persisted entries so items matches the file before any public method runs.
		loadEntries()
	}

	/**
	 * Entries with an invalid source are skipped. The first entry whose replay throws discards the
	 * whole history: store becomes a fresh object, both lists are cleared, and loading stops.
	 */
	private fun loadEntries() {
		for (node in store.a(noteEntries).array) {
			val entry = node.obj
			val source = ItemId(entry.a(sourceKey).obj)
			if (!source.valid) {
				W7.i.a(invalidItemMessage)
				continue
			}
			val stamped = StampedValue(entry.a(readKindKey).string, source, JsonUtils.parseInstant(entry.a(createdAtKey).string))
			entries.add(stamped)
			try {
				applyEntry(stamped)
			} catch (t: Throwable) {
				W7.i.a(t.message)
				store = JsonUtils.buildObject()
				items.clear()
				entries.clear()
				return
			}
		}
	}

	fun addEntry(selectedItem: AppItem, kind: String, timestamp: Instant = Instant.now()) {
		// The reset kind wipes memory and store first, so the new entry is applied to an empty
		// history.
		if (kind == trashVersionValue) {
			store = JsonUtils.buildObject()
			items.clear()
			entries.clear()
		}
		val entry = StampedValue(kind, selectedItem.source, timestamp)
		// The entry is applied in memory first, then persisted, and only then recorded in entries.
		// Any failure in between resets memory and file to empty, and a failure while writing that
		// empty object is caught as well.
		try {
			applyEntry(entry)
			if (!store.d(existingEntriesKey)) {
				store.a(noteEntries, JsonUtils.arrayFrom())
			}
			store.a(noteEntries).arrayNode.a(JsonUtils.objectOf(
				sourceKey to entry.value.withHashedKey(),
				kindKey to entry.kind,
				createdAtKey to entry.timestamp
			))
			NodeFileStore.writeFile(file, store)
			entries.add(entry)
		} catch (t: Throwable) {
			W7.i.a(t, resetMessage)
			store = JsonUtils.buildObject()
			items.clear()
			entries.clear()
			try {
				NodeFileStore.writeFile(file, store)
			} catch (t: Throwable) {
				W7.i.d(t, "$saveFailedMessage$file")
			}
		}
	}

	/**
	 * Two kinds push the value to the front, and the two closing kinds pop the front. For example,
	 * with items [B, A], a closing entry for A removes B and leaves [A]. A mismatch with the last
	 * item is only reported. Fewer than two items, or an unknown kind, throws.
	 */
	private fun applyEntry(stamped: StampedValue<String, ItemId>) {
		when (stamped.kind) {
			upgradeValue -> items.add(0, stamped.value)
			downgradeValue -> items.add(0, stamped.value)
			else -> if (stamped.kind in listOf(pairClosingValue, migrationValue)) {
				if (items.size < 2) {
					throw Exception("$missingPairMessage$file")
				}
				items.removeAt(0)
				if (items.last() != stamped.value) {
					W7.i.a("$mismatchPrefix${items.last()}$mismatchInfix${stamped.value}")
				}
			} else throw Exception("$invalidKindMessage${stamped.kind}")
		}
	}

	fun findPreferred(names: List<AppItem>): AppItem? {
		// With fewer than two candidates there is nothing to choose between.
		if (names.size < 2) return null
		val last = findItem(names.first().displayName)
		if (last != null) {
			return names.firstOrNull { it.displayName == last.title }
		}
		return null
	}

	/**
	 * A null createdAt gives null != true, so the item passes. A createdAt in the past excludes
	 * it.
	 */
	fun findItem(name: String): ItemId? = items.firstOrNull { it.title != name && it.createdAt?.isBefore(Instant.now()) != true }

	/**
	 * Puts candidates matching items first, in items order, and keeps the rest in their original
	 * order after them. With items [X, Y] and names [y1, z, x1], the result is [x1, y1, z].
	 */
	fun groupByItems(names: List<AppItem>): List<AppItem> {
		if (names.size < 2) return names
		val unseen = names.toMutableList()
		val grouped = mutableListOf<AppItem>()
		items.forEach { currentItem ->
			val selected = unseen.filter { it.displayName == currentItem.title }
			grouped.addAll(selected)
			unseen.removeAll(selected)
			W7.i.a("$placePrefix${currentItem.name} ${currentItem.title}$placeSuffix")
		}
		grouped.addAll(unseen)
		return grouped
	}

	/**
	 * Returns the first candidate matching items in list order.
	 */
	open fun selectDefault(names: List<AppItem>): AppItem {
		if (items.isNotEmpty()) {
			for (item in items) {
				val found = names.firstOrNull { it.displayName == item.title }
				if (found != null) return found
			}
			W7.i.a(noMatchMessage)
		}
		// With no match, the last candidate is chosen and recorded with the reset kind, which
		// clears the history. An empty names list throws here.
		return names.last().also { addEntry(it, trashVersionValue) }
	}
}
