/*
 * Builds a private Koin container for one plugin and answers the plugin's service lookups from it.
 * Some definitions create plugin-bound objects, while others just forward to the application-wide
 * Koin reached through appKoin. getService and tryGetService resolve only from this private
 * container. getAuthManager assembles its authentication chain by hand, outside the container. The
 * plugin's id, its coroutine scope and its stores are captured at construction and shared by every
 * definition that needs them.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl
import com.jetbrains.toolbox.gateway.auth.AuthManagerConfigurationSerializer
import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.gateway.auth.PluginTokenRefresher
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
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
import com.jetbrains.toolbox.gateway.pluginImpl.RemoteToolsHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ToolboxProxySettingsImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigProviderImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.gateway.ssh.validation.SshConnectionValidatorImpl
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.providerState
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.currentMdcContext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.toStdlibClock

import okio.FileSystem
import okio.Path

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * All constructor values belong to a single plugin, so each plugin gets its own locator and its
 * own set of singletons.
 */
class PluginServiceLocator(
  private val pluginId: PluginId,
  private val pluginScope: CoroutineScope,
  private val pluginSettingsStore: PluginSettingsStore,
  private val pluginSecretStore: PluginSecretStore,
  private val pluginSecretStoreSuspending: PluginSecretStoreSuspending,
  private val pluginDataDirectory: Path,
  private val clientProgressAggregator: ClientProgressAggregator,
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val pluginClassLoader: ClassLoader,
) : ServiceLocator, KoinComponent {
  /**
   * KoinComponent.getKoin() returns the global application Koin by default. The lazy delegate
   * defers that lookup until the first definition or auth call needs an app-level service.
   */
  private val appKoin by lazy { getKoin() }

  /**
   * Each single is built once, the first time it is requested from myKoin, and then reused. Each
   * factory builds a new instance on every request.
   */
  private val myKoinModule = module {
    single<PluginId> { pluginId }

    // The provider id carries the same string as the plugin id, so a plugin "p" is also provider
    // "p".
    single<DevEnvironmentProviderId> { DevEnvironmentProviderId(pluginId.value) }

    // The SupervisorJob is parented to the plugin's Job, so cancelling the plugin scope cancels
    // this scope too. A failing child does not cancel its siblings. If the plugin scope is named
    // "X", this scope becomes "Service locator for X"; with no name it gets none. The current MDC
    // context is carried over as well.
    single<CoroutineScope> {
      // Supervised child of the plugin scope; uncaught failures are logged per plugin
      val childContext =
        SupervisorJob(parent = pluginScope.coroutineContext[Job]) + CoroutineExceptionHandler { context, exception ->
          handlePluginException(context, exception)
        } + (pluginScope.coroutineContext[CoroutineName]
          ?.let { CoroutineName("Service locator for ${it.name}") } ?: EmptyCoroutineContext) + pluginScope.coroutineContext.currentMdcContext()

      CoroutineScope(childContext)
    }

    single<Clock> { Clock.System }

    single<FileSystem> { FileSystem.SYSTEM }

    // This is a factory, so every request asks the app Koin again, and nothing is cached in this
    // container.
    factory<DownloadManager> { appKoin.get() }

    // The helper is keyed by the provider id string, and its ciScope is the supervised locator
    // scope defined above.
    single<ClientHelper> {
      ClientHelperImpl(
        toolId = get<DevEnvironmentProviderId>().value,
        toolCounterpartManager = appKoin.get(),
        toolStateManager = appKoin.get(),
        ideConnectionRequestHandler = appKoin.get(),
        clientProgressAggregator = this@PluginServiceLocator.clientProgressAggregator,
        ciScope = get()
      )
    }
    // The plugin's settings and secret stores are the exact instances passed to the constructor,
    // not copies made by the container.
    single<PluginSettingsStore> { pluginSettingsStore }
    single<PluginSecretStore> { pluginSecretStore }
    single<PluginSecretStoreSuspending> { pluginSecretStoreSuspending }

    single<RemoteDevLogArchiveCollector> { remoteLogCollector }
    // Logs are collected under the plugin id and forwarded to the shared remote log archive
    // collector.
    single<LogCollector> {
      LogCollectorImpl(this@PluginServiceLocator.pluginId.value, this@PluginServiceLocator.remoteLogCollector)
    }

    single<EnvironmentUiPageManager> {
      EnvironmentUiPageManagerImpl(
        providerId = get<PluginId>(),
        uiGlobalState = appKoin.get(),
      )
    }

    single<ToolboxUi> {
      // The dialogs name the plugin by its provider's name, or by the plugin id while it has none.
      val providerState = appKoin.get<DevEnvironmentManager>().providerState(get<DevEnvironmentProviderId>())
      // stateIn with SharingStarted.Eagerly starts collecting right away in the locator scope. It
      // uses pluginId.value as the initial value, so providerName holds a value before the
      // provider state first emits. Collection stops once the locator scope is cancelled.
      ToolboxUiImpl(
        pluginId = get<PluginId>(),
        providerName = PluginServiceLocatorNameFlow(providerState, pluginId.value)
          .stateIn(get<CoroutineScope>(), SharingStarted.Eagerly, pluginId.value),
        uiGlobalState = appKoin.get(),
        windowManager = appKoin.get(),
        snackbarManager = appKoin.get(),
        dialogManager = appKoin.get(),
        pluginScope = get(),
        i18n = appKoin.get(),
        appScope = appKoin.get(),
      )
    }

    single<LocalDesktopManager> {
      appKoin.get()
    }

    single<com.jetbrains.toolbox.api.core.diagnostics.Logger> { LoggerImpl(get()) }

    single<SshConnectionValidator> {
      SshConnectionValidatorImpl(get<DevEnvironmentProviderId>(), appKoin.get())
    }

    // This is a parameterised factory: the caller must supply the config file path as the first
    // parameter, and every call yields a new provider.
    factory<OpenSshImportedConfigsProviderImpl> { params ->
      OpenSshImportedConfigsProviderImpl(params.get<String>(), get())
    }
    // The factory passes each path through parametersOf into the definition above. Asking twice
    // for the same path therefore returns two separate instances.
    single<OpenSshImportedConfigsProviderFactory> {
      OpenSshImportedConfigsProviderFactory { filePath -> get<OpenSshImportedConfigsProviderImpl> { parametersOf(filePath) } }
    }

    single<DeployProcess> {
      DeployProcess(get(), ciScope = get())
    }

    single<SshToolboxAgentDeployer> {
      SshToolboxAgentDeployer(get(), appKoin.get(), appKoin.get())
    }

    single<PluginI18nManagerImpl> {
      PluginI18nManagerImpl(appKoin.get(), pluginScope, pluginClassLoader)
    }

    single<LocalizableStringFactory> { LocalizableStringFactoryImpl(get<PluginI18nManagerImpl>()) }

    single<ToolboxProxySettings> { ToolboxProxySettingsImpl() }
    single<EnvironmentStateColorPalette> {
      appKoin.get()
    }

    // The same single instance is registered under both the interface and the implementation type,
    // so requests for either type get one shared object.
    single { EnvironmentHintServiceImpl() } binds arrayOf(
      EnvironmentHintService::class,
      EnvironmentHintServiceImpl::class
    )

    single { IntellijSshConfigProviderImpl(appKoin.get()) } bind ImportedSshConfigProvider::class
    single { ToolPathRegisterServiceImpl() } bind ToolPathRegisterService::class

    single {
      DialogServiceImpl(
        dialogManager = appKoin.get(),
        ciScope = get()
      )
    } bind DialogService::class

    // Unlike the dialog service and the client helper, this helper runs on pluginScope directly
    // instead of the supervised locator scope.
    single {
      RemoteToolsHelperImpl(
        toolId = get<DevEnvironmentProviderId>(),
        devEnvironmentManager = appKoin.get(),
        appKoin.get(),
        ciScope = pluginScope,
      )
    } bind RemoteToolsHelper::class

    // The app-level CustomLaunchService is fetched from appKoin, so this plugin-level definition
    // of the same type does not resolve itself. The wrapper binds the provider id to it.
    single<CustomLaunchService> {
      CustomLaunchServiceImpl(
        toolId = DevEnvironmentProviderId(pluginId.value),
        appKoin.get<CustomLaunchService>(),
      )
    }

    // The plugin-level listener wraps the app-wide ConnectionStateListener and is tied to this
    // plugin's id.
    single<EnvironmentConnectionStateListener> {
      PluginEnvironmentConnectionStateListener(
        pluginId = pluginId,
        appKoin.get<ConnectionStateListener>(),
      )
    }

    single<UiComponents> {
      appKoin.get()
    }

    single<AgentDistributionProvider> {
      appKoin.get()
    }
  }

  /**
   * koinApplication creates a standalone Koin instance that is not registered globally. That keeps
   * these definitions separate from the app container and from other plugins' locators. The
   * container exists from construction on, but each single is created lazily.
   */
  private val myKoin = koinApplication {
    modules(myKoinModule)
  }

  /**
   * Returns null when the container has no definition for the class. The app Koin is not consulted
   * as a fallback.
   */
  fun <T : Any> tryGetService(clazz: Class<T>): T? {
    return myKoin.koin.getOrNull(clazz.kotlin)
  }

  /**
   * Unlike tryGetService, Koin's get throws when no definition for the class exists.
   */
  override fun <T : Any> getService(serviceClass: Class<T>): T = myKoin.koin.get(serviceClass.kotlin)

  /**
   * Each call builds a new chain of objects. Tokens live in the keychain under the plugin id
   * through KeychainAuthManager, which is wrapped in CachingAuthManager. That pair sits inside the
   * account provider, and PluginAuthManagerImpl on top persists account configuration to
   * accounts.json in the plugin data directory.
   */
  override fun <A : Account, LoginConfiguration : Any> getAuthManager(
    accountClass: Class<A>,
    displayName: String,
    pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
  ): PluginAuthManager<A, LoginConfiguration> {
    val authenticationPath = "${pluginId.value}/auth"
    val downloadManager = appKoin.get<BasicDownloadManager>()
    // The clock comes from this container (Clock.System) and is converted once, so the token
    // refresher, the caching layer and the account provider all read the same clock.
    val clock = getService(Clock::class.java).toStdlibClock()
    val manager = CachingAuthManager(
      KeychainAuthManager(
        pluginId.value,
        appKoin.get<Keychain>(),
        PluginTokenRefresher<A>(displayName, downloadManager, clock) { pluginAuthInterface.createRefreshConfig(it) },
        PluginSecureToken.serializer(),
        clock = clock,
      ),
      false,
      clock, pluginScope
    )
    val accountProvider = PluginAccountProviderImpl(
      redirectUrlPath = pluginId.value,
      humanReadableName = displayName,
      authenticationPath = authenticationPath,
      downloadManager,
      clock,
      appKoin.get<ClientProvider>(),
      pluginScope,
      fakeRedirectionUrl = "jetbrains://gateway/$authenticationPath",
      keychainAuthManager = manager,
      pluginAuthInterface = pluginAuthInterface
    )
    // The serializer is bound to both the plugin id and the concrete account class passed in.
    val configurationSerializer = AuthManagerConfigurationSerializer(pluginId, accountClass)
    return PluginAuthManagerImpl(
      accountProvider,
      pluginDataDirectory.resolve("accounts.json"),
      FileSystem.SYSTEM,
      configurationSerializer,
      pluginScope
    )
  }

  /**
   * Called by the CoroutineExceptionHandler of the locator scope. It only logs the failure with
   * the plugin id and the coroutine context, and does not rethrow it.
   */
  internal fun handlePluginException(
    context: CoroutineContext,
    exception: Throwable
  ) {
    Logger.error(exception, """
      Exception from plugin ${this.pluginId.value} in $context
    """.trimIndent())
  }
}
