/*
 * Watches the application catalog for entries in one category and, when they change or a refresh
 * is forced, rescans the current user's registry hive for install locations of known feed items.
 * onModelChanged caches the filtered feed items in an atomic reference and only forwards an event
 * when that list differs. forwardEvent runs the scan and publishEntries on a launched coroutine
 * under a shared lock. Each valid location becomes a ProjectRecord carrying its matching feed item
 * plus every cached local entry. All message and path texts come from a companion table built once
 * at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.Version
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.h.vH
import org.tinylog.kotlin.Logger

class LocalToolsScanner(private val context: ItemInstallManager) : Listener() {

	/**
	 * Held across both scan and publish, so two events launched close together publish one after
	 * the other rather than interleaved.
	 */
	private val lock = ReentrantLock()
	private val localEntries = AtomicReference<List<FeedItem>>(emptyList())

	/** Called when the application model changes; refreshes when the local tool entries differ **/
	override fun onModelChanged(model: AppCatalog) {
		val tools = model.applications.filter {
			it.category == strings[23]
		}.map { it.feedItem }
		// List equality compares elements in order, so a repeat notification with the same entries
		// triggers no scan.
		if (tools != localEntries.get()) {
			localEntries.set(tools)
			forwardEvent(SourceChangeType.LOCAL_ENTRIES_CHANGED)
		}
	}

	override fun forceRefresh() {
		forwardEvent(SourceChangeType.FORCED_UPDATE)
	}

	private fun forwardEvent(changeType: SourceChangeType) {
		CoroutineLauncher.launch {
			lock.withLock {
				publishEntries(changeType, scanInstalledGames())
			}
		}
	}

	/** Scans the registry for installed tools and returns their project records **/
	private fun scanInstalledGames(): List<ProjectRecord> {
		val installedGames = ArrayList<ProjectRecord>()
		// Off Windows no scan happens and an empty list is published.
		if(!PlatformInfo.isWindowsOs)
			return installedGames
		val installedTools = context.feedItems()

		val mainVersion = Version(strings[12])
		val registryPath = strings[8]
		val hive = RegistryHive.RegistryHive_HKCU
		for (keyName in PathProviders.subKeyNames(hive, registryPath)) {
			// Registry keys without exactly one matching installed feed item are logged and
			// skipped.
			val feedItem = FileUtils.findUniqueFeedItemById(installedTools, strings[22] + keyName)
			if (feedItem == null) {
				Logger.info(strings[29] + keyName + strings[19])
				continue
			}
			// The key name parsed as a Version picks the subpath: a key at or above strings[12]
			// uses the strings[0] suffix, any lower key uses strings[20].
			val isLessOrEqual = mainVersion <= Version(keyName)
			val basePath = if (isLessOrEqual){
				"${registryPath}\\${keyName}${strings[0]}"
			} else {
				"${registryPath}\\${keyName}${strings[20]}"
			}
			for (valueName in PathProviders.valueNames(hive, basePath)) {
				var installLocation = PathProviders.readString(
					hive,basePath, valueName
				)
				// indexOf("") returns 0, so on the newer path nothing is trimmed; on the older
				// path text before the marker is dropped only when the marker appears after
				// position 0.
				val suffixBuild = installLocation.indexOf(
					if(isLessOrEqual) "" else strings[26],0, ignoreCase = false
				)
				if (suffixBuild > 0) installLocation = installLocation.drop(suffixBuild)
				if (!installLocation.startsWith(strings[6], ignoreCase = true)) {
					Logger.info(strings[21] + valueName + strings[4] + basePath + strings[27])
					continue
				}

				val normalizedPath = FileUtils.normalizeSeparators(installLocation)
				if (installLocation != normalizedPath) {
					Logger.info(strings[2] + installLocation + strings[16] + normalizedPath)
				}

				val installLocationPath = File(normalizedPath)

				// Relative and missing locations are logged and skipped, so each record points at
				// an existing absolute path.
				if (!installLocationPath.isAbsolute) {
					Logger.info(strings[15] + normalizedPath + strings[11] + valueName + strings[9] + basePath + strings[13])
					continue
				}

				if (!installLocationPath.exists()) {
					Logger.info(strings[17] + normalizedPath + strings[28] + valueName + strings[9] + basePath + strings[5])
					continue
				}

				// newest modification time of the location and its companion files
				var lastModified = installLocationPath.lastModified()
				// Keeps the newest time; a missing companion file reports 0 and never wins, e.g.
				// location 1000 and one companion at 1500 gives 1500.
				listOf(strings[1], strings[31], strings[32]).forEach { suffix ->
					val lastModifiedFile = File(installLocationPath.canonicalPath + File.separator + vH.g(installLocationPath) + suffix).lastModified()
					if (lastModifiedFile > lastModified) lastModified = lastModifiedFile
				}

				Logger.a(strings[10] + installLocationPath.absolutePath + strings[18] + JsonUtils.formatInstant(Instant.ofEpochMilli(lastModified)))
				val record = ProjectRecord(
					vH.g(installLocationPath),
					installLocationPath.absolutePath,
					installLocationPath.absolutePath,
					Instant.ofEpochMilli(lastModified)
				)
				record.addItem(ToolboxItem.FACTORY.fromFeedItem(feedItem, ""))
				// Reads the cache at this moment, so records may include entries from a model
				// change that arrived mid-scan.
				for (localEntry in localEntries.get()) {
					record.addItem(ToolboxItem.FACTORY.fromFeedItem(localEntry, ""))
				}
				installedGames.add(record)
			}
		}
		return installedGames
	}

	companion object {
		/**
		 * Built once at class initialisation, holding 33 entries indexed 0 to 32.
		 */
		private val strings: Array<String> = decodeStrings()

		/** Decodes the two packed string blocks; each chunk is prefixed by its length **/
		private fun decodeStrings(): Array<String> {
			val strs = Array(33) { "" }
			var i = 0
			var data = ""
			var chunkLength = '6'.code
			var index = 0
			while (true) {
				// The first block uses key 2, the second key 36; after each chunk the next
				// character's code gives the following chunk's length.
				strs[i++] = decode(2, toChars(data.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= data.length) break
				chunkLength = data[index].code
				index++
			}
			data = ""
			chunkLength = 4
			index = 0
			while (true) {
				strs[i++] = decode(36, toChars(data.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= data.length) break
				chunkLength = data[index].code
				index++
			}
			return strs
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x1d).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (position in chars.indices) {
				// Masks cycle every seven characters, e.g. position 8 gives mask 84, and with key
				// 2 that character is XORed with 86.
				val mask = when (position % 7) {
					0 -> 113
					1 -> 84
					2 -> 70
					3 -> 24
					4 -> 34
					5 -> 103
					else -> 29
				}
				chars[position] = (chars[position].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
