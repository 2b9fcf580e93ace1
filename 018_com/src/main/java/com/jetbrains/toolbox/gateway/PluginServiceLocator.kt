/*
 * Builds a private dependency container that hands a plugin the services it asks for. One Koin
 * module either constructs plugin-scoped implementations or forwards lookups to the host's root
 * scope, which it reaches through the global Koin. tryGetService resolves a class against that
 * container and returns null when nothing matches. getAuthManager does not use the container: each
 * call wires a new chain, from keychain storage through a cache and an account provider up to a
 * manager that persists to accounts.json. Coroutine work from the services runs in a child
 * supervisor scope, and its uncaught exceptions are routed to handlePluginException and logged.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.currentMdcContext
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl
import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.gateway.auth.PluginTokenRefresher
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.EnvironmentUiPageManagerImpl
import com.jetbrains.toolbox.gateway.impl.LogCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ToolPathRegisterServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolboxUiImpl
import com.jetbrains.toolbox.gateway.localization.LocalizableStringFactoryImpl
import com.jetbrains.toolbox.gateway.localization.PluginI18nManagerImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.ToolboxProxySettingsImpl
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigProviderImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.gateway.ssh.validation.SshConnectionValidatorImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

import org.koin.core.component.KoinComponent
import org.koin.dsl.module
import org.koin.dsl.koinApplication
import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.tinylog.kotlin.Logger

/**
 * The constructor values are captured by the module's lambdas. Koin creates single entries lazily,
 * on their first lookup, so nothing here is built until a service is requested.
 */
