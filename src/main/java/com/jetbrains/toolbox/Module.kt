/*
 * Declares the Koin definitions for the application core and joins them into coreModule. The OS
 * integration manager and the notifications are chosen per operating system, while
 * coreFactoriesModule registers the channel state workers, bound to ChannelStateWorker so that
 * ChannelStateWorkers gathers them through getAll, next to the tool manager, the polymorphic
 * serializers module, the refresher and the statistics singles. Every definition here is a single;
 * the worker factories are (Scope, ParametersHolder) lambdas or Scope extension functions that
 * those singles call. Lazy lookups, such as inject() and the ToolManagerProvider getter, let the
 * tool manager and the workers refer to each other without resolving at construction. The three
 * singles of coreStartModule are created at start, which forces the tool manager and its
 * dependencies to be built then.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.feed.BuildMapperImpl
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.entry.ToolboxApplicationBackgroundState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.ApplicationInfoServiceImpl
import io.ktor.client.HttpClient
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationWithoutFeedStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.managers.ReplacingStagedUpdateStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.managers.CodesignBundleSignatureVerifier
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolStopHelper
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import kotlin.time.TimeSource
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * One OSIntegrationManagerImpl per container, picked by the static OS.type rather than by the
 * OS.Type binding. The when is used as a value, so it must cover every type and stops compiling if
 * one is added without a branch. The bind at the end makes the same instance answer both the
 * concrete class, which UrlHandler asks for, and the OSIntegrationManager interface.
 */
val osIntegrationManagerModule = module {
    single<OSIntegrationManagerImpl> {
        // Resolved once, before the branch, so every platform needs a Path registered under the
        // "log" qualifier; it is handed over as logFile.
        val logsDir = get<Path>(named("log"))
        when (OS.type) {
            OS.Type.Windows -> {
                OSIntegrationManagerWindows(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    processRunner = get(),
                )
            }

            // Only Linux takes the .desktop accessor and the value under "updateIconCache"; Linux
            // and Mac both take the shell environment, while Windows takes neither.
            OS.Type.Linux -> {
                OSIntegrationManagerLinux(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    shellEnvironment = get(),
                    dotDesktopAccessor = get(),
                    updateIconCache = get(named("updateIconCache")),
                    processRunner = get(),
                )
            }

            OS.Type.Mac -> {
                OSIntegrationManagerMac(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    shellEnvironment = get(),
                    processRunner = get(),
                )
            }
        }
    }.bind<OSIntegrationManager>()
}

private val lazyCoreModule: Module = module {
    single<LocalDesktopManagerImpl> {
        LocalDesktopManagerImpl(get<OSIntegrationManager>())
    }.bind<LocalDesktopManager>()

    // Asks for the concrete class, which resolves because the single above is keyed on
    // OSIntegrationManagerImpl, so it gets the same instance as every OSIntegrationManager lookup.
    single<UrlHandler> { UrlHandlerImpl(osIntegrationManager = get<OSIntegrationManagerImpl>()) }
    single<ExitTrigger> { ExitTriggerImpl(get()) }
    // binds adds I18nManager and I18n as extra keys, so all three types return one shared instance
    // rather than three separate managers.
    single<I18nManagerImpl> { I18nManagerImpl(get(), get()) }.binds(arrayOf(I18nManager::class, I18n::class))
    // Derived from the Clock binding, so replacing that binding also changes every time mark taken
    // from this source; bind TimeSource makes the plain interface resolve to the same instance.
    single<TimeSource.WithComparableMarks> {
        get<Clock>().asTimeSource()
    } bind TimeSource::class
    // The scheduler is bound by platformBackgroundTaskSchedulerModule (platform.backgroundTaskScheduler).
    single<RemoteOs> {
        // Maps the container's OS.Type, not the static OS.type read above, one to one; for example
        // OS.Type.Mac gives RemoteOs.MacOs.
        when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Mac -> RemoteOs.MacOs
            OS.Type.Linux -> RemoteOs.Linux
        }
    }
    single<SignatureManager> { SignatureManager() }
}

private val eagerCoreModule: Module = module {
}

