/*
 * Decides whether a newer application build is available and wraps the answer in an UpdateCheck.
 * check reads the feed and the current settings. selectLatest filters the feed and picks the
 * newest acceptable descriptor, and collectReleases builds the ordered list of known platform
 * versions. Log messages come from a table decoded when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ProjectSettings2
import com.jetbrains.toolbox.serialization.UpdateSettings
import com.jetbrains.toolbox.serialization.Version
import org.tinylog.kotlin.Logger

class UpdateChecker2(private val source: FeedSource,
					 private val provider: SnapshotProvider,
					 private val loader: CapabilityFilter,
					 private val currentVersion: String) {

	fun check(): UpdateCheck {
		val feed = source.getItems()

		val settings: UpdateSettings = provider.getSnapshot().getUpdateSettings()
		val latest = selectLatest(currentVersion, feed, settings)
		// This value becomes UpdateCheck's updateEnabled flag.
		var isApplicationSubtype = settings.getInstallAutomatically()
		var isNeedsToUpdate = latest != null
		val targetVersion = latest?.build
		val whatsNew = latest?.whatsNew
		// A null requirement list from the filter becomes an empty list, and so does the case with
		// no newer build.
		val requirements = if (latest != null) loader.getFeedRequirements(latest) ?: emptyList() else emptyList()
		val applicationDescriptors: ItemBundle2 = collectReleases(provider.getSnapshot(), feed)
		val result = VersionCheckMessage(isNeedsToUpdate, targetVersion, whatsNew, false, requirements, applicationDescriptors)
		return UpdateCheck(isApplicationSubtype, latest, result)
	}

	private fun selectLatest(d: String, feed: List<AppDescriptor>, update: UpdateSettings): AppDescriptor? {
		val validItems = ArrayList<AppDescriptor>()
		for (item in feed) {
			// Keeps items that pass the type check and whose platform order does not exceed the
			// configured one. With a configured order of 2, items of order 1 and 2 stay and an
			// item of order 3 is dropped.
			if (ItemUpdater.typeChecker.isApplicationType(item.id) && item.platformVersionInfo.order <= update.getSettings().getVersionInfo().order) {
				validItems.add(item)
			}
		}

		if (validItems.isEmpty()) {
			Logger.info(S[6])
			return null
		}

		// The last element under AppDescriptor.comparator() is the greatest in that ordering and
		// is taken as the newest.
		val descriptor = validItems.sortedWith(AppDescriptor.comparator()).last()
		val latestBuild = Version(descriptor.build)
		val currentBuild = Version(d)
		// Equal builds also return null, so only a strictly greater build counts as an update.
		if (latestBuild <= currentBuild) {
			Logger.info(S[3] + descriptor.build + S[7])
			return null
		}

		Logger.info(S[5] + descriptor.build)
		return descriptor
	}

	private fun collectReleases(b: ProjectSettings2, feed: List<AppDescriptor>): ItemBundle2 {
		val uninstalledVersion = b.getUpdateSettings().getSettings().getVersionInfo()

		// associate keeps the last item when two items share a platform build.
		val appIdToDescriptor = feed.filter { ItemUpdater.typeChecker.isApplicationType(it.id) }
			.associate { it.platformBuild to it.platformVersionInfo }
		// The configured version is added only when its order is nonzero, its label is non-empty
		// and no entry already uses that key, so feed data wins on conflicts.
		val merged = if (uninstalledVersion.order != 0
			&& uninstalledVersion.label.length > 0
			&& !appIdToDescriptor.containsKey(uninstalledVersion.order)) {
			appIdToDescriptor + (uninstalledVersion.order to uninstalledVersion)
		} else {
			appIdToDescriptor
		}

		// Sorting by key fixes the output order. For example, keys 3 and 1 plus a configured 2
		// yield the values in the order 1, 2, 3.
		return ItemBundle2(merged.toSortedMap().values.toList())
	}

	companion object {
		private val S: Array<String> = decodeAll()

		// Rebuilds the string table from its two packed, length-prefixed segments.
		private fun decodeAll(): Array<String> {
			val strings: Array<String> = Array(9) { "" }
			val next = unpack("", '\b'.code, 124, strings, 0)
			unpack("", '\r'.code, 10, strings, next)
			return strings
		}

		private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String>, start: Int): Int {
			var index = start
			var chunkLength = firstLength
			var pos = -1
			while (true) {
				pos++
				into[index++] = decode(key, prepare(packed.substring(pos, pos + chunkLength)))
				pos += chunkLength
				if (pos >= packed.length) {
					return index
				}
				chunkLength = packed[pos].code
			}
		}

		private fun prepare(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x44).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 10
					1 -> 64
					2 -> 89
					3 -> 98
					4 -> 47
					5 -> 10
					else -> 68
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
