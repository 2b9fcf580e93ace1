package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.AuthManager2
import com.jetbrains.toolbox.ChannelItem
import com.jetbrains.toolbox.HttpFetcher
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.serialization.ProxyState
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread safe cache of items and their proxy entries
 */
internal class ItemCache(
    private val eventSource: ToolboxItemManager,
    private val dataProvider: AuthManager2,
    private val settings: SettingsManager
) : ProxyResolver {
    private val lock = ReentrantLock()
    private val store by lazy { HttpServerManager() }
    private val entries = ConcurrentHashMap<ChannelItem, CacheEntry>()


    // Fill the cache whenever the items collection is updated
    init {
        eventSource.getUpdates().observe { items -> loadItems(items) }
    }


    /**
     * Get the entry from cache, if there is a mapping entry for the given [item]
     */
    override fun getEntry(item: ChannelItem): ProxyEntry? = lock.withLock {
        createEntry(item)
    }

    /**
     * Load the cache from the list of items
     * @param localItems the items as available (snapshot) at the calling time
     */
    private fun loadItems(localItems: List<ChannelItem>) = lock.withLock {
            localItems.mapNotNull { item ->
                val detailsProxy: ProxyState =
                    item.details().getProxySettings()?.getProxy() ?: return@mapNotNull null
                item to detailsProxy
            }.forEach {
                createEntry(it.first)
            }
        }


    /**
     * Create the entry for the item if one does not exists or return the existing entry.
     */
    private fun createEntry(item: ChannelItem): CacheEntry? {
        val proxy: ProxyState = item.details().getProxySettings()?.getProxy() ?: return null

        // this is the unique id for the proxy entry for this item
        val id = "${item.channel().channelId}${item.channel().stableId}${item.toUnique()}"
        val auth = HttpFetcher(
            settings
        )
        val creator = CacheOpenDelegator(this, proxy, auth)
        val handle = store.register(ResourceHandler(id, proxy.downloadDirectory, auth, creator))
        val entry = CacheEntry(handle.resolve(proxy.downloadDirectoryMapTo), handle, proxy)
        val existing = entries.putIfAbsent(item, entry)
        return if (existing == null) {
            Logger.a { "Registered proxy entry $entry" }
            entry
        } else {
            entry.dispose()
            existing
        }
    }
}