/**
 * The parameters are ignored. The directory comes from the "log-dir" qualifier, a different key
 * from the "log" one the OS integration manager reads, so both must be registered.
 */
private fun Scope.localLogCollector(parameters: ParametersHolder): LocalLogCollector {
    return LocalLogCollectorImpl(get(), get(named("log-dir")), get())
}

/**
 * Every bound ToolProductHandler is passed, in registration order; the first that supports a
 * detected product builds its tool.
 */
private fun Scope.createToolInstanceHelper(): ToolInstanceHelper {
    // Each plain get() infers its type from the constructor parameter in the same position. Only
    // the eighth argument is a list, and it is collected with getAll when this helper is first
    // built.
    return ToolInstanceHelperImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        getAll(),
        get()
    )
}

/**
 * Returns a fresh instance on each call; the single registered for it turns that into one shared
 * object.
 */
private fun Scope.createUiGlobalStateManager(): UIGlobalState {
    return UIGlobalState()
}

/**
 * Named arguments tie each lookup to its constructor parameter, so reordering the constructor
 * cannot swap dependencies.
 */
private fun Scope.createCacheManagerFactory(): CacheManagerFactory {
    return CacheManagerFactoryImpl(
        fileSystem = get(),
        imageManager = get(),
        wellKnownPaths = get(),
        coroutineScope = get()
    )
}

/**
 * The discriminator only fits the shape that defaultDeserializer expects and is not used: every
 * unregistered or absent type name gets the one strategy bound under
 * DefaultDeserializer.Extension. Koin keys on the erased class, so this lookup and the one in
 * resolveToolDeserializer reach the same DeserializationStrategy definition under that qualifier.
 */
private fun Scope.resolveChannelDeserializer(classDiscriminator: String?): DeserializationStrategy<ChannelExtension> {
    return get(named(DefaultDeserializer.Extension))
}

/**
 * Same lookup as for channel extensions, typed for ToolExtension. For example, a tool extension
 * with the unknown type name "x" decodes through the default strategy instead of failing.
 */
private fun Scope.resolveToolDeserializer(classDiscriminator: String?): DeserializationStrategy<ToolExtension> {
    return get(named(DefaultDeserializer.Extension))
}

/**
 * Registrars are read once, when the single under "channelSerializers" is first built; a registrar
 * added to the container after that is not seen by the module.
 */
private fun Scope.createSerializersModule(): SerializersModule {
    val extensionRegistrars: List<ExtensionRegistrar> = getAll()
    return SerializersModule {
        polymorphic(ChannelExtension::class) {
            // Each registrar adds its own subclasses in getAll order. kotlinx.serialization
            // rejects one subclass registered with two different serializers in the same
            // polymorphic scope, so registrars must not overlap. The default strategy is looked up
            // from the scope at decode time, not while the module is built.
            extensionRegistrars.forEach { registrar -> registrar.registerChannelSerializer(this) }
            // Unregistered extension types fall back to the default extension deserializer
            defaultDeserializer { classDiscriminator ->
                resolveChannelDeserializer(classDiscriminator)
            }
        }

        // Follows the channel pattern: registered tool subclasses decode through their own
        // serializers, and all others fall back to the default strategy.
        polymorphic(ToolExtension::class) {
            extensionRegistrars.forEach { registrar -> registrar.registerToolSerializer(this) }
            defaultDeserializer {
                resolveToolDeserializer(it)
            }
        }

        // A closed set with no default deserializer, so a ToolUpdate whose discriminator matches
        // neither Full nor Patches fails to decode.
        polymorphic(ToolUpdate::class) {
            subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
            subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
        }
    }
}

/**
 * Kept as a value of type (Scope, ParametersHolder) -> worker, the same shape as a Koin
 * definition. It can therefore be called from a lambda, as this worker's registration does, or
 * passed directly as definition =.
 */
private val verificationStateWorker = {
        scope: Scope,
        _: ParametersHolder,
    ->
    VerificationStateWorker(fileSystem = scope.get())
}
private val backupVerificationStateWorker = { scope: Scope, _: ParametersHolder ->
    BackupVerificationStateWorker(fileSystem = scope.get())
}

