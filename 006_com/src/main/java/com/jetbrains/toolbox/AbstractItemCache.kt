/*
 * Records, per install folder, the path of an output file that a subclass builds, so the same path
 * can be recovered later. Subclasses supply buildOutputPath and the update listener handlers.
 * saveDesktopFile computes the path and writes it into a small cache file inside the item's
 * install folder. loadOrGenerate reads that path back, or rebuilds it when no usable cache exists,
 * and then deletes the cache file. onFeedItemPrepared clears both this cache file and
 * DetectedItem's cache file for the feed item's install directory.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractItemCache(private val settings: ChannelSettingsStore) : UpdateListener {
    companion object {
        private val strings = ("组莞琒珓洎洡贪庵忆礙吥刜荆婇捞烿盫跺赅逽樥娙桏").`decodeString$jetbrains_profiler`()
    }

    protected abstract fun buildOutputPath(item: DetectedItem, baseName: String): String

    abstract override suspend fun onItemAdded(item: DetectedItem)

    abstract override suspend fun onItemChanged(
        item: DetectedItem,
        previous: DetectedItem
    )

    abstract override suspend fun onItemRemoved(item: DetectedItem)

    abstract override suspend fun onItemFinished(item: DetectedItem)

    abstract override suspend fun onItemFailed(item: DetectedItem)

    protected fun saveDesktopFile(item: DetectedItem): String {
        // The returned path is also written to the cache file, so loadOrGenerate can return this
        // exact path later instead of recomputing it.
        return buildOutputPath(item, getDisplayName(item)).also {
            File(item.installPath).getCacheFile().writeText(it)
        }
    }

    protected fun loadOrGenerate(item: DetectedItem): String {
        val installFolder = File(item.installPath)
        val cacheFile     = installFolder.getCacheFile()
        val desktopEntry  = when {
            // A cache of 1024 bytes or more is ignored. For example, a 40-byte cache returns its
            // text, while a 2048-byte one falls through to buildOutputPath.
            cacheFile.exists() && cacheFile.length() < 1024 -> cacheFile.readText()
            else -> buildOutputPath(item, getDisplayName(item))
        }
        // The cache file is deleted in either branch, so each stored path is read at most once.
        cacheFile.delete()
        return desktopEntry
    }

    override fun onFeedItemPrepared(feedItem: BaseImageFeedItem<*>) {
        val installPath = feedItem.installDirectory
        installPath.getCacheFile().delete()
        val desktopFileCache = DetectedItem.cacheFileOf(installPath)
        if (desktopFileCache.exists()) {
            desktopFileCache.delete()
        }
    }

    protected open fun getDisplayName(item: DetectedItem): String = item.baseItem.name

    protected fun getStartupName(item: DetectedItem): String {
        return settings.getSettingsOf(item)?.startupName.orEmpty()
    }

    /**
     * Both saving and loading go through this helper, so they always agree on the cache file's
     * name and location.
     */
    private fun File.getCacheFile(): File = File(this, strings[1])
    open fun onReset() {}
}
