package com.jetbrains.toolbox

import java.io.File

abstract class CachedItemProcessor(private val settings: SettingsStore) : ItemProcessor() {

    abstract override suspend fun onItemAdded(item: InstalledItem)

    abstract override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem)

    abstract override suspend fun onItemRemoved(item: InstalledItem)

    abstract override suspend fun onItemDeleted(item: InstalledItem)

    abstract override suspend fun onItemUpdated(item: InstalledItem)

    /**
     * Writes a string to be cached for an updated [item].
     *
     * @param item An [InstalledItem].
     * @return The string written to the cache file.
     */
    protected fun writeItemText(item: InstalledItem): String {
        val text = resolveFilePath(item, getItemBaseName(item))
        getCacheFile(File(item.installPath)).writeText(text)
        return text
    }

    /**
     * Reads a string contents to be cached for an updated [item].
     *
     * @param item An [InstalledItem].
     * @return The cached string, or a newly resolved one.
     */
    protected fun readItemText(item: InstalledItem): String {
        val cacheFile = getCacheFile(File(item.installPath))

        // Fall back to resolving the string when the cache file is missing or too large.
        val text = if (cacheFile.exists() && cacheFile.length() < 1024) cacheFile.readText()
        else resolveFilePath(item, getItemBaseName(item))

        cacheFile.delete()
        return text
    }

    /**
     * A function to resolve a file string to be cached.
     *
     * @param item An [InstalledItem].
     * @param baseName A base part of the name of the file.
     * @return The resolved string.
     */
    protected abstract fun resolveFilePath(item: InstalledItem, baseName: String): String

    /**
     * Resolves the name of the future file
     *
     * @param item - the [InstalledItem] to be considered.
     * @return The name of the generated file.
     */
    protected open fun getItemBaseName(item: InstalledItem) = item.settings.name

    /**
     * Gets the description for the item.
     *
     * @param item An [InstalledItem].
     * @return The text of the formatted description.
     */
    protected fun getItemDescription(item: InstalledItem): String {
        val itemSettings = settings.loadItemSettings(item)
        return itemSettings?.description ?: ""
    }

    /**
     * Cleans the directory from any leftovers.
     *
     * @param baseImageFeedItem a [FileLocation] of the folder to be cleaned.
     */
    override fun cleanup(baseImageFeedItem: FileLocation) {
        val itemDir = baseImageFeedItem.file

        // Cleaning up the cache file leftovers.
        getCacheFile(itemDir).delete()

        // Cleaning up the uninstaller leftovers.
        val uninstaller = InstalledItem.factory.getUninstallerFile(itemDir)
        if (uninstaller.exists()) {
            uninstaller.delete()
        }
    }

    /**
     * A hook with no default action.
     */
    open fun reset() { }

    private fun getCacheFile(dir: File) = File(dir, strings[4])

    companion object {
        /** Encoded strings of this class. */
        private val strings: Array<String> = (decodeStrings("", 15, 54) + decodeStrings("", 17, 4)).toTypedArray()

        // Each chunk after the first is preceded by a character holding its length.
        private fun decodeStrings(data: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var start = 0
            while (true) {
                result.add(decode(key, prepare(data.substring(start, start + length))))
                start += length
                if (start >= data.length) {
                    return result
                }
                length = data[start].code
                start++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 75
                    2 -> 22
                    3 -> 60
                    4 -> 16
                    5 -> 92
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