/**
 * filterIsInstance keeps only install configurators. Given A (install only), B (update only) and C
 * (both), this worker gets [A, C] and the update worker [B, C], in getAll order.
 */
private fun Scope.createConfiguringAfterInstallStateWorker(
    parametersHolder: ParametersHolder,
): ConfiguringAfterInstallStateWorker = ConfiguringAfterInstallStateWorker(
    getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>(),
)

private fun Scope.createConfiguringAfterUpdateStateWorker(
    parametersHolder: ParametersHolder,
): ConfiguringAfterUpdateStateWorker = ConfiguringAfterUpdateStateWorker(
    getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>(),
)

private fun Scope.createCancellingPendingUpdateStateWorker(parametersHolder: ParametersHolder) =
    CancellingPendingUpdateStateWorker(fileSystem = get())

/**
 * getAll() runs when this single is first built and creates every definition bound to
 * ChannelStateWorker, qualified ones included. Building the collection therefore instantiates all
 * those workers at once.
 */
private fun Scope.channelStateWorkers(parameters: ParametersHolder): ChannelStateWorkers {
    return ChannelStateWorkers(getAll())
}

private fun Scope.systemInfoProvider(parameters: ParametersHolder): SystemInfoProvider {
    return SystemInfoProviderImpl()
}

private fun Scope.installCommandFactory(parameters: ParametersHolder): InstallCommandFactory {
    return InstallCommandFactory()
}

private fun Scope.installCommandHandlers(parameters: ParametersHolder): InstallCommandHandlers {
    return InstallCommandHandlers(get(), get(), get(), get())
}

private fun Scope.appLifecycleTracker(parameters: ParametersHolder): AppLifecycleTracker {
    return AppLifecycleTrackerImpl(get(), get(), get())
}

/**
 * isUnrestrictedConnection is a static function reference, not a container lookup.
 * isRestartRequested is bound to the value getter of the inhibitor's restartRequested, so each
 * call reads the current flag instead of the value at creation; a restart requested later is seen
 * as true.
 */
private fun Scope.createIdleStateWorker(): IdleStateWorker {
    return IdleStateWorker(
        isUnrestrictedConnection = Win32Integration::isUnrestrictedConnection,
        isRestartRequested = get<AppRestartInhibitor>().restartRequested::value,
        toolCleanupManager = get()
    )
}

private fun Scope.appRestartInhibitor(parameters: ParametersHolder): AppRestartInhibitor {
    return AppRestartInhibitorImpl()
}

/**
 * The anonymous provider resolves ToolManager on each read of toolManager rather than at
 * construction, so a consumer can hold the provider before ToolManager exists. ToolManager is a
 * single, so every read after the first returns the same instance.
 */
private fun Scope.toolManagerProvider(parameters: ParametersHolder): ToolManagerProvider {
    return object : ToolManagerProvider {
        override val toolManager: ToolManager
            get() = get()
    }
}

/**
 * Takes fifteen dependencies by position, the fifth being the facade of the available tools rather
 * than the provider itself. For the final flag: a snapshot build gives false, a release started
 * with install command "x" gives false, and a release whose install command is null or empty gives
 * true.
 */
private fun Scope.toolManager(parameters: ParametersHolder): ToolManager {
    return ToolManagerImpl(
        get(),
        get(),
        get(),
        get(),
        get<AvailableToolProvider>().facade,
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        // Never set for snapshot builds; otherwise set when no install command was given
        !Build.isSNAPSHOT && get<CommandLine>().installCommand.isNullOrEmpty()
    )
}

private fun Scope.toolCleanupManager(parameters: ParametersHolder): ToolCleanupManager {
    return ToolCleanupManagerImpl(get(), get())
}

private fun Scope.createHostResolver(): HostResolver {
    return HostResolver()
}

private fun Scope.createApplyingConfiguratorStateWorker(
    parametersHolder: ParametersHolder,
): ApplyingConfiguratorStateWorker = ApplyingConfiguratorStateWorker()

