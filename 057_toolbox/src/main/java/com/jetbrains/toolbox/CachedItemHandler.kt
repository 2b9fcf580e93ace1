package com.jetbrains.toolbox

import java.io.File

/**
 * An item handler which caches the path of the item's launcher entry in the install folder, so that the entry
 * can be found again when the item is deleted.
 */
abstract class CachedItemHandler(private val settings: SettingsStorage) : ItemHandler() {
    override fun onFeedItemChanged(baseImageFeedItem: BaseImageFeedItem) {
        val installDirectory = baseImageFeedItem.getInstallDirectory()
        getCacheFile(installDirectory).delete()
        FeedItem.factory(installDirectory).run {
            if (exists()) delete()
        }
    }

    abstract override suspend fun onItemAdded(item: FeedItem)

    abstract override suspend fun onItemUpdated(item: FeedItem, previous: FeedItem)

    abstract override suspend fun onItemRemoved(item: FeedItem)

    abstract override suspend fun onItemDeleted(item: FeedItem)

    abstract override suspend fun onItemChanged(item: FeedItem)

    /**
     * returns the cache file inside the given install folder
     */
    private fun getCacheFile(installPath: File) = File(installPath, strings[2])

    /**
     * builds the entry path for [item] and stores it in the cache file
     *
     * @param [item] the [FeedItem] whose entry path is cached.
     */
    protected fun writeItemCache(item: FeedItem) = buildEntryPath(item, getItemTitle(item)).also {
        getCacheFile(File(item.getInstallPath())).writeText(it)
    }

    /**
     * returns the cached entry path, or builds it again if the cache file is missing or too large; the cache file is deleted afterwards
     *
     * @param [item] the [FeedItem] whose entry path is read.
     */
    protected fun readItemCache(item: FeedItem): String {
        val cacheFile = getCacheFile(File(item.getInstallPath()))
        return (if (cacheFile.exists()) {
            if (cacheFile.length() < 1024) {
                cacheFile.readText()
            } else {
                buildEntryPath(item, getItemTitle(item))
            }
        } else {
            buildEntryPath(item, getItemTitle(item))
        }).also {
            cacheFile.delete()
        }
    }

    open fun reset() {

    }

    /**
     * the base name used to build the launcher entry path
     */
    protected open fun getItemTitle(item: FeedItem): String {
        return item.getBaseItem().getName()
    }

    protected fun getItemSubtitle(item: FeedItem): String {
        return settings.loadSettings(item)?.getDisplayName() ?: ""
    }

    protected abstract fun buildEntryPath(item: FeedItem, baseName: String): String


    companion object {
        private val strings = decodeStrings()

        // decodes the encoded string table of this class
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(5)
            var limitPosition = 0
            var message: String = ""
            var dummy: Int = "".length
            var itemPosition = 4
            var stringCount = -1

            outer@ while (true) {
                var uniqueKey = 82
                stringCount++
                var part = message.substring(stringCount, stringCount + itemPosition)
                var secondPass = false
                while (true) {
                    val pass = decode2(uniqueKey, toCharKey2(part))

                    strings[limitPosition++] = pass
                    stringCount += itemPosition
                    if (stringCount < dummy) {
                        itemPosition = message[stringCount].code
                        if (!secondPass) continue@outer
                    } else if (secondPass) {
                        break@outer
                    } else {
                        message = ""
                        dummy = "".length
                        itemPosition = 17
                        stringCount = -1
                    }
                    uniqueKey = 106
                    stringCount++
                    part = message.substring(stringCount, stringCount + itemPosition)
                    secondPass = true
                }
            }


            return strings as Array<String>
        }

        private fun toCharKey2(message: String): CharArray {
            val toCharArray = message.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 67).toChar()
            }

            return toCharArray
        }

        private fun decode2(uniqueKey: Int, message: CharArray): String {
            val messageLen = message.size
            var strUniqueKey = uniqueKey
            for (i in 0 until messageLen) {
                val intermediate = message[i].code
                val ctrKey = i % 7

                val charKey = when (ctrKey) {
                    0 -> 99
                    1 -> 101
                    2 -> 25
                    3 -> 57
                    4 -> 37
                    5 -> 95
                    else -> 67
                }

                val key = strUniqueKey xor charKey
                message[i] = (intermediate xor key).toChar()
            }

            return java.lang.String(message).intern()
        }
    }

}
