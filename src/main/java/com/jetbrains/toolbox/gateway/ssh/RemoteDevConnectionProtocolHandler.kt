/*
 * Routes remote-dev URIs to the dev environment provider whose id matches the first path segment.
 * canHandle accepts the host "remote-dev" with exactly two non-blank segments, the second being
 * "new-environment". handle resolves an external alias to the plugin id and waits for plugin
 * loading if no provider is found. If one is still missing it offers to install the plugin. It
 * then preselects the provider in the UI and passes it a rewritten URI.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.GatewayProtocolHandler
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.suggestInstallPlugin
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class RemoteDevConnectionProtocolHandler(
    private val environmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
    private val i18n: I18n,
    private val uiGlobalState: UIGlobalState
) : ProtocolHandler {

    override val impliesUiMode: Boolean
        get() = true

    override suspend fun canHandle(uri: URI): Boolean {
        // Blank segments are dropped, so "/foo/new-environment" splits to ["", "foo",
        // "new-environment"] and becomes ["foo", "new-environment"], size 2.
        return uri.host == "remote-dev" && uri.path.split("/").filter { it.isNotBlank() }.let {
            it.size == 2 && it[1] == "new-environment"
        }
    }

    override suspend fun handle(uri: URI) {
        runCatching {
            val pathList = uri.path.split("/").filter { it.isNotBlank() }
            // A segment with no alias entry is used unchanged as the plugin id.
            val originalPluginId = GatewayProtocolHandler.externalPluginAliases.getOrDefault(pathList[0], pathList[0])
            val provider = findProviderFor(originalPluginId)
            if (provider == null) {
                // Providers may not be registered yet, so the lookup is retried after initial
                // plugin loading before offering an install.
                pluginManager.awaitInitialLoading()
                if (findProviderFor(originalPluginId) == null) {
                    val installResult = suggestInstallPlugin(
                        PluginId(originalPluginId),
                        pluginManager,
                        snackbarManager,
                        windowManager,
                        i18n
                    )
                    if (!installResult) {
                        Logger.warn("Can't open UI for the plugin $originalPluginId. Plugin is not installed.")
                        // runCatching is inline, so this return leaves handle entirely.
                        return
                    }
                }
            }

            // Looked up again because an install may have just registered the provider.
            val obtainedProvider = findProviderFor(originalPluginId)
            if (obtainedProvider == null) {
                Logger.warn("Can't open UI for the plugin $originalPluginId. Provider is not found.")
                return
            }

            // Only the first segment is replaced, e.g. "/alias/new-environment" becomes
            // "/realId/new-environment".
            val newUri = uri.withPath("/" + pathList.toMutableList().apply { this[0] = originalPluginId }.joinToString("/"))
            if (pathList.size >= 2) {
                when (pathList[1]) {
                    "new-environment" -> {
                        uiGlobalState.processEvent(
                            UIEvent.GatewayShowProvider(
                                originalPluginId,
                                UIEvent.GatewayNewEnvFormExpansion.AlwaysExpanded
                            )
                        ) // preselect provider in UI
                    }
                }
            }
            obtainedProvider.handleUri(newUri)

        }.onFailure {
            // Throws if this coroutine was cancelled, so cancellation propagates instead of being
            // logged as a handling failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(it, "Can't handle client uri=$uri")
        }
    }

    private fun findProviderFor(pluginId: String): DevEnvironmentProvider? {
        // Searches the providers list held at the moment of the call.
        return environmentManager.providers.value.find { it.id.value == pluginId }
    }

}
