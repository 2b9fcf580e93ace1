/*
 * Builds a list of projects on Windows by walking the product-code subkeys under one HKCU registry
 * path. Each subkey is matched to a primary item from the ItemManager, and each registry value
 * that yields an existing absolute path becomes a Project. onModelChanged keeps, in an
 * AtomicReference, the current items of channels whose id matches one table entry, and every
 * Project also receives item data for each of those items. A change there, or a call to refresh,
 * goes through notifyUpdate, which rebuilds _project_raw under a lock on a background task and
 * then reports the reason. Most text comes from the strings table built once in the companion
 * initializer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemData
import com.jetbrains.toolbox.model.Version2
import kotlin.concurrent.withLock
import kotlin.h.g
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

class RegistryProjectLoader(private val context: ItemManager) : ItemSource() {
	private val lock = ReentrantLock()
	/**
	 * Written by onModelChanged and read without the lock by collectProjects, so each build sees
	 * one whole list.
	 */
	private val projects = AtomicReference<List<FeedItem>>(emptyList())

	override fun onModelChanged(model: FeedState) {
		val remoteProjects = model.channels()
		val localProjects =
			remoteProjects
				.filter { it.currentChannelId == strings[26] }
				.map { it.currentItem }

		// List equality compares element by element, so a model with the same items starts no
		// rebuild.
		if (localProjects != projects.get()) {
			projects.set(localProjects)
			notifyUpdate(UpdateReason.LOCAL_ENTRIES_CHANGED)
		}
	}

	override fun refresh() {
		notifyUpdate(UpdateReason.FORCED_UPDATE)
	}

	private fun notifyUpdate(reason: UpdateReason) {
		// The lock keeps concurrent rebuilds from interleaving their writes to _project_raw, and
		// the notification runs only after the lock is released.
		Background.launch { this.lock.withLock { _project_raw = this.collectProjects() }; notifyProjectsUpdated(reason) }
	}

	private fun collectProjects(): List<Project> {
		val result = mutableListOf<Project>()
		// A non-Windows host returns an empty list, which still replaces _project_raw.
		if (!HostOs.current.isWindows()) return result
		val toolboxItems = this.context.primaryItems()
		val minimumRiderVersion = Version2(strings[15])
		val productCodesPath = strings[30]
		// Each subkey name is used both as a product code for the item lookup and as a version
		// below.
		for (productCode in WindowsRegistry.listRegistrySubKeys(RegistryHive.RegistryHive_HKCU, productCodesPath)) {
			val toolboxItem = findFeedItemById(toolboxItems, strings[32] + productCode)
			if (toolboxItem == null) {
				Logger.info(strings[27] + productCode + strings[1])
				continue
			}

			val riderVersion = Version2(productCode)
			// Codes at or above the minimum version read a different subkey suffix and skip marker
			// trimming.
			val withConfigKeys = minimumRiderVersion <= riderVersion

			val updateEntryRegistryKey = productCodesPath + "\\" + productCode + if (withConfigKeys) strings[6] else strings[21]
			for (updateEntryParameter in WindowsRegistry.listRegistryValueNames(RegistryHive.RegistryHive_HKCU, updateEntryRegistryKey)) {
				var projectPath = WindowsRegistry.readRegistryValue(RegistryHive.RegistryHive_HKCU, updateEntryRegistryKey, updateEntryParameter)
				val markerIndex = projectPath.a(if (withConfigKeys) "" else strings[8])
				// Only a positive index trims the value, so a result of zero or less keeps it
				// whole.
				if (markerIndex > 0) {
					projectPath = projectPath.d(markerIndex)
				}
				if (!projectPath.c(strings[20], true)) {
					Logger.info(strings[19] + updateEntryParameter + strings[2] + updateEntryRegistryKey + strings[16])
					continue
				}

				// The path is logged when normalization changes it, so the raw and normalized
				// forms can be compared.
				val normalizedProjectPath = normalizeSeparators(projectPath)
				if (projectPath != normalizedProjectPath) {
					Logger.info(strings[0] + projectPath + strings[23] + normalizedProjectPath)
				}

				val projectFile = File(normalizedProjectPath)
				if (!projectFile.isAbsolute) {
					Logger.info(strings[24] + normalizedProjectPath + strings[9] + updateEntryParameter + strings[22] + updateEntryRegistryKey + strings[3])
					continue
				}

				if (!projectFile.exists()) {
					Logger.info(strings[28] + normalizedProjectPath + strings[14] + updateEntryParameter + strings[22] + updateEntryRegistryKey + strings[11])
					continue
				}

				var lastChange = projectFile.lastModified()
				// File.lastModified returns 0 for a missing file, so an absent related file never
				// replaces the project file's own time.
				for (configurationFileName in listOf(strings[29], strings[25], strings[4])) {
					// take the newest modification time of the related files
					val otherLastChange = File("${projectFile.getCanonicalPath() + File.separator + g(projectFile) + configurationFileName}").lastModified()
					if (otherLastChange > lastChange) {
						lastChange = otherLastChange
					}
				}

				Logger.a(strings[12] + projectFile.getAbsolutePath() + strings[18] + JsonFormat.format(Instant.ofEpochMilli(lastChange)))
				val project = Project(
					g(projectFile),
					projectFile.getAbsolutePath(),
					projectFile.getAbsolutePath(),
					Instant.ofEpochMilli(lastChange))
				project.addItemData(ItemData.itemFactory.create(toolboxItem, ""))
				// The matched item comes first, then every item from the last model, so those
				// items repeat on every project.
				for (toolboxProduct in this.projects.get()) {
					project.addItemData(ItemData.itemFactory.create(toolboxProduct, ""))
				}

				result.add(project)
			}
		}

		return result
	}
	companion object {
		private val strings: Array<String>

		init {
			// count is shared across both blocks, so the second block fills the slots after the
			// first.
			val decoded = Array(33) { "" }
			var count = 0
			// two blocks of length-prefixed segments, each block decoded with its own key
			val blocks = arrayOf("", "")
			val firstLengths = intArrayOf('\u0013'.code, '\u0014'.code)
			val keys = intArrayOf(78, 127)

			for (block in blocks.indices) {
				val data = blocks[block]
				// The first segment length comes from firstLengths, and each later segment is
				// preceded by one char holding its length.
				var segmentLength = firstLengths[block]
				var index = -1
				while (true) {
					index++
					decoded[count++] = xorDecode(keys[block], toXorChars(data.substring(index, index + segmentLength)))
					index += segmentLength
					if (index >= data.length) break
					segmentLength = data[index].code
				}
			}

			strings = decoded
		}

		private  fun toXorChars(input: String): CharArray {
			val chars = input.toCharArray()
			if (chars.size < 2) {
				// Only single-char segments get this extra xor before the keyed pass.
				chars[0] = (chars[0].code xor 26).toChar()
			}

			return chars
		}

		private fun xorDecode(key: Int, encoded: CharArray): String {
			var nextChar = 0

			for (i in 0 until encoded.size) {
				// The block key is mixed with a repeating seven-step sequence chosen by nextChar,
				// and step six uses 26.
				encoded[i] = (encoded[i].code xor (key xor (when (nextChar++) {
					0 -> 52
					1 -> 98
					2 -> 83
					3 -> 38
					4 -> 103
					5 -> 21
					else -> 26
				}))).toChar()

				nextChar %= 7
			}

			// Interning makes equal decoded strings share one instance.
			return String(encoded).intern()
		}
	}
}
