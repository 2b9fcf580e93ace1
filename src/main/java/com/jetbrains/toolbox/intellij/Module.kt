/*
 * Koin wiring for IntelliJ-based products, with VS Code variants of the plugin services. A private
 * lazy module holds most definitions and a private eager module holds three singletons built at
 * startup. Only intellijModule, which includes both, is public. Several interfaces are bound more
 * than once and told apart by the qualifiers "general", "frontend", "vscode" and "enterprise", so
 * each consumer picks a variant by qualifier. IntelliJConfigurator and IntelliJLocalizer are each
 * built once as singles, and that same instance is then contributed through toolConfigurator and
 * toolRefreshHandler.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.jetbrains.toolbox.platform.koin.extensionRegistrar
import com.jetbrains.toolbox.platform.koin.resetToolSettingsHandler
import com.jetbrains.toolbox.platform.koin.toolConfigurator
import com.jetbrains.toolbox.platform.koin.toolInstaller
import com.jetbrains.toolbox.platform.koin.toolRefreshHandler
import com.jetbrains.toolbox.platform.koin.toolUninstallHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleaner
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleanerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunner
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunnerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodeDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginInstallerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.station.comms.stationCommunicationsLazyModule
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import java.lang.ref.Cleaner

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import com.jetbrains.toolbox.managers.product.IntelliJToolProductHandler
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Registers IntelliJExtensionRegistrar through the extensionRegistrar helper in its own small
 * module, which the lazy module includes.
 */
private val intellijSerializersModule = module {
  extensionRegistrar {
    IntelliJExtensionRegistrar()
  }
}

/**
 * None of the singles here pass createdAtStart, so Koin builds each one on its first lookup, not
 * when the module loads.
 */