private fun Scope.createResettingSettingsStateWorker(
    parametersHolder: ParametersHolder,
): ResettingSettingsStateWorker = ResettingSettingsStateWorker(
    getAll(),
)

/**
 * The temp directory is the cache location with "temp" appended; a cache at /cache gives
 * /cache/temp. The other two arguments are typed by the constructor.
 */
private fun Scope.createFileUtils(): FileUtils {
    return FileUtilsImpl(
        this.get<WellKnownPaths>().toolboxCacheLocation.resolve("temp"),
        this.get(),
        this.get()
    )
}

/**
 * packageExtractors holds every registered extractor in getAll order, collected once when the
 * single is built.
 */
private val unpackStateWorker = { scope: Scope, _: ParametersHolder ->
    UnpackStateWorker(
        fileSystem = scope.get(),
        packageExtractors = scope.getAll(),
        fileUtils = scope.get()
    )
}

/**
 * handlers holds all definitions of the constructor's handler type, read once; the change-options
 * calculator is the single built by changeOptionsCalculator.
 */
private val refreshStateWorker = {
        scope: Scope,
        _: ParametersHolder,
    ->
    RefreshStateWorker(handlers = scope.getAll(),
        changeOptionsCalculator = scope.get(),
        fileSystem = scope.get())
}

/**
 * The third argument is not a snapshot: mapState derives from the settings state a value that
 * follows allowPatches, so toggling patches in the advanced settings reaches the calculator
 * without rebuilding it.
 */
private fun Scope.changeOptionsCalculator(parameters: ParametersHolder): ChangeOptionsCalculator {
    return ChangeOptionsCalculator(
        get<AvailableToolProvider>().facade,
        get(),
        get<SettingsManager>().settings.mapState { it.advanced.allowPatches },
        get(),
        get(),
        get()
    )
}

// Moved from Module.3.kt, on the built worker's parameters (the facade of the available tools, the
// application tags and the tool manager, taken lazily since the manager runs the workers).
private val prepareInstallationStateWorker = {
        scope: Scope,
        _: ParametersHolder,
    ->
    PrepareInstallationStateWorker(
        availableToolsFacade = scope.get(),
        clientBuildInfoProvider = scope.getOrNull<ClientBuildInfoProvider>(),
        clientInstallPathProvider = scope.getOrNull<ClientInstallPathProvider>(),
        settingsManager = scope.get(),
        localToolPathManager = scope.get(),
        licenseAgreementManager = scope.get(),
        fileSystem = scope.get(),
        os = scope.get(),
        clock = scope.get(),
        applicationInfoService = scope.get(),
        toolManager = scope.inject(),
    )
}

// Moved from Module.3.kt.
private val checkingForUpdatesStateWorker = {
        scope: Scope,
        _: ParametersHolder,
    ->
    CheckingForUpdatesStateWorker(remoteApplicationsAccess = scope.get(),
        availableToolProvider = scope.get(),
        changeOptionsCalculator = scope.get())
}

// Moved from Module.3.kt, on the built worker's parameters.
private val preinstallingStateWorker = {
        scope: Scope,
        _: ParametersHolder,
    ->
    PreinstallingStateWorker(localToolPathManager = scope.get(),
        localToolScanner = scope.get(),
        toolInstanceHelper = scope.get())
}

/**
 * Receives the settings holder from SettingsManager, the same one the change-options calculator
 * maps, rather than the manager itself.
 */
private fun Scope.createUpdateFailedStateWorker(
    parametersHolder: ParametersHolder,
): UpdateFailedStateWorker = UpdateFailedStateWorker(get<SettingsManager>().settings, get())

/**
 * Unlike the patch download worker, this one also takes the file helpers, whose temp directory
 * lies under the cache location.
 */
private val downloadStateWorker = { scope: Scope, _: ParametersHolder ->
    DownloadStateWorker(
        downloadManager = scope.get(),
        accountManager = scope.get(),
        fileUtils = scope.get()
    )
}

// Moved from Module.3.kt, on the built worker's parameters.
private val patchDownloadStateWorker = { scope: Scope, _: ParametersHolder ->
    PatchDownloadStateWorker(
        downloadManager = scope.get(),
        accountManager = scope.get()
    )
}