internal class PluginServiceLocator(
  private val pluginId: String,
  private val pluginScope: CoroutineScope,
  private val pluginSettingsStore: PluginSettingsStore,
  private val pluginSecretStore: PluginSecretStore,
  private val pluginDataDirectory: okio.Path,
  private val clientProgressAggregator: ClientProgressAggregator,
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val pluginClassLoader: ClassLoader,
) : ServiceLocator, KoinComponent {

  /**
   * Lazy, so the global Koin is only read when a definition or getAuthManager first needs a host
   * service. The host application must have started Koin before that first lookup.
   */
  private val appKoin by lazy { getKoin() }

  /**
   * Each definition here either builds an object tied to this plugin or re-exposes a host object
   * fetched from the root scope. Host objects are fetched when the single is first created and are
   * cached from then on.
   */
  private val myKoinModule = module {
    // Both ids wrap the same string, so definitions can ask for the type they need. For example,
    // ClientHelper takes the provider id and ToolboxUi takes the plugin id.
    single<PluginId> { PluginId(pluginId) }
    single<DevEnvironmentProviderId> { DevEnvironmentProviderId(pluginId) }
    // Child supervisor of the plugin scope; uncaught exceptions are logged instead of propagated.
    single<CoroutineScope> {
      // The SupervisorJob's parent is the plugin scope's Job, so cancelling the plugin scope also
      // cancels these services, while one failing child leaves its siblings running. The name is
      // derived from the plugin scope's name: a scope named "x" gives "Service locator for x", and
      // with no name EmptyCoroutineContext adds nothing. The MDC context is carried over so log
      // lines keep the plugin's diagnostic fields.
      CoroutineScope(
        SupervisorJob(pluginScope.coroutineContext[Job]) +
        CoroutineExceptionHandler(::handlePluginException) +
        (pluginScope.coroutineContext[CoroutineName]?.let { CoroutineName("Service locator for ${it.name}") } ?: EmptyCoroutineContext) +
        pluginScope.coroutineContext.currentMdcContext()
      )
    }
    single<Clock> { Clock.System }
    single { FileSystem.SYSTEM }
    // This is a factory rather than a single, so every lookup goes back to the root scope and
    // returns whatever the host currently provides.
    factory<DownloadManager> {
      appKoin.scopeRegistry
        .rootScope
        .get()
    }
    // Collaborators come from the host, and coroutine work goes to the supervised plugin scope
    // defined above.
    single<ClientHelper> { ClientHelperImpl(get<DevEnvironmentProviderId>(), appKoin.scopeRegistry.rootScope.get<ToolCounterpartManager>(), appKoin.scopeRegistry.rootScope.get<ToolStateManager>(), appKoin.scopeRegistry.rootScope.get<IdeConnectionRequestHandler>(), clientProgressAggregator, coroutineScope = get()) }
    single<PluginSettingsStore> { pluginSettingsStore }
    single<PluginSecretStore> { pluginSecretStore }
    single<RemoteDevLogArchiveCollector> { remoteLogCollector }
    // A new DevEnvironmentProviderId is built from the same string here instead of resolving the
    // single, so the two values are equal.
    single<LogCollector> {
      LogCollectorImpl(
        pluginId = DevEnvironmentProviderId(pluginId),
        remoteDevRemoteLogArchiveCollector = remoteLogCollector,
        coroutineScope = get<CoroutineScope>(),
      )
    }
    single<EnvironmentUiPageManager> { EnvironmentUiPageManagerImpl(pluginId = get<PluginId>(), uiState = appKoin.scopeRegistry.rootScope.get<UIGlobalState>(), environmentManager = appKoin.scopeRegistry.rootScope.get<DevEnvironmentManager>(), coroutineScope = get()) }
    single<ToolboxUi> { ToolboxUiImpl(pluginId = get<PluginId>(), uiState = appKoin.scopeRegistry.rootScope.get<UIGlobalState>(), appWindowManager = appKoin.scopeRegistry.rootScope.get<WindowManager>(), dialogHandler = appKoin.scopeRegistry.rootScope.get<GatewayDialogHandlerImpl>(), snackbarManager = appKoin.scopeRegistry.rootScope.get<SnackbarManager>(), coroutineScope = get(), i18n = appKoin.scopeRegistry.rootScope.get<I18n>()) }
    single<LocalDesktopManager> { appKoin.scopeRegistry.rootScope.get<LocalDesktopManager>() }
    single<com.jetbrains.toolbox.api.core.diagnostics.Logger> { LoggerImpl() }
    single<SshConnectionValidator> { SshConnectionValidatorImpl(pluginId = get<DevEnvironmentProviderId>(), sshConnectionService = appKoin.scopeRegistry.rootScope.get<SshConnectionService>()) }
    // This is a parameterised factory: the caller must pass the config path as a String parameter,
    // and each call returns a new provider for that path.
    factory<OpenSshImportedConfigsProviderImpl> { params ->
      OpenSshImportedConfigsProviderImpl(
        configPath = params.get<String>(),
        fileSystem = get(),
        localDesktopManager = appKoin.scopeRegistry.rootScope.get<LocalDesktopManager>(),
      )
    }
    // Adapts the functional factory to Koin. Every invocation resolves the factory above with
    // parametersOf(path), so different paths never share a provider.
    single<OpenSshImportedConfigsProviderFactory> { OpenSshImportedConfigsProviderFactory { configPath -> get<OpenSshImportedConfigsProviderImpl> { parametersOf(configPath) } } }
    // The deployer is resolved as a single, so every deploy started through this process uses the
    // same SshToolboxAgentDeployer.
    single<DeployProcess> { DeployProcess(deployer = get<SshToolboxAgentDeployer>(), coroutineScope = get<CoroutineScope>()) }
    single<ToolboxAgentDistributionProvider> { appKoin.scopeRegistry.rootScope.get<ToolboxAgentDistributionProvider>() }
    single<SshToolboxAgentDeployer> {
      SshToolboxAgentDeployer(
        fileSystem = get<FileSystem>(),
        toolboxAgentDistributionProvider = appKoin.scopeRegistry.rootScope.get<ToolboxAgentDistributionProvider>(),
        jbrDistributionProvider = appKoin.scopeRegistry.rootScope.get<JbrDistributionProvider>(),
        downloadManager = get<DownloadManager>(),
      )
    }
    // mainScope is the plugin scope itself, not the supervised child, so exceptions in this
    // manager's work are not routed to handlePluginException.
    single<PluginI18nManagerImpl> {
      PluginI18nManagerImpl(settingsStore = appKoin.scopeRegistry.rootScope.get<SettingsManager>(), mainScope = pluginScope, classLoader = pluginClassLoader)
    }
    single<LocalizableStringFactory> {
      LocalizableStringFactoryImpl(pluginI18nManager = get<PluginI18nManagerImpl>())
    }
    // Settings and the download manager are read from the host, so proxy configuration follows the
    // application-wide settings.
    single<ToolboxProxySettings> {
      ToolboxProxySettingsImpl(
        settingsManager = appKoin.scopeRegistry.rootScope.get<SettingsManager>(),
        downloadManager = appKoin.scopeRegistry.rootScope.get<DownloadManager>(),
        coroutineScope = get<CoroutineScope>(),
      )
    }
    single<EnvironmentStateColorPalette> { appKoin.scopeRegistry.rootScope.get<EnvironmentStateColorPalette>() }
    // Bound to both the interface and the implementation class, so a lookup by either returns the
    // same instance.
    single {
      EnvironmentHintServiceImpl()
    }.binds(arrayOf(EnvironmentHintService::class, EnvironmentHintServiceImpl::class))
    single { IntellijSshConfigProviderImpl(intellijSshConfigManager = appKoin.scopeRegistry.rootScope.get<IntellijSshConfigManager>()) }.bind(ImportedSshConfigProvider::class)
    // Its coroutine scope is the host root scope rather than the plugin's supervised scope.
    single<ToolPathRegisterServiceImpl> { ToolPathRegisterServiceImpl(pluginId = get<DevEnvironmentProviderId>(), environmentManager = appKoin.scopeRegistry.rootScope.get<DevEnvironmentManager>(), coroutineScope = appKoin.scopeRegistry.rootScope.get<CoroutineScope>()) }.bind(ToolPathRegisterService::class)
    single<DialogServiceImpl> { DialogServiceImpl(dialogManager = appKoin.scopeRegistry.rootScope.get<DialogManager>(), coroutineScope = get<CoroutineScope>()) }.bind(DialogService::class)
  }
  /**
   * koinApplication builds an isolated container that is not registered globally. Definitions here
   * are visible only through myKoin, while appKoin stays the host's container.
   */
  private val myKoin = koinApplication {
    modules(myKoinModule)
  }

  /**
   * Resolves by the exact bound KClass. Because of the binds above, asking for
   * EnvironmentHintService or for EnvironmentHintServiceImpl returns the same instance.
   */
  fun <T : Any> tryGetService(clazz: Class<T>): T? =
    myKoin.koin.getOrNull<T>(clazz.kotlin)

  /**
   * Each call creates a new, unshared set of auth objects. Two calls for the same plugin therefore
   * read and write the same keychain entries and accounts.json, but through separate caches.
   */
  override fun <A : Account, LoginConfiguration : Any> getAuthManager(
    accountClass: Class<A>,
    displayName: String,
    pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>,
  ): PluginAuthManager<A, LoginConfiguration> {
    // For a plugin id "p" this gives "p/auth". The same value also forms the suffix of the
    // explorer-page URL passed below.
    val url = "$pluginId/auth"
    val downloadManager = appKoin.scopeRegistry.rootScope.get<BasicDownloadManager>()
    // One clock is shared by the refresher, the keychain manager and the account provider, so
    // their expiry checks use the same time source.
    val localClock = getService(Clock::class.java)
    // Tokens are stored in the host keychain under this plugin's id. The refresh configuration is
    // passed as a function reference, so it is built by the plugin at the moment a refresh
    // happens.
    val keychain = KeychainAuthManager(
      pluginId = pluginId,
      keychain = appKoin.scopeRegistry.rootScope.get<Keychain>(),
      tokenRefresher = PluginTokenRefresher(
        appName = displayName,
        downloadManager = downloadManager,
        serverUrl = pluginAuthInterface::createRefreshConfig,
        clock = localClock,
      ),
      tokenSerializer = PluginSecureToken.serializer(),
      clock = localClock,
    )
    // Puts a cache in front of the keychain, running in the plugin scope and without a mutex
    // around delegate calls.
    val cachingAuthManager = CachingAuthManager(
      delegate = keychain,
      runWithMutex = false,
      cachingScope = pluginScope,
    )
    val pluginAccountProvider = PluginAccountProviderImpl(
      pluginId = pluginId,
      displayName = displayName,
      url = url,
      downloadManager = downloadManager,
      clock = localClock,
      clientProvider = appKoin.scopeRegistry.rootScope.get<ClientProvider>(),
      mainScope = pluginScope,
      urlToVisitExplorerPage = "jetbrains://gateway/$url",
      authManager = cachingAuthManager,
      pluginAuthInterface = pluginAuthInterface,
    )

    // Account configuration is persisted at pluginDataDirectory/accounts.json. Its serializer is
    // keyed by the plugin id and by the same auth interface as the account provider.
    return PluginAuthManagerImpl(
      accountProvider = pluginAccountProvider,
      accountClass = accountClass,
      path = pluginDataDirectory.resolve("accounts.json"),
      fileSystem = FileSystem.SYSTEM,
      configSerializer = AuthManagerConfigurationSerializer(
        pluginId = pluginId,
        pluginAuthInterface = pluginAuthInterface
      ),
      downloader = downloadManager,
      scope = pluginScope,
    )
  }

  /**
   * Installed as the supervisor scope's CoroutineExceptionHandler. The throwable is only logged
   * with the plugin id and coroutine context, not rethrown, so sibling coroutines keep running.
   */
  private fun handlePluginException(context: CoroutineContext, throwable: Throwable) {
    Logger.error(throwable, "Exception from plugin $pluginId in $context")
  }
}
