/*
 * Base for stage handlers that keep one external file per installed item and remember where it
 * lives. writeEntry computes the path through the subclass's buildPath and stores it in a marker
 * file inside the item's key directory. readEntry returns the stored path, or recomputes it, and
 * then deletes the marker. When a feed item arrives, the marker and a sibling metadata file are
 * removed. Subclasses supply buildPath and the five lifecycle hooks.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class SettingsPage(private val settings: ChannelSettings) : ItemStageHandler() {
    override fun onFeedItem(baseImageFeedItem: ImageFeedItem) {
        val dir = baseImageFeedItem.file

        // Deleting a marker that is absent just makes File.delete return false.
        getEntryFile(dir).delete()

        val meta = InstalledItem.getSiblingFile(dir)

        if (meta.exists()) {
            meta.delete()
        }
    }

    private fun getEntryFile(dir: File): File {
        return File(dir, STRINGS[1])
    }

    /**
     * Subclasses can override this to change the base name handed to buildPath.
     */
    protected open fun getDefaultName(item: InstalledItem): String {
        return item.details.name
    }

    /**
     * Returns an empty string rather than null when settings hold no info or no label.
     */
    protected fun getItemName(item: InstalledItem): String {
        return settings.getItemInfo(item)?.label ?: ""
    }

    abstract override suspend fun onStart(item: InstalledItem)
    abstract override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem)
    abstract override suspend fun onRemove(item: InstalledItem)
    abstract override suspend fun onCancel(item: InstalledItem)
    abstract override suspend fun onError(item: InstalledItem)

    protected fun writeEntry(item: InstalledItem): String {
        val path = buildPath(item, getDefaultName(item))

        val file = getEntryFile(File(item.key))

        // This overwrites any earlier marker, so only the latest path is kept.
        file.writeText(path)

        return path
    }

    protected fun readEntry(item: InstalledItem): String {
        val file = getEntryFile(File(item.key))

        val path = when (file.exists()) {
            // A marker of 1024 bytes or more is ignored and the path is rebuilt; a 2000-byte
            // marker, for example, yields buildPath's result.
            true -> if(file.length() < 1024) file.readText() else buildPath(item, getDefaultName(item))
            false -> buildPath(item, getDefaultName(item))
        }

        // The marker is consumed on read, so a second call falls back to buildPath.
        file.delete()

        return path
    }

    protected abstract fun buildPath(item: InstalledItem, baseName: String): String

    /**
     * Empty by default, for subclasses to override.
     */
    open fun refresh() {}

    companion object {
        // String constants are kept masked and unmasked when the class is loaded
        private val STRINGS: Array<String> = unmaskTable("", 89, "", 13, 5)

        /**
         * Uses the same chunk layout as Launcher's table: a four-char first chunk, then lengths
         * taken from the char after each chunk.
         */
        private fun unmaskTable(first: String, firstKey: Int, second: String, secondKey: Int, size: Int): Array<String> {
            val table = Array(size) { "" }
            var index = 0
            for ((data, key) in listOf(first to firstKey, second to secondKey)) {
                var pos = 0
                var length = 4
                while (true) {
                    table[index++] = unmask(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return table
        }

        /**
         * Per-position XOR uses the key and a seven-step salt cycle, with constants different from
         * Launcher's.
         */
        private fun unmask(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 48
                    1 -> 120
                    2 -> 100
                    3 -> 1
                    4 -> 13
                    5 -> 100
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