/**
 * installers holds every registered installer in getAll order. settings is the SettingsManager's
 * settings holder, not the manager.
 */
private val installingStateWorker = { scope: Scope, _: ParametersHolder ->
    InstallingStateWorker(
        toolUninstaller = scope.get(),
        localToolScanner = scope.get(),
        toolInstanceHelper = scope.get(),
        installers = scope.getAll(),
        fileSystem = scope.get(),
        clock = scope.get(),
        operatingSystem = scope.get(),
        settings = scope.get<SettingsManager>().settings,
        buildMapper = scope.get(),
        progressTrackerFactory = scope.get()
    )
}

/**
 * Returns the single built by installingStateWorker instead of creating a new worker, so the
 * InstallingStateWorker key and its qualified ChannelStateWorker key share one instance.
 */
private val installingStateWorkerFromScope =
    { scope: Scope, _: ParametersHolder -> scope.get<InstallingStateWorker>() }

/**
 * uninstallHandlers and externalUninstallers are two getAll lists of different element types, both
 * read when the single is built. An empty list is passed on as it is.
 */
private fun Scope.createUninstallStateWorker(
    parametersHolder: ParametersHolder,
) = UninstallStateWorker(
    uninstallHandlers = getAll(),
    uninstaller = get(),
    externalUninstallers = getAll(),
)

