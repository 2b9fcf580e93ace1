/*
 * Declares a lazily loaded Koin module that registers the core services as singletons: activation,
 * sharing, localization, project sources, breadcrumbs, updaters, installations and licensing. Many
 * definitions are both qualified and bound to a shared interface such as ApplicationHandler,
 * ProjectSource, Updater, Installation or SettingsModelSectionProvider, so getAll on that
 * interface returns every bound implementation. Each object is built on first request, and its
 * constructor arguments are resolved by type from the loaded modules. Some definitions also run
 * side-effecting factory calls while they are created.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.settings.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.settings.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.feed.UninstallFeedback
import com.jetbrains.toolbox.i18n.LocalizationApplicationHandler
import com.jetbrains.toolbox.intellij.IntelliJSettings
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.resharper.LegacyReSharperApplicationHandler
import com.jetbrains.toolbox.resharper.LegacyResharperSettingsStorage
import com.jetbrains.toolbox.resharper.ReSharperInstaller
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

val lazyCoreModule = lazyModule {
  // The cast requires the registered OSIntegrationManager to be an OSIntegrationManagerImpl; any
  // other implementation makes creation fail with a ClassCastException.
  single(activationHandler) {
    (get<OSIntegrationManager>() as OSIntegrationManagerImpl)
      .createActivationHandler(get<ChannelSettingsManagerBase>(), get())
  } bind OSLinks::class
  
  singleOf(::ShareRaw) bind Share::class
  singleOf(::ShareEncoded) bind ShareEncoded::class
  
  single(applicationHandlers) {
    ApplicationHandlers(getAll<ApplicationHandler>())
  } bind ApplicationHandlers::class
  
  singleOf(::EditorsProvider) bind AvailableToolProvider::class
  
  
  single {
    // The English message bundle is read from resources and passed in together with one other
    // dependency.
    Localization(
      get(),
      get<ResourceReader>().get("messages/en/messages.json")
    )
  }
  single { settingsScreenSettings }
  
  single(intelliJSettings) { IntelliJSettings(get<LocalFeedItemsProvider>()) }
  single {
    SpaceAppAutoUpdateDisabler(
      get<LocalApplications>(),
      get<ChannelSettingsManager>()
    )
  }
  
  // The eight constructor arguments are all resolved by parameter type, so their order follows the
  // constructor signature.
  single(localizationApplicationHandler) {
    LocalizationApplicationHandler(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ApplicationHandler::class
  
  singleOf(::GitHandler) bind ProjectSource::class
  singleOf(::ExistingProjectSource) bind ProjectSource::class
  singleOf(::FileWatcherLocalAppWatchersFactory) bind LocalAppWatchersFactory::class
  
  single(uninstallFeedbackHandler) {
    // The callback returns at once, because it launches a coroutine in the shared CoroutineScope;
    // the get calls inside it resolve only when an uninstall is reported.
    UninstallFeedbackHandler(
      get<LocalApplications>()
    ) { toolName: String, uninstallFeedback: UninstallFeedback ->
      get<CoroutineScope>().launch {
        val snackbarManager = get<SnackbarManager>()
        val result = snackbarManager.showSnackbar(
          snackbarManager.uninstallFeedback(
            toolName = toolName
          )
        )
        
        // The feedback URL opens only for the primary action; a dismissal or any other snackbar
        // result does nothing.
        if (result == SnackbarResult.PrimaryAction) {
          get<OSIntegrationManager>().openUrl(uninstallFeedback.url)
        }
      }
    }
  } bind ApplicationHandler::class
  
  //todo un-workaround
  single(intelliJSettingsModelSectionProvider) {
    IntelliJSettingsModelSectionProvider(get())
  } bind SettingsModelSectionProvider::class
  single(reSharperSettingsModelSectionProvider) {
    ReSharperSettingsModelSectionProvider()
  } bind SettingsModelSectionProvider::class
  single(customNameSettingsModelSectionProvider) {
    CustomNameSettingsModelSectionProvider()
  } bind SettingsModelSectionProvider::class
  // This is a second, separately qualified ApplicationHandlers singleton, so it is a distinct
  // object from the one defined above, even though it holds the same handler list.
  single(allApplicationHandlersFallback) {
    ApplicationHandlers(getAll<ApplicationHandler>())
  }
  
  single {
    UpdateManagerLocalApplicationsFilter(
      get(),
      get(),
      get(),
      Build.buildNumber,
    )
  } bind LocalApplicationsFilter::class
  
  single {
    // getAll supplies every definition of the first parameter's type, while the synthetic filter
    // comes from a single get.
    UpdateFlags(
      LocalApplicationsWithUpdates(
        getAll(),
        syntheticLocalApplicationsFilter = get()
      )
    )
  }
  
  single(legacyResharperSettingsStorage) {
    LegacyResharperSettingsStorage(
      get(),
      get(),
      get()
    )
  }
  
  // The qualifier is read once, when the module is defined, and selects which registered
  // definition is passed as the second argument.
  val legacy = ReSharperInstaller.resharper
  single(legacyReSharperApplicationHandler) {
    LegacyReSharperApplicationHandler(
      get(),
      get(legacy)
    )
  } bind ApplicationHandler::class
  //todo end un-workaround
  
  single(BreadcrumbsServiceProvider.rider) {
    // The Rider and Android Studio services differ only in the breadcrumbs provider qualifier they
    // inject, and both are bound to BreadcrumbsService.
    FileWatcherBreadcrumbsService(
      get(),
      get(riderBreadcrumbsProviderQualifier)
    )
  } bind BreadcrumbsService::class
  
  single(BreadcrumbsServiceProvider.android) {
    FileWatcherBreadcrumbsService(
      get(),
      get(androidStudioBreadcrumbsProviderQualifier),
    )
  } bind BreadcrumbsService::class
  
  single(ideRunEnvVarsProviderQualifier) {
    object : EnvVarsProvider {
      override fun envVars(
        tool: ToolInstance,
        item: ProjectItem?,
        path: String
      ): Map<String, String> {
        // The path is resolved on every call, and the tool, item and path arguments are ignored.
        val agentPath = VmOptionsManager.getRunVmOptionsPath(get())
        // If the agent file exists, the launched process receives JAVA_TOOL_OPTIONS with a
        // javaagent pointing at it; if not, an empty map leaves its environment unchanged.
        return if (File(agentPath).exists()) {
          mapOf("JAVA_TOOL_OPTIONS" to "\"-javaagent:\"${agentPath}\"\"")
        } else {
          emptyMap()
        }
      }
    }
  } bind EnvVarsProvider::class
  
  
  single { providers } bind BreadcrumbsServiceProvider::class
  
  single(intelliJProjectSource) {
    // Known IntelliJ projects are cached as a JSON list in the toolbox cache directory, with an
    // empty list as the default value.
    val ideProjectsCache = CacheManagerImpl<List<LocalProject>>(
      StandardPaths.toolboxCacheDir / "intellij_projects.json",
      ListSerializer(LocalProject.serializer()),
      get(),
      emptyList(),
      get(),
      get()
    )
    IntelliJProjectSource(
      get(),
      get(),
      get(),
      get(),
      get(),
      ideProjectsCache,
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  } bind ProjectSource::class
  
  
  //todo un-workaound
  
  single(pcBuilderQualifier) {
    LegacyPcBuilder()
  } bind PcBuilder::class
  
  single(legacyUpdaterQualifier) {
    // The trailing lambda delays creating the factory instance until LegacyUpdater calls it.
    LegacyUpdater(
      get(),
      get()
    ) { LegacyUpdaterFactory.createInstance(get(), get(), get()) }
  } bind Updater::class
  
  single(legacyInstallationQualifier) {
    LegacyInstallation(
      get(),
      get(),
      get(),
      get()
    ).apply {
      // The factory receives the new instance before Koin stores it, and the return value of the
      // call is discarded.
      LegacyInstallationFactory.createInstance(this)
    }
  } bind Installation::class
  
  
  single(legacyModelQualifier) {
    // Resolving the installation first makes sure it is created, along with its factory side
    // effect, before the model, and the same singleton goes to both LegacyModel and its factory.
    val legacyInstallation: LegacyInstallation = get(legacyInstallationQualifier)
    LegacyModel(
      get(cacheFolderManagerQualifier),
      get(),
      legacyInstallation,
      get(),
      get()
    ).apply {
      LegacyModelFactory.createInstance(this,legacyInstallation)
    }
  } bind Model::class
  
  single(legacyVmOptionsManagerQual) {
    LegacyVmOptionsManager()
  } bind VmOptionsManager::class
  
  
  single(legacyJetBrainsProjectSourceQual) {
    LegacyJetBrainsProjectSource(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ProjectSource::class
  
  single(platformDependentUpdaterQual) {
    PlatformDependentUpdater(get(), get()) {
      PlatformDependentUpdaterFactory.createInstance(
        get(),
        get(),
        get()
      )
    }
  } bind Updater::class
  
  single(platformDependentInstallationQual) {
    PlatformDependentInstallation(get())
  } bind Installation::class
  
  // This qualified instance is the one LegacyModel requests through cacheFolderManagerQualifier.
  single(cacheFolderManagerQualifier) {
    CacheFolderManagerImpl()
  } bind CacheFolderManager::class
  
  //todo end un-workaround
  
  single(acquireLicenseOfMain) {
    AcquireLicenseOfMainApplicationUsecaseImpl(
      get(),
      get(),
      get()
    )
  } bind AcquireLicenseOfMainApplicationUsecase::class
  
}
