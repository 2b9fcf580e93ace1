/*
 * Base for platform handlers that make application links; subclasses supply the install, change,
 * removal and refresh hooks. A string table built when the class loads supplies the holder file
 * name and SYMLINK_FILENAME. storeItemHelperPath writes a helper path into a holder file in the
 * install directory, and retrieveItemHelperPath reads it back or recomputes it, then deletes the
 * holder.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        @JvmField
        val SYMLINK_FILENAME: String

        /**
         * Each blob is read as segments: the first has a fixed length, and each later one is
         * preceded by a char whose code gives its length. The second blob has its own key and
         * starting length, and the loop ends when it runs out.
         */
        init {
            val decoded = arrayOfNulls<String>(6)
            var stringsIndex = 0

            // The table is packed into two blobs, each a chain of length-prefixed encrypted segments
            var blob = ""
            var key = 114
            var segmentLength = 15
            var offset = 0
            var secondBlob = false
            while (true) {
                decoded[stringsIndex++] = decryptString(key, toXorChars(blob.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset < blob.length) {
                    segmentLength = blob[offset].code
                    offset++
                } else if (!secondBlob) {
                    secondBlob = true
                    blob = ""
                    key = 38
                    segmentLength = 4
                    offset = 0
                } else {
                    break
                }
            }

            // Index 5 becomes SYMLINK_FILENAME and index 1 names the helper path holder file.
            strings = decoded as Array<String>
            SYMLINK_FILENAME = strings[5]
        }

        /**
         * Only a one-char segment gets an extra XOR with 0x5C.
         */
        private fun toXorChars(chars: String): CharArray {
            val ret = chars.toCharArray()
            if (ret.size < 2) {
                ret[0] = (ret[0].code xor 0x5C).toChar()
            }
            return ret
        }

        /**
         * Each char is XORed with the key combined with a value picked by its position modulo 7,
         * so position 7 reuses position 0's value.
         */
        private fun decryptString(i: Int, chars: CharArray): String {
            val iEnd = chars.size
            for (j in 0 until iEnd) {
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 116
                    1 -> 69
                    2 -> 47
                    3 -> 26
                    4 -> 114
                    5 -> 57
                    else -> 92
                })).toChar()
            }
            return String(chars).intern()
        }
    }

    abstract override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress)

    abstract override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem)

    abstract override suspend fun onApplicationRemoved(item: LocalFeedItem)

    abstract override suspend fun onApplicationUninstalled(item: LocalFeedItem)
    abstract override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?)
    /**
     * Stores the path so a later retrieve returns this value instead of recomputing it.
     */
    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        val itemHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))
        getItemHelperPathHolder(File(item.installDir)).writeText(itemHelperPath)
        return itemHelperPath
    }

    protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
        val holder = getItemHelperPathHolder(File(item.installDir))
        // The stored text is used only if the holder exists and is under 1024 bytes; otherwise the
        // path is recomputed.
        val ret = if (holder.exists() && holder.length() < 1024)
            holder.readText()
        else
            getItemHelperPathImpl(item, getItemLinkName(item))
        // Deleted in both branches, so a stored path is read back at most once.
        holder.delete()
        return ret
    }

    protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String
    protected open fun getItemLinkName(item: LocalFeedItem): String {
        return item.feedItem.presentableFullName
    }

    /**
     * Empty when no settings load or no custom name is set.
     */
    protected fun getCustomName(item: LocalFeedItem): String {
        return channelSettings.loadChannelSettings(item)?.customName ?: ""
    }

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        val applicationDir = baseImageFeedItem.applicationDir
        getItemHelperPathHolder(applicationDir).delete()
        val settingsFile = LocalFeedItem.getFeedItemFile(applicationDir)
        if (settingsFile.exists()) {
            settingsFile.delete()
        }
    }

    private fun getItemHelperPathHolder(dir: File): File {
        return File(dir, strings[1])
    }

    /**
     * Does nothing here; being open, a subclass can add link cleanup.
     */
    open fun cleanupOsLinks() {}
}