// Declared after the worker definitions above: a top-level value is initialised in the order of the file, and
// these modules read those definitions as they are built.
// Module.2-5's factories (pieces of this module), registered in coreFactoriesModule, which joins
// coreModule through lazyCoreInitializerModules. Each state worker binds ChannelStateWorker, so
// ChannelStateWorkers gets them all.
internal val coreFactoriesModule: Module = module {
    // Moved from ModuleKt.kt (lazyCoreModule piece).
    single<Notifications> {
        // Reads the container's OS.Type; each platform class takes two dependencies, typed by its
        // own constructor.
        when (get<OS.Type>()) {
            OS.Type.Windows -> NotificationsWindows(get(), get())
            OS.Type.Linux -> NotificationsLinux(get(), get())
            OS.Type.Mac -> NotificationsMac(get(), get())
        }
    }
    single<CacheManagerFactory> { createCacheManagerFactory() }
    // Qualified, so this SerializersModule is obtained only by asking for "channelSerializers". It
    // is built lazily, and that is when createSerializersModule reads the registrars.
    single(named("channelSerializers")) { createSerializersModule() }
    // Inside a Koin definition, this is the Scope and it is the ParametersHolder, matching the
    // lambda's two parameters.
    single { verificationStateWorker(this, it) } bind ChannelStateWorker::class
    single { backupVerificationStateWorker(this, it) } bind ChannelStateWorker::class
    single { createConfiguringAfterInstallStateWorker(it) } bind ChannelStateWorker::class
    single { createConfiguringAfterUpdateStateWorker(it) } bind ChannelStateWorker::class
    single { createCancellingPendingUpdateStateWorker(it) } bind ChannelStateWorker::class
    single { RefreshingPendingUpdateStateWorker(get()) } bind ChannelStateWorker::class
    // A single, so the worker list is fixed the first time ChannelStateWorkers is requested.
    single { channelStateWorkers(it) }
    single { systemInfoProvider(it) }
    single { installCommandFactory(it) }
    single { installCommandHandlers(it) }
    single { appLifecycleTracker(it) }
    single { createIdleStateWorker() } bind ChannelStateWorker::class
    single { appRestartInhibitor(it) }
    single { toolManagerProvider(it) }
    single { toolManager(it) }
    single { toolCleanupManager(it) }
    single { createHostResolver() }
    single { createApplyingConfiguratorStateWorker(it) } bind ChannelStateWorker::class
    single { createResettingSettingsStateWorker(it) } bind ChannelStateWorker::class
    single { createFileUtils() }
    single(definition = unpackStateWorker) bind ChannelStateWorker::class
    // Registered under its own class only; the qualified definition below exposes this same
    // instance as a ChannelStateWorker.
    single(definition = installingStateWorker)
    // Qualified: unqualified, its key is the one every `bind ChannelStateWorker::class` above and below takes, so it was dropped.
    single<ChannelStateWorker<*>>(named<InstallingStateWorker>(), definition = installingStateWorkerFromScope)
    single { createUninstallStateWorker(it) } bind ChannelStateWorker::class
    // Moved from Module.3.kt, on the built worker's parameters (the account manager and the file
    // helpers instead of the storage utilities and the IDE metrics).
    single(definition = downloadStateWorker) bind ChannelStateWorker::class
    single(definition = patchDownloadStateWorker) bind ChannelStateWorker::class
    single { ReplacingStagedUpdateStateWorker(get()) } bind ChannelStateWorker::class
    // Moved from Module.3.kt and Module.5.kt: the refresh worker and its change-options
    // calculator (on the facade of the available tools).
    single(definition = refreshStateWorker) bind ChannelStateWorker::class
    single { changeOptionsCalculator(it) }
    single(definition = prepareInstallationStateWorker) bind ChannelStateWorker::class
    // ToolManager.sideInstall's state (the build is known, no feed lookup).
    single {
        // The second argument uses getOrNull, so it becomes null when nothing of that type is
        // registered instead of failing resolution.
        PrepareInstallationWithoutFeedStateWorker(get(), getOrNull(), get(), get(), get(), get(), get())
    } bind ChannelStateWorker::class
    single(definition = preinstallingStateWorker) bind ChannelStateWorker::class
    single(definition = checkingForUpdatesStateWorker) bind ChannelStateWorker::class
    single { createUpdateFailedStateWorker(it) } bind ChannelStateWorker::class
    // Moved from Module.4.kt, on the built workers' parameters: the pending states (configuration,
    // tool update, self-update), the patch path and the self-update; ToolStopHelper stops a running
    // tool for the first two.
    single { ToolStopHelper(get(), get()) }
    single { ConfigurationPendingStateWorker(get()) } bind ChannelStateWorker::class
    single { UpdatePendingStateWorker(get(), get(), get()) } bind ChannelStateWorker::class
    single { PatchVerificationStateWorker(get()) } bind ChannelStateWorker::class
    // The signature verifier is built inline for this worker rather than taken from the container,
    // so no other definition shares it.
    single { PatchingStateWorker(get(), get(), get(), get(), CodesignBundleSignatureVerifier(get())) } bind ChannelStateWorker::class
    single { SelfUpdateStateWorker(get(), get(), get(), get(), get(), get(), get()) } bind ChannelStateWorker::class
    single { SelfUpdatePendingStateWorker(get(), get(), get()) } bind ChannelStateWorker::class
    // Runs on the shared CoroutineScope single.
    single<IntellijPreferenceManager> {
        IntellijPreferenceManager(get<CoroutineScope>())
    }
    // Moved from Module.2.kt: the global UI state (one instance for the windows, dialogs and
    // notifications).
    single { createUiGlobalStateManager() }
    // Moved from ModuleKt.kt (lazyCoreModule piece), on the built icon provider (no arguments).
    single<ExeIconProvider> { ExeIconProviderImpl() }
    // The shared client of the platform HTTP client provider.
    single<HttpClient> { get<HttpClientProvider>().httpClient }
    // Answers from every TaggedApplication the modules register (tagApplications).
    single<ApplicationInfoService> { ApplicationInfoServiceImpl(getAll()) }
    // The statistics manager's own logger.
    single<FeatureUsageLogger> { get<StatisticsManager>().logger }
    // Moved from ModuleKt.kt (lazyCoreModule piece), on the built refresher's parameters (it takes
    // no IDE metrics).
    single<ApplicationsRefresher> {
        // stepsProvider is a function, so the steps are looked up again on every call rather than
        // frozen at construction.
        ApplicationsRefresherImpl(
            storageManager = get<StorageManager>(),
            timeProvider = get<Clock>(),
            // The feed step always runs first, followed by all other steps.
            stepsProvider = {
                getAll<ApplicationsRefreshStep>().let { steps ->
                    val feedStep = steps.first { it.refreshStepId == ApplicationsRefreshStepId.FEED }
                    // Steps [A, FEED, B] become [FEED, A, B]. first throws when no step has the
                    // FEED id, and filterNot drops every step with that id, so a second FEED step
                    // never runs.
                    listOf(feedStep) + steps.filterNot { it.refreshStepId == feedStep.refreshStepId }
                }
            },
            coroutineScope = get<CoroutineScope>(),
        )
    }
    single { localLogCollector(it) }
    single { createToolInstanceHelper() }
    // The feed's build-number mapping (the tool manager, the installing worker and the instance
    // helper read it).
    single<BuildMapper> { BuildMapperImpl() }
    // The OS of the system-info API, besides the app.os one the start registers.
    single<com.jetbrains.toolbox.platform.os.systemInfo.Os> { com.jetbrains.toolbox.platform.os.systemInfo.Os.current }
    // Moved from ModuleKt.kt (lazyCoreModule piece), on the built analytics' parameters (no
    // performance metrics, split-mode helper, OS or assistant providers).
    single<JetBrainsAnalytics> {
        // Both files sit in a statistics directory under the data location; /data gives
        // /data/statistics/events.log and /data/statistics/sent-events.log.
        val statisticsDir = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
        // deviceId() is evaluated once, when the analytics single is first requested.
        JetBrainsAnalyticsImpl(
            deviceId = deviceId(),
            logFile = statisticsDir.resolve("events.log"),
            sentEventsFile = statisticsDir.resolve("sent-events.log"),
            settingsManager = get(),
            downloadManager = get(),
            storageManager = get(),
            themeManager = get(),
            performanceMetrics = null,
            keychain = get(),
            fileSystem = get(),
            coroutineScope = get()
        )
    }
    // Moved from ModuleKt.kt, on the built manager's parameters (the project manager taken lazily).
    single<StatisticsManagerImpl> {
        // Also bound to StatisticsManager, so the FeatureUsageLogger single reads its logger from
        // this same instance. projectManagerLazy is an injected Lazy that resolves only when it is
        // first read.
        StatisticsManagerImpl(
            osIntegrationManager = get(),
            settingsManager = get(),
            diskUsageManager = get(),
            projectManagerLazy = inject(),
            jetBrainsAnalytics = get(),
            backgroundTaskScheduler = get(),
            exitTrigger = get(),
            coroutineScope = get()
        )
    } bind StatisticsManager::class
    // The background state of the start (no window shown).
    single<ApplicationBackgroundState> { ToolboxApplicationBackgroundState(this) }
}

