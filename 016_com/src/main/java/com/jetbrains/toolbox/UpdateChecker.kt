/*
 * Decides whether a newer build should be offered and packages that decision. checkForUpdate reads
 * the entries from the repository and the update settings from the state holder, picks the
 * highest-version entry that passes the filter and the quality limit, and keeps it only if it is
 * newer than the current version. It then passes buildObject a block that creates the download
 * task from that entry, the HTTP client and the settings holder, and wraps flag, entry and task in
 * an UpdateCheckResult.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import org.tinylog.a.W8

class UpdateChecker(private val repository: ConfigSource, private val settings: StateHolder2, private val httpClient: DefaultSettings, private val currentVersion: String)
{

	fun checkForUpdate() : UpdateCheckResult
	{
		val availableUpdates = repository.entries()
		// Read once, so the same settings drive both the filtering and the auto-update flag in the
		// result.
		val settings: UpdateSettings = this.settings.state().updateSettings()

		val update = selectLatestUpdate(currentVersion, availableUpdates, settings)
		// The task is set up even when update is null, so ResolvedUpdate receives the null entry
		// in that case.
		val task = buildObject { createDownloadTask(ResolvedUpdate(update, httpClient, this.settings), availableUpdates) }
		return UpdateCheckResult(settings.isAutoUpdate, update, task)
	}

	private fun selectLatestUpdate(currentVersion: String, availableUpdates: List<EntryPath>, settings: UpdateSettings): EntryPath?
	{
		// With qualityLevel 1, entries of quality 0 and 1 stay and quality 2 is dropped; the id
		// must also pass the default filter.
		val versionsAvailable = availableUpdates.filter { entry -> EntryFilter.Default.accepts(entry.id) && entry.versionInfo.quality <= settings.qualityLevel }
		if (versionsAvailable.isEmpty())
		{
			W8.i.b(strings[5])
			return null
		}

		// Sorting ascending and taking the last gives the highest version; sortedWith is stable,
		// so among equal versions the one listed last wins.
		val update = versionsAvailable.sortedWith(EntryPath.comparators.byVersion()).last()
		val updateVersion = VersionNumber(update.displayName)
		val current = VersionNumber(currentVersion)
		// An equal version counts as no update, so only a strictly newer build is returned; both
		// sides are compared as VersionNumber, not as raw strings.
		if (updateVersion <= current)
		{
			W8.i.b(strings[0] + update.displayName + strings[7])
			return null
		}

		W8.i.b(strings[1] + update.displayName)
		return update
	}

	private fun createDownloadTask(resolvedUpdate: ResolvedUpdate, availableUpdates: List<EntryPath>): fR
	{
		return buildObject(ItemMapSerializer(resolvedUpdate, availableUpdates))
	}

	companion object
	{

		// String constants are kept XOR-encoded and decoded when the class is loaded.
		private val strings: Array<String> = Array(8) { "" }.also { table ->
			val next = readSegment(table, 0, "", 47, 1)
			// Continues at the index returned by the first segment, filling the remaining slots of
			// the eight.
			readSegment(table, next, "", 14, 125)
		}

		private fun readSegment(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int
		{
			var index = start
			var length = firstLength
			var pos = -1
			while (true)
			{
				pos++
				table[index++] = decodeString(key, toChars(data.substring(pos, pos + length)))
				pos += length
				if (pos >= data.length)
				{
					return index
				}
				length = data[pos].code
			}
		}

		private fun toChars(s: String): CharArray
		{
			val chars = s.toCharArray()
			if (chars.size < 2)
			{
				chars[0] = (chars[0].code xor 6).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String
		{
			for (i in chars.indices)
			{
				val mask = when (i % 7)
				{
					0 -> 42
					1 -> 126
					2 -> 39
					3 -> 80
					4 -> 22
					5 -> 92
					else -> 6
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
