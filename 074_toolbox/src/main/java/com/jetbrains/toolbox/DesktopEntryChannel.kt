/*
 * Keeps launcher entry files for app items in one launcher directory. Adding, changing or retrying
 * an item rewrites its entry. Finishing an item deletes the entry whose path was cached earlier
 * and then writes the launcher script. Both paths skip items with an empty binary.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryChannel(
	private val launcherDirectory: String,
	settings: SettingsRepository
) : CachingChannel(settings) {
	/**
	 * Creates the launcher directory if it is missing; a failure is only logged and is not
	 * rethrown.
	 */
	init {
		val dir = File(launcherDirectory)
		if (!dir.exists()) {
			try {
				dir.mkdir()
			} catch (lt: Throwable) {
				Logger.d(lt)
			}
		}
	}

	override val name: String
		get() = strings[7]

	override suspend fun onItemAdded(item: AppItem) {
		createDesktopEntry(item)
	}

	override suspend fun onItemChanged(item: AppItem, previous: AppItem) {
		createDesktopEntry(item)
	}

	override suspend fun onItemRemoved(item: AppItem) {

	}

	override suspend fun onItemFinished(item: AppItem) {
		val bin = item.feedItem.availableArtifacts.binary
		if (bin.isEmpty()) {
			return
		}
		val fileName = readDesktopEntry(item)
		val entry = File(fileName)
		if (entry.exists()) {
			// A failed delete is reported through ErrorReporter.throwWrapped with the path
			// appended.
			if (!entry.delete()) {
				ErrorReporter.throwWrapped("${strings[16]}$fileName.")
			}
			writeLauncherScript()
		}
	}


	override suspend fun onItemRetried(item: AppItem) {
		createDesktopEntry(item)
	}

	override fun buildFileName(item: AppItem, baseName: String): String {
		// The channel suffix is empty for one channel and loses its first two characters when the
		// channel starts with a given prefix. In all other cases it is the channel itself,
		// appended after the scope id, or after baseName when there is no scope.
		val displayName = if (item.currentChannel == strings[20]) ""
		else if (item.currentChannel.startsWith(strings[10])) item.currentChannel.drop(2)
		else item.currentChannel

		val packageIdentifier = item.feedItem.scope
		val idSuffix = if (packageIdentifier != null) packageIdentifier.id else baseName
		val entryName = idSuffix + displayName + strings[25]
		return File(this.launcherDirectory, entryName).absolutePath
	}

	private fun registerDesktopFile(desktopFilePath: String, startUpWMClass: String) {
		InstallDirScanner.forEachPropsFile(
			cleaner = events,
			action = FileExistsLogger(desktopFilePath, startUpWMClass)
		)
	}

	private fun createDesktopEntry(item: AppItem) {
		val profile = item.feedItem
		val bin = profile.availableArtifacts.binary
		if (bin.isEmpty()) {
			return
		}
		// The entry's path is cached first, so that onItemFinished can later find and delete this
		// same file.
		val fileName = writeDesktopEntry(item)
		val entry = File(item.rootDir, strings[9])
		if (entry.exists()) {
			entry.delete()
		}
		val icon = File(item.imagesDir.directory, strings[22])
		decodeIconIfChanged(profile, icon)?.let {
			icon.writeBytes(it)
		}
		val executablePath = FileUtils.resolveWithinRoot(File(item.rootDir), bin)
		var displayName = getDisplayName(item)
		// With no stored display name, the app name is used, followed by the channel label unless
		// the item is on one particular channel.
		if (displayName.isEmpty()) {
			displayName = item.feedItem.appName
			if (item.currentChannel != strings[23])
				displayName += " ${item.feedItem.channel.label}"
		}
		val packageIdentifier = profile.scope;
		val idSuffix = packageIdentifier?.id ?: strings[13]
		registerDesktopFile(fileName, idSuffix)
		val fields = mutableMapOf<String, String?>(
			strings[12] to displayName,
			strings[0] to icon.absolutePath,
			strings[4] to idSuffix,
			strings[2] to profile.description,
			strings[24] to "\"${executablePath.absolutePath}${strings[8]}",
			strings[26] to strings[6],
			strings[21] to strings[19],
			strings[5] to strings[3],
			strings[17] to strings[14],
		)
		// Extra entries are added last, so they overwrite any built-in field with the same key.
		profile.availableArtifacts.extraEntries?.let { extras ->
			fields.putAll(extras.asSequence().map { it.key to it.value.toString() })
		}
		writeDesktopFile(fileName, fields)
	}

	companion object {
		private val strings = decodeStrings(28, "", 4, 7, "", 7, 56, 5, intArrayOf(7, 28, 93, 25, 53, 116, 5))
	}
}