// Module.6's start-time singles on built classes (joins coreModule through eagerCoreInitializerModules). Declared
// before coreModule, whose initialiser reads the lists that name these modules.
internal val coreStartModule: Module = module {
    // createdAtStart makes Koin build this when the application starts instead of on first
    // request, and that also builds ToolManager and everything it needs at that moment.
    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            settings = get<SettingsManager>().settings,
            toolManager = get()
        )
    }

    // Also started eagerly; building it pulls in the applications refresher, the notifications for
    // the current OS and the i18n single.
    single(createdAtStart = true) {
        UpdatesAvailableNotifier(
            applicationRefresher = get(),
            toolManager = get(),
            notifications = get(),
            i18n = get(),
            coroutineScope = get(),
        )
    }

    // Also eager; it shares the AppRestartInhibitor single that IdleStateWorker reads through its
    // restart callback.
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(
            toolManager = get(),
            appRestartInhibitor = get(),
            coroutineScope = get()
        )
    }
}

/**
 * Defines nothing itself. Koin flattens the included modules, so loading coreModule loads the OS
 * integration, the two core modules and every module in the two initializer lists.
 */
val coreModule: Module = module {
    includes(osIntegrationManagerModule)
    includes(lazyCoreModule)
    includes(eagerCoreModule)
    // toList copies the list contents when coreModule is initialised, so a module appended
    // afterwards is not included.
    includes(eagerCoreInitializerModules.toList())
    includes(lazyCoreInitializerModules.toList())
}

