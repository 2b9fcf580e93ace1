/*
 * Base for channels that remember the file name they generate for each item. writeDesktopEntry
 * stores the name in a cache file inside the item's root directory, and readDesktopEntry recovers
 * it once and then deletes that cache. Subclasses supply the lifecycle handlers and the naming
 * rule through buildFileName. prepareFeedItem clears the cache and marker files from a base
 * directory.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class CachingChannel(
	private val settings: SettingsRepository
) : ApplicationScope() {
	abstract override suspend fun onItemAdded(item: AppItem)

	abstract override suspend fun onItemChanged(item: AppItem, previous: AppItem)

	abstract override suspend fun onItemRemoved(item: AppItem)

	abstract override suspend fun onItemFinished(item: AppItem)

	abstract override suspend fun onItemRetried(item: AppItem)

	protected fun writeDesktopEntry(item: AppItem): String {
		val name = buildFileName(item, getAppName(item))
		getCacheFile(File(item.rootDir)).writeText(name)
		return name
	}

	protected fun readDesktopEntry(item: AppItem): String {
		val file = getCacheFile(File(item.rootDir))
		// The cached name is used only if the file exists and is under 1024 bytes. Otherwise the
		// name is rebuilt from the item, so a missing or oversized cache still yields a path.
		val content = if (file.exists() && file.length() < 1024)
			file.readText()
		else buildFileName(item, getAppName(item))
		// The cache is deleted in either case, so a second read falls back to buildFileName.
		file.delete()
		return content
	}

	protected open fun getAppName(item: AppItem) = item.feedItem.appName
	protected fun getDisplayName(item: AppItem): String {
		val settings = settings.loadSettings(item)
		return settings?.name ?: ""
	}

	override fun prepareFeedItem(baseImageFeedItem: ApplyListener) {
		val baseDir = baseImageFeedItem.baseDir
		getCacheFile(baseDir).delete()

		val feedImageRepository = AppItem.markerFile(baseDir)
		if (feedImageRepository.exists())
			feedImageRepository.delete()
	}

	protected abstract fun buildFileName(item: AppItem, baseName: String): String

	private fun getCacheFile(baseDir: File) =
		File(baseDir, strings[2])

	open fun onCleared() {
	}

	companion object {
		private val strings = decodeStrings(5, "", 17, 110, "", 4, 24, 0x5f, intArrayOf(122, 109, 24, 63, 116, 99, 95))
	}
}

/**
 * Rebuilds a table of masked string constants stored as two parts of length-prefixed chunks.
 */
internal fun decodeStrings(
	count: Int,
	firstPart: String,
	firstLength: Int,
	firstKey: Int,
	secondPart: String,
	secondLength: Int,
	secondKey: Int,
	singleCharMask: Int,
	keys: IntArray,
): Array<String> {
	val result = arrayOfNulls<String>(count)
	var index = 0
	for ((part, initialLength, key) in listOf(
		Triple(firstPart, firstLength, firstKey),
		Triple(secondPart, secondLength, secondKey),
	)) {
		var length = initialLength
		var offset = 0
		// The first chunk of each part has the length passed in, and each later chunk is preceded
		// by one char whose code is its length. A one-char chunk gets an extra XOR with
		// singleCharMask, then every char is XORed with key xor keys[i % 7].
		while (true) {
			val chars = part.substring(offset, offset + length).toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor singleCharMask).toChar()
			}
			for (i in chars.indices) {
				chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
			}
			result[index++] = String(chars).intern()
			offset += length
			if (offset >= part.length) break
			length = part[offset].code
			offset++
		}
	}
	@Suppress("UNCHECKED_CAST")
	return result as Array<String>
}
