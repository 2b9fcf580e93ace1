/*
 * Base for handlers that write one file per item and remember the written path in a small cache
 * file inside the item's install directory. Subclasses supply buildFilePath. writeItemFile
 * computes and records the path, and readItemFile returns the recorded path, or rebuilds it, and
 * then deletes the record, so a write is expected before the matching read. Removing a base image
 * deletes that image's cache file and the factory's cache file for it.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class FileBackedHandler(private val channelSettings: SettingsStore) : ItemHandler() {

    abstract override suspend fun onItemAdded(item: InstalledTool)
    abstract override suspend fun onItemUpdated(item: InstalledTool, previous: InstalledTool)
    abstract override suspend fun onItemPrepared(item: InstalledTool)
    abstract override suspend fun onItemRemoved(item: InstalledTool)
    abstract override suspend fun onItemRestored(item: InstalledTool)

    protected fun writeItemFile(item: InstalledTool): String {
        // The title defaults to the display name. Writing overwrites any earlier record for the
        // same install directory.
        val path = buildFilePath(item, getItemTitle(item))
        cacheFileIn(File(item.installPath)).writeText(path)
        return path
    }

    protected fun readItemFile(item: InstalledTool): String {
        val cacheFile = cacheFileIn(File(item.installPath))
        // A missing record, or one of 1024 bytes or more, is ignored, and the path is rebuilt from
        // the item's current settings.
        val path = if (!cacheFile.exists() || cacheFile.length() >= 1024) {
            buildFilePath(item, getItemTitle(item))
        } else {
            cacheFile.readText()
        }
        // The record is deleted in both branches, so a second call always rebuilds the path.
        cacheFile.delete()
        return path
    }

    /**
     * Subclasses may override this to change the base name passed to buildFilePath.
     */
    protected open fun getItemTitle(item: InstalledTool): String {
        return item.settings.displayName
    }

    protected fun getItemDescription(item: InstalledTool): String {
        // Returns an empty string when there is no install config or no custom name, and callers
        // treat an empty result as unset.
        return channelSettings.findInstallConfig(item)?.customName ?: ""
    }

    override fun onBaseImageRemoved(baseImageFeedItem: PatchContext) {
        val fileName = baseImageFeedItem.file
        // The image's file is used as the directory that holds the cache record.
        cacheFileIn(fileName).delete()
        val cached = InstalledTool.FACTORY.cacheFileFor(fileName)
        if (cached.exists()) cached.delete()
    }

    protected abstract fun buildFilePath(item: InstalledTool, baseName: String): String

    // File inside the install directory that remembers the path written for the item
    private fun cacheFileIn(dir: File): File = File(dir, strings[4])

    /**
     * Does nothing by default, and subclasses may override it.
     */
    open fun onReset() {}

    companion object {
        /**
         * Holds five entries, and only index 4 is read in this class.
         */
        private val strings = buildStrings()

        /**
         * Only a one-character string gets an extra XOR with 80.
         */
        private fun splitChars(s: String): CharArray = s.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 80).toChar()
            }
        }

        /**
         * Each char is XORed with key ^ a value cycling every 7 positions. For example, i = 3 uses
         * key ^ 78. The result is interned.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            var i = 0
            var j = chars.size
            while (i < j) {
                chars[i] = (chars[i].code xor (key xor when(i % 7) {
                    0 -> 87
                    1 -> 18
                    2 -> 49
                    3 -> 78
                    4 -> 16
                    5 -> 71
                    else -> 80
                })).toChar()
                i++
            }
            return String(chars).intern()
        }

        // Decodes the string table in two passes, each with its own key
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 4
            var position = -1
            var key = 2
            var secondPass = false
            // The chunk format is the same as in the other handlers. The first pass uses key 2,
            // and the second uses a start length of 4 and key 125.
            while (true) {
                position++
                result[index++] = decryptString(key, splitChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondPass) break
                source = ""
                length = source.length
                chunkLength = 4
                position = -1
                key = 125
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
