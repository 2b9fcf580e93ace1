/*
 * Serves the authenticated IntelliJ plugin repositories of local items through a local
 * PluginsProxy, and stores the proxy's reported port back into settings. The init block watches
 * the local items flow and registers every item that has an authenticated plugins URL.
 * resolveLocalPlugins uses the same registration path. The shared map ensures each application id
 * gets one proxy handler, which is reused on later calls.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.download.getTokenOrThrow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(private val localApplications: LocalApplications, private val accountManager: AccountManager, private val settings: SettingsManagerImpl) :
    IntelliJPluginsProxy {
    // The reported port is stored back into the settings
    private val httpServer: PluginsProxy = PluginsProxy(settings.settings.value.intellijPluginsPort, { _, port -> settings.settings.update { it.copy(intellijPluginsPort = port) } })
    /**
     * Keyed by application id and guarded by synchronized, so the collector coroutine and
     * resolveLocalPlugins callers never register the same id twice.
     */
    private val itemToPluginsUrl = mutableMapOf<String, ProxyFeedInfoImpl>()

    init {
        localApplications.launch {
            // collectLatest cancels unfinished handling when a new list arrives; the handler reads
            // the flow's current value.
            localApplications.localItems.collectLatest { updatePendingHttpServers(localApplications.localItems.value) }
        }
    }

    private class ProxyFeedInfoImpl(override val localPluginsUrl: String, private val context: PluginsProxy.Handler, override val feedItem: IntelliJAuthenticatedPluginsRepoInfo) : IntelliJPluginsProxyInfo {
        override fun toString(): String {
            return "IntelliJPluginsProxyInfoImpl(registration=$context)"
        }
    }

    /**
     * Null when the item has no authenticated plugins URL.
     */
    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? = registerItemOrGet(item)

    private fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
        val repos = localItems
                .mapNotNull {
                    it.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl?.let { url -> it to url }
                }
                .ifEmpty { return }

        for (repoInfo in repos) {
            registerItemOrGet(repoInfo.first)
        }
    }

    private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
        val repoInfo = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
        // Joined without separators, e.g. type "A", channel "12", build "3" gives "A123".
        val applicationId = "${item.channel.applicationType}${item.channel.channelId}${item.build}"

        val plugins = synchronized(itemToPluginsUrl) {
            itemToPluginsUrl.computeIfAbsent(applicationId) {
                // The lambda blocks its thread while getTokenOrThrow fetches a token, and returns
                // null when the repo declares no auth.
                val regis = httpServer.resisterHandler(applicationId, repoInfo.baseUrl) {
                    repoInfo.auth?.let {
                        runBlocking {
                            getTokenOrThrow(it, accountManager).authorizationHeader
                        }
                    }
                }
                val path = regis.makeRelativeUrl(repoInfo.pluginsXmlRelativePath)
                return@computeIfAbsent ProxyFeedInfoImpl(path, regis, repoInfo)
            }
        }

        // Runs on every call, including cache hits.
        Logger.info("Registered: $plugins")

        return plugins
    }
}