private val lazyIntellijModule: Module = module {
  // These qualifier values are created once and reused below, so every "general" or "frontend"
  // lookup in this module uses the same name.
  val general = named("general")
  val frontend = named("frontend")

  includes(intellijSerializersModule)
  includes(stationCommunicationsLazyModule)

  single<IntelliJLocalAddressInfoProvider> {
    // The tool manager is taken lazily: through the tool configurators it needs this provider.
    IntelliJLocalAddressInfoProviderImpl(get(), get(), inject())
  }

  single<VmOptionsManager> {
    VmOptionsManagerImpl(
      get(),
      get(),
    )
  }

  // The second argument is looked up under the portsDirectory name, so a definition with that
  // qualifier must be loaded; without it, building the validator throws.
  single {
    VmOptionsValidator(
      get(),
      get(named("portsDirectory")),
    )
  }

  // Because of bind, one instance answers lookups for both IntelliJInstallStepAdjuster and
  // InstallStepAdjuster.
  single {
    IntelliJInstallStepAdjuster(
      get(),
      get(),
    )
  } bind InstallStepAdjuster::class

  // CustomVmOptionsRenamer is built inside the registration lambda, so it is never a separately
  // injectable single.
  toolRefreshHandler {
    CustomVmOptionsRenamer(
      get()
    )
  }

  // The configurator queries the available-tools facade for tool info and builds.
  single {
    // Five arguments are resolved by type alone; the sixth is taken under the general qualifier.
    IntelliJConfigurator(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(general),
    )
  }

  // Both registrations return the existing single rather than building a new one, so the
  // configurator and the refresh handler share state.
  toolConfigurator { get<IntelliJConfigurator>() }
  toolRefreshHandler { get<IntelliJConfigurator>() }

  // The localizer is handed AvailableToolProvider's state object, read once when the localizer is
  // built, not the provider itself.
  single {
    IntelliJLocalizer(
      get(),
      get<AvailableToolProvider>().state,
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }

  // These mirror the configurator registrations: the single IntelliJLocalizer instance serves both
  // roles.
  toolConfigurator { get<IntelliJLocalizer>() }
  toolRefreshHandler { get<IntelliJLocalizer>() }
  resetToolSettingsHandler {
    IntelliJResetSettingsHandler(
      get(),
      get(),
      get(),
      get(),
    )
  }

  single<IntelliJNotifier> {
    IntelliJNotifierImpl(
      get(),
    )
  }

  single<IntelliJResponseManager> {
    IntelliJResponseManagerImpl(
      get()
    )
  }

  // Two installers are registered. The config importer is the one that reads the frontend
  // directory resolver, not the unqualified one.
  toolInstaller { IntelliJToolInstaller() }
  toolInstaller {
    IntelliJToolConfigImporter(
      get(),
      get(),
      get<IntellijDirectoriesPathResolver>(frontend),
      get(),
    )
  }
  toolUninstallHandler { IntelliJUninstallHandler(get()) }
  // With the general alias below, three resolver qualifiers map to two instances: unqualified and
  // general share one, and frontend has its own.
  single<IntellijDirectoriesPathResolver> {
    IntellijDirectoriesPathResolverImpl(get())
  }
  // the "general" resolver is an alias of the unqualified one
  single<IntellijDirectoriesPathResolver>(general) { get<IntellijDirectoriesPathResolver>() }
  single<IntellijDirectoriesPathResolver>(frontend) {
    FrontendIntellijDirectoriesPathResolverImpl(get())
  }
  single<IntellijPluginVersionDetector> { IntellijPluginVersionDetectorImpl(get()) }
  single<IntelliJDefaultDirectoryProvider> {
    IntelliJDefaultDirectoryProviderImpl(get(), get())
  }
  // The product handler the tool instance helper picks for IntelliJ-based products.
  single { IntelliJToolProductHandler(get(), get(), get()) } bind ToolProductHandler::class
  // The default plugin installer pairs an unqualified dependency with the general enterprise
  // channel modifier. The frontend one below swaps in both frontend-qualified dependencies.
  single<ToolPluginInstaller> {
    IntellijPluginInstallerImpl(
      get(),
      get(),
      get<EnterpriseChannelExtensionModifier>(general),
    )
  }
  single<ToolPluginInstaller>(frontend) {
    IntellijPluginInstallerImpl(
      get(),
      get<IntellijDirectoriesPathResolver>(frontend),
      get<EnterpriseChannelExtensionModifier>(frontend),
    )
  }
  // The VS Code plugin services are kept apart under the vscode qualifier, so unqualified lookups
  // always get the IntelliJ implementations.
  single<VSCodeCliRunner> { VSCodeCliRunnerImpl(get()) }
  single<ToolPluginInstaller>(named("vscode")) { VSCodePluginInstallerImpl(get()) }
  // The IntelliJ manager is bound both to its own interface and to the unqualified
  // ToolDisabledPluginsManager. The VS Code manager is reachable only by qualifier.
  single<IntelliJDisabledPluginsManager> { IntelliJDisabledPluginsManagerImpl(get(), get()) } bind ToolDisabledPluginsManager::class
  single<ToolDisabledPluginsManager>(qualifier = named("vscode")) { VSCodeDisabledPluginsManagerImpl(get()) }
  // Each Cleaner.create() starts its own cleaning thread, so a single keeps every consumer on one
  // shared Cleaner.
  single<Cleaner> { Cleaner.create() }
  single<ToolPluginOrphanedBinariesCleaner> {
    ToolPluginOrphanedBinariesCleanerImpl(
      get(),
      get(),
    )
  }
  // The null fourth argument leaves this downloader without a verifier. The enterprise downloader
  // below passes the enterprise-qualified verifier there and adds a trailing "enterprise"
  // argument.
  single<ToolPluginDownloader> {
    IntelliJPluginDownloaderImpl(
      get(),
      get(),
      get(),
      null,
      get(),
      get(),
      get(),
      get(),
    )
  }
  // The older interface (educational plugin loading) is the same unqualified downloader, with no verifier.
  single<IntelliJPluginDownloader> { get<ToolPluginDownloader>() as IntelliJPluginDownloader }
  single<ToolPluginDownloader>(named("enterprise")) {
    IntelliJPluginDownloaderImpl(
      get(),
      get(),
      get(),
      get<IntelliJPluginVerifier>(named("enterprise")),
      get(),
      get(),
      get(),
      get(),
      "enterprise"
    )
  }
  single<ToolPluginDownloader>(named("vscode")) {
    VSCodePluginDownloaderImpl(
      get(),
      get()
    )
  }
  // The single is declared under its concrete type and bound to IntelliJStatusManager, so both
  // types resolve to the same instance.
  single<IntelliJStatusManagerImpl> {
    IntelliJStatusManagerImpl(
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  } bind IntelliJStatusManager::class
  // Same pattern as the status manager: one instance serves both the concrete type and
  // IntelliJDiscoveryStatusManager.
  single<IntelliJDiscoveryStatusManagerImpl> {
    IntelliJDiscoveryStatusManagerImpl(
      get(),
      get(),
      get(),
      get(),
    )
  } bind IntelliJDiscoveryStatusManager::class
  // Declared under the intelliJLogCollector name, so a plain unqualified lookup of
  // IntelliJLogCollector does not find it. It is also bound to ToolSpecificLogCollector.
  single<IntelliJLogCollector>(named("intelliJLogCollector")) {
    IntelliJLogCollector(
      get(),
      get(),
      get(),
    )
  } bind ToolSpecificLogCollector::class

  // The split-mode helper is exposed only through its interface.
  single<IntelliJSplitModeHelper> {
    IntelliJSplitModeHelperImpl(
      get(),
      get(),
      get(),
    )
  }

  // IntelliJWelcomeScreenHelper is what any lookup of ToolWelcomeScreenHelper gets from this
  // module.
  single<ToolWelcomeScreenHelper> {
    IntelliJWelcomeScreenHelper(
      get(),
    )
  }
  // An IDE asks to open a path with a product, installing it first: the station server finds the handler by this endpoint qualifier and the handler type.
  single(named(ToolInstallMetaInfo.endpoint)) {
    ToolInstallHandler(get(), get(), get(), get(), get(), get(), get())
  } bind StationServiceRequestHandler::class
  // The path is looked up on each call, not when this single is made.
  single<ExecutablePathProvider> {
    // The OS type is read once, when the single is built. The when has no else branch, so it must
    // cover every OS.Type value to compile.
    when (get<OS.Type>()) {
      // Windows and macOS always report the running application's executable.
      OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider { getApplicationExecutable().toString() }
      // When running from an AppImage, its path is the one to launch; an unset or blank one falls back.
      OS.Type.Linux -> ExecutablePathProvider { System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() } ?: getApplicationExecutable().toString() }
    }
  }
}

/**
 * Singles marked createdAtStart are built when Koin starts, so their dependencies, including
 * lazy-module ones, are resolved then and any failure shows at startup.
 */
private val eagerIntellijModule: Module = module {
  // VmOptionsUpdater is registered under the IntelliJSettingsUpdater type, so it is found only by
  // that type.
  single<IntelliJSettingsUpdater>(createdAtStart = true) {
    VmOptionsUpdater(
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }

  // The update notifier has no consumers in this module; building it at start makes it active
  // right away.
  single<IntelliJUpdateNotifier>(createdAtStart = true) {
    IntelliJUpdateNotifier(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  }

  // The synchronizer is built eagerly for the same reason, and it takes two dependencies resolved
  // at startup.
  single<VmOptionsSynchronizer>(createdAtStart = true) {
    VmOptionsSynchronizerImpl(
      get(),
      get(),
    )
  }
}

/**
 * This is the only public module. Loading it brings in the lazy and eager definitions together.
 */
val intellijModule = module {
  includes(lazyIntellijModule)
  includes(eagerIntellijModule)
}
