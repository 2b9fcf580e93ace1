/*
 * Caches a registered HTTP route for each installed app item's authenticated plugins location,
 * with routes created through a lazily built ServerFactory. On construction, a coroutine
 * pre-registers entries for installed items. Later get calls reuse or create entries under the
 * same ReentrantLock, so registration and map updates happen one thread at a time. Each entry
 * keeps the plugins XML URL built by its route and the source config, and can unregister that
 * route.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.AppItem
import com.jetbrains.toolbox.AuthTokenRepository
import com.jetbrains.toolbox.HttpDownloader
import com.jetbrains.toolbox.ItemInstallManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.model.ProductConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

internal class ItemCacheManager(
    private val application: ItemInstallManager,
    private val info: AuthTokenRepository,
    private val settings: SettingsManager
) : Bridge {
    private val lock = ReentrantLock()
    /**
     * ServerFactory is only built when the first entry is registered.
     */
    private val lazyStore = lazy { ServerFactory() }
    private val store get() = lazyStore.value
    /**
     * The first entry stored for an item stays; later duplicates are released in getOrCreateEntry.
     */
    private val entries = ConcurrentHashMap<AppItem, CacheEntry>()

    init {
        // Runs asynchronously, so get may be called before or during this refresh; the shared lock
        // keeps the two from interleaving.
        application.getCoroutineScope().launch {
            refreshAll(
                application.installedItems
            )
        }
    }

    override fun get(item: AppItem): CachedItem? = lock.withLock {
       getOrCreateEntry(item)
    }

    private fun refreshAll(localItems: List<AppItem>) {
        lock.withLock {
            // Keeps only items whose product info has an authenticatedPluginsUrl; if none qualify,
            // nothing is registered.
            val targets = localItems.mapNotNull { item ->
                item.item.productInfo?.authenticatedPluginsUrl?.let { target ->
                    item to target
                }
            }
            if (targets.isEmpty()) return
            targets.forEach { (item, _) -> getOrCreateEntry(item) }
        }
    }

    private fun getOrCreateEntry(item: AppItem): CacheEntry? {
        // Items without product info or an authenticated plugins URL get no entry, and get returns
        // null for them.
        val authenticatedPluginsUrl = item.item.productInfo?.authenticatedPluginsUrl ?: return null
        // The route key combines channel name, channel path and item path.
        val uid = StringBuilder().append(item.channel.name).append("").append(item.channel.path).append("")
            .append(item.path).toString()
        // The handler and its entry provider share this one downloader.
        val httpClient = HttpDownloader(settings)
        // A route is registered on every call, even when the item is already cached.
        val resource = store.register(
            RequestHandler(
                key = uid,
                downloadsUrl = authenticatedPluginsUrl.baseUrl,
                httpClient = httpClient,
                entryProvider = {
                    CreateEntryFunction(
                        pluginsXmlRelativePath = authenticatedPluginsUrl.pluginsXmlRelativePath,
                        downloadBaseUrl = authenticatedPluginsUrl.baseUrl,
                        downloader = httpClient
                    )
                }
            )
        )

        val entry = CacheEntry(
            pluginXmlUrl = resource.buildUrl(authenticatedPluginsUrl.pluginsXmlRelativePath),
            resource = resource,
            descriptor = authenticatedPluginsUrl
        )

        // Another thread may have registered the item first; then the new route is released.
        return entries.putIfAbsent(item, entry)?.also {
            // The existing entry is returned after the route just created is unregistered, so a
            // duplicate leaves no extra registration.
            entry.release()
        } ?: entry.also {
            Logger.a { it.toString() }
        }
    }
}

private class CacheEntry(
    override val pluginXmlUrl: String,
    private val resource: HttpRoute,
    override val descriptor: ProductConfig
) : CachedItem {
    fun release() {
        resource.unregister()
    }

    override fun toString(): String = "${ENTRY_STRINGS[2]}$resource)"
}

// Encoded string table of CacheEntry, decoded once when the file class is loaded.
private val ENTRY_STRINGS: Array<String> = decodeEntryStrings()

/**
 * Fills the table chunk by chunk. The first chunk length is preset, and each later length comes
 * from the character after the previous chunk. Each chunk is unmasked and XOR-decoded with the
 * current key. A second segment is then read with a new key before the table is returned.
 */
private fun decodeEntryStrings(): Array<String> {
    val table = Array(4) { "" }
    var count = 0
    var data = ""
    var length = data.length
    var chunk = '\u0007'.code
    var position = -1
    var key = 10
    var secondPart = false
    while (true) {
        position++
        table[count++] = decode(key, unmask(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        if (secondPart) {
            return table
        }
        data = ""
        length = data.length
        chunk = '\u000e'.code
        position = -1
        key = 90
        secondPart = true
    }
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Only single-character chunks get this extra XOR.
        chars[0] = (chars[0].code xor 0x43).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt cycles every seven characters, and each character is XORed with key xor salt.
        val salt = when (index % 7) {
            0 -> 55
            1 -> 101
            2 -> 125
            3 -> 40
            4 -> 40
            5 -> 58
            else -> 67
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
