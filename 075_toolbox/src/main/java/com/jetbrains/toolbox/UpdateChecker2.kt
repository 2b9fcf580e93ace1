/*
 * Decides whether a release newer than the running version is on offer and packages that answer.
 * checkForUpdate reads the items from source and the update settings from settings, and asks
 * performSelectForLatest for a release. It then builds an object listing every item under
 * "available", passing that release to ItemStateWriter. The string table is filled from two blobs
 * in the companion's init before any message is needed.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.b.sU

import org.tinylog.a.W7

class UpdateChecker2(
	private val source: InstallationSource,
	private val settings: StateHolder,
	private val context: ToolboxContext,
	private val currentVersion: String)
{
	fun checkForUpdate():UpdateResult
	{
		val supportedReleases = source.getItems()
		val state = settings.getState().getUpdateSettings()
		val latestRelease = performSelectForLatest(currentVersion, supportedReleases, state)

		val update = JsonUtils.buildObject { writer ->
			JsonUtils.writeArray(writer, "available", supportedReleases, ItemStateWriter(latestRelease, null))
		}
		return UpdateResult(state.autoUpdate, latestRelease, update)
	}

	/**
	 * Keeps items whose names ToolboxUpdater can handle and whose quality level is at or below the
	 * configured one; for example, level 1 admits items at 0 and 1 but not 2. After sU.a is
	 * applied with ItemId's comparator, the item from sU.d is returned only when its title, parsed
	 * as a Version2, is strictly greater than currentVersion. An equal or older version gives
	 * null.
	 */
	private fun performSelectForLatest( currentVersion: String, items: List<ItemId>, filters: UpdateSettings):ItemId?
	{
		val item = items.filter {
			ToolboxUpdater.Companion.canHandle(it.getName()) && it.getRevisions().getQualityLevel() <= filters.qualityLevel
		}
		if (item.isEmpty())
		{
			W7.i.b(strings[6])
			return null
		}
		sU.a(item, ItemId.Companion.comparator())


		val latest = sU.d(item)
		val v1 = Version2(latest.getTitle())
		val v2 = Version2(currentVersion)
		run {

			if (v1.compareTo(v2) <= 0)
			{
				W7.i.b(strings[1] + latest.getTitle() + strings[3])
				return null
			}

			W7.i.b(strings[7] + latest.getTitle())
			return latest
		}
	}

	private fun loadDetails(settingsStore: SettingsStore, items: List<ItemId>): fR
	{
		return JsonUtils.buildObject { writer ->
			JsonUtils.writeArray(writer, "selected", items, ItemStateWriter(null, null))
		}
	}

	companion object
	{
		private val strings = arrayOfNulls<String>(8)

		init
		{
			// The second blob's strings go right after the first blob's, starting at the slot
			// count returned here.
			val count = decodeBlob("", 7, 0x24, 0)
			decodeBlob("", 31, 0x5B, count)
		}

		// Splits a blob into length-prefixed chunks, decodes each into strings and returns the next free slot
		private fun decodeBlob(blob: String, firstLength: Int, key: Int, start: Int): Int
		{
			var count = start
			var length = firstLength
			var index = -1
			while (true)
			{
				index++
				strings[count++] = decode(key, blob.substring(index, index + length))
				index += length
				if (index >= blob.length)
				{
					return count
				}
				length = blob[index].toInt()
			}
		}

		// Reverses the per-character XOR applied to a chunk
		private fun decode(key: Int, chunk: String): String
		{
			val chars = chunk.toCharArray()
			if (chars.size < 2)
			{
				chars[0] = (chars[0].toInt() xor 0x2B).toChar()
			}
			for (i in chars.indices)
			{
				val mask = when (i % 7)
				{
					0 -> 0x5D
					1 -> 0x3A
					2 -> 0x20
					3 -> 0x0E
					4 -> 0x29
					5 -> 0x3D
					else -> 0x2B
				}
				chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
