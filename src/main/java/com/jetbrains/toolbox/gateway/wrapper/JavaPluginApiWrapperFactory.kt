/*
 * Adapts a plugin's RemoteDevExtension into a DevEnvironmentProvider for the gateway. The factory
 * holds the shared host services. Its wrap method gives each plugin its own supervised coroutine
 * scope under the global one, builds a PluginServiceLocator for it, and asks the extension for a
 * RemoteProvider. A provider that is already a DevEnvironmentProvider is returned as is. Otherwise
 * its environments flow is collected into cached JavaPluginApiEnvironmentWrapper objects,
 * published through state flows that JavaPluginApiEnvironmentProviderWrapper reads. A failure
 * while loading cancels the plugin's scope and yields null.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.gateway.PluginDataDirectoryProvider
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginSecretStoreProvider
import com.jetbrains.toolbox.gateway.PluginServiceLocator
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import org.tinylog.kotlin.Logger

/**
 * Holds host services shared by all plugins; each wrap call hands them on to that plugin's
 * locator, environment wrappers and connection factories.
 */
class JavaPluginApiWrapperFactory(
    private val remoteToolboxClientFactory: RemoteToolboxClientFactory,
    private val pluginsSettingsProvider: PluginsSettingsProvider,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val pluginSecretStoreProvider: PluginSecretStoreProvider,
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val windowManager: WindowManager,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val sshPasswordStore: SshPasswordStore,
    private val actionProviders: List<DevEnvironmentActionProvider>,
    private val globalCoroutineScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogManager: DialogManager,
    private val sshClient: SshClient,
) {

    /**
     * Returns null when the extension fails to create its provider or the wrapper can't be built;
     * in both cases the plugin scope is cancelled first.
     */
    fun wrap(
        pluginId: PluginId,
        extension: RemoteDevExtension,
        extensionJson: ExtensionJson,
        pluginClassLoader: ClassLoader,
    ): DevEnvironmentProvider? {
        val providerId = DevEnvironmentProviderId(pluginId.value)
        // Null means no environment list has arrived yet, which is distinct from an empty list;
        // the collector replaces it on each Value state.
        val environmentWrappersFlow = MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>?>(null)
        // Starts true so the provider reads as loading until the first Value state arrives.
        val isLoadingFlow = MutableStateFlow(true)
        // Caches wrappers by environment id across emissions, so an environment that stays present
        // keeps one wrapper and its scope instead of getting a new one each time.
        val environmentMap = ConcurrentHashMap<String, JavaPluginApiEnvironmentWrapper>()
        // The collector below captures this before it is assigned. That works only because
        // collection is launched after the assignment further down, so that order must be kept.
        lateinit var pluginServiceLocator: PluginServiceLocator

        // Logs failures of coroutines in the plugin scope that nothing else handles.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Logger.error(throwable, "Unhandled exception in plugin ${pluginId.value}")
        }
        // The SupervisorJob is a child of the global job: cancelling the global scope stops every
        // plugin, while a failing child coroutine doesn't cancel its siblings or the plugin scope.
        val pluginCoroutineScope = CoroutineScope(
            SupervisorJob(globalCoroutineScope.coroutineContext.job) +
                exceptionHandler +
                CoroutineName("Plugin ${pluginId.value}") +
                logPrefixContext("Plugin ${pluginId.value}")
        )
        // One instance is shared by the locator and by every environment wrapper of this plugin.
        val clientProgressAggregator = ClientProgressAggregator()

        val environmentCollector: suspend (LoadableState<List<RemoteProviderEnvironment>>) -> Unit = { envState ->
            when (envState) {
                is LoadableState.Loading -> {
                    // Only the flag changes; the last published wrapper list stays in place while
                    // loading.
                    isLoadingFlow.value = true
                }

                is LoadableState.Value -> {
                    // Known environments keep their wrapper; new ones get a wrapper with its own child scope
                    environmentWrappersFlow.value = envState.value.map { env ->
                        environmentMap.getOrPut(env.id) {
                            // A supervisor child of the plugin job, so cancelling the plugin
                            // cancels all its environments, while one environment's failing
                            // coroutine doesn't affect the others.
                            val environmentScope = CoroutineScope(
                                pluginCoroutineScope.coroutineContext +
                                    SupervisorJob(pluginCoroutineScope.coroutineContext.job)
                            )
                            // Built only the first time an id is seen; an id repeated within one
                            // list yields the same wrapper twice in the published list.
                            JavaPluginApiEnvironmentWrapper(
                                pluginId,
                                environmentScope,
                                env,
                                EnvironmentConnectionFactoryImpl(
                                    pluginServiceLocator.getService(DeployProcess::class.java),
                                    remoteToolboxClientFactory,
                                    rawInterfacesFactory,
                                    statisticsManager,
                                    sshClient,
                                ),
                                providerId,
                                remoteProjectListUpdateListeners,
                                pluginServiceLocator.getService(PluginSettingsStore::class.java),
                                sshPasswordStore,
                                statisticsManager,
                                clientHandleManager,
                                clientProgressAggregator,
                                clientConnectionTracker,
                                dialogManager,
                                toolToConnectionAssociationManager,
                                actionProviders,
                            )
                        }
                    }
                    // Example: with wrappers for a and b cached and a new list of b and c, the
                    // mapping above reuses b and adds c, and this loop removes and closes a. The
                    // new list is already published by then.
                    val newIds = envState.value.map { it.id }.toSet()
                    // Drop and close wrappers of environments that are gone
                    val iterator = environmentMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val (id, environment) = iterator.next()
                        if (id !in newIds) {
                            // Removal goes through the entry iterator, which ConcurrentHashMap
                            // permits during iteration.
                            iterator.remove()
                            // The wrapper is closed once removed, so an environment that reappears
                            // later gets a fresh wrapper from getOrPut.
                            environment.close()
                        }
                    }
                    // Cleared only after the list is published and stale wrappers are closed.
                    isLoadingFlow.value = false
                }
            }
        }
        // The stores are keyed by the platform's plugin id.
        val platformPluginId = com.jetbrains.toolbox.platform.plugins.PluginId(pluginId.value)
        // Must be assigned before the environments collection starts, because the collector reads
        // it whenever it creates a wrapper.
        pluginServiceLocator = PluginServiceLocator(
            pluginId,
            pluginCoroutineScope,
            pluginsSettingsProvider.forPlugin(platformPluginId),
            pluginSecretStoreProvider.forPlugin(platformPluginId),
            pluginSecretStoreProvider.forPluginSuspending(platformPluginId),
            pluginDataDirectoryProvider.forPlugin(platformPluginId),
            clientProgressAggregator,
            remoteLogCollector,
            pluginClassLoader,
        )

        val pluginInstance: RemoteProvider = runCatching {
            extension.createRemoteProviderPluginInstance(pluginServiceLocator)
        }.onFailure {
            // Cancellation is rethrown so the caller's cancellation isn't reported as a plugin
            // load error.
            if (it is CancellationException) throw it
            Logger.error(it, "Can't load a plugin")
            // Cancelling the job stops anything the extension may already have launched in the
            // plugin scope.
            pluginCoroutineScope.coroutineContext.job.cancel()
        }.getOrNull() ?: return null

        // Such a provider is used directly: no collector is launched, the state flows and the
        // environment map stay unused, and the plugin scope remains alive.
        if (pluginInstance is DevEnvironmentProvider) {
            return pluginInstance
        }
        return try {
            pluginCoroutineScope.launch {
                // Each emitted state goes through the collector in order, since collect finishes
                // one value before taking the next.
                pluginInstance.environments.collect { environmentCollector(it) }
            }
            // Receives the same state flows the collector writes, so its environment list and
            // loading state follow the plugin's emissions.
            JavaPluginApiEnvironmentProviderWrapper(
                DevEnvironmentProviderId(pluginId.value),
                pluginCoroutineScope,
                pluginInstance,
                extensionJson,
                environmentWrappersFlow,
                isLoadingFlow,
                pluginServiceLocator.getService(EnvironmentHintServiceImpl::class.java),
                ProviderVisibilityManagerImpl(pluginInstance, windowManager, pluginCoroutineScope)
            )
        } catch (e: Throwable) {
            Logger.error(e, "Failed to instantiate plugin")
            // Cancelling here also stops the environments collection launched just above.
            pluginCoroutineScope.coroutineContext.job.cancel()
            null
        }
    }
}
