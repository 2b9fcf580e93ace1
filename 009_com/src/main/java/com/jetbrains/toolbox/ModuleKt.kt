/*
 * Builds the application-management services for a Koin container: each factory takes a Scope and
 * resolves its constructor arguments by type, using get for required dependencies, getOrNull for
 * optional ones and getAll for every registered SettingsModelSectionProvider. The local items
 * cache is a MutableStateFlow held on disk as JSON. createMigrationManager and
 * createLocalApplications both look it up by the same name qualifier, so they share that state.
 * The desktop entries walker wraps the Linux scanner and converts each found path string into an
 * okio Path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.settings.SettingsModelSectionProvider
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.managers.MigrationManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.resharper.ReSharperHelper
import com.jetbrains.toolbox.resharper.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Both lookups of the cache flow use this qualifier. A registration under any other name would not
 * be found by the migration manager or by LocalApplications.
 */
private const val LOCAL_ITEMS_CACHE_NAME = "localItemsCache"

/**
 * Arguments are positional and must match the ApplicationManagerImpl constructor order. Settings,
 * statistics, storage and project managers are requested by their Impl types, so those concrete
 * types must be resolvable in the scope, not only their interfaces. getAll yields a list, which is
 * empty when no section provider is registered.
 */
private fun createApplicationManager(scope: Scope, params: ParametersHolder): ApplicationManagerImpl = ApplicationManagerImpl(
  scope.get<LocalApplications>(),
  scope.get<RemoteApplicationsAccess>(),
  scope.get<ProjectManagerImpl>(),
  scope.get<LocalApplicationsHistoryHolder>(),
  scope.get<ModelHolder>(),
  scope.get<Notifications>(),
  scope.get<ProgressManager>(),
  scope.get<ApplicationPendingActions>(),
  scope.get<ChannelSettingsManager>(),
  scope.get<SettingsManagerImpl>(),
  scope.get<StorageManagerImpl>(),
  scope.get<DownloadManager>(),
  scope.get<OSLinks>(),
  scope.get<ApplicationHandlers>(),
  scope.get<LocalApplicationsActiveHandler>(),
  scope.getAll<SettingsModelSectionProvider>(),
  scope.get<StatisticsManagerImpl>(),
  scope.get<SnackbarManager>(),
  scope.get<BackgroundTaskScheduler>(),
  scope.get<AccountManager>(),
  scope.get<ApplicationsRefresher>(),
  scope.get<UIGlobalState>(),
  scope.get<I18n>(),
  scope.get<CoroutineContext>()
)

/**
 * Returns only the cache flow, typed MutableStateFlow<*>, so consumers must request that
 * star-projected type together with the qualifier.
 */
private fun createLocalItemsCache(scope: Scope, params: ParametersHolder): MutableStateFlow<*> {
  // The cache persists as local_items.json under the toolbox cache directory.
  val file = StandardPaths.toolboxCacheDir.resolve("local_items.json")
  // An empty list is passed as the default value for the List<LocalFeedItem> content.
  val manager = CacheManagerImpl<List<LocalFeedItem>>(
    file,
    ListSerializer(LocalFeedItem.serializer()),
    scope.get<FileSystem>(),
    emptyList(),
    scope.get<ImageManager>(),
    scope.get<CoroutineContext>()
  )

  return manager.cache
}

/**
 * Unlike createApplicationManager, this resolves the ToolManager, ApplicationManager,
 * SettingsManager and StatisticsManager interface types. Clock is injected rather than read
 * directly.
 */
private fun createMigrationManager(scope: Scope, params: ParametersHolder): MigrationManager {
  return MigrationManagerImpl(
    scope.get<ToolManager>(),
    scope.get<ApplicationManager>(),
    scope.get<SettingsManager>(),
    scope.get<UIGlobalState>(),
    scope.get<ChannelSettingsManager>(),
    scope.get<MutableStateFlow<*>>(named(LOCAL_ITEMS_CACHE_NAME)),
    scope.get<ModelHolder>(),
    scope.get<Notifications>(),
    scope.get<I18n>(),
    scope.get<FileSystem>(),
    scope.get<OSLinks>(),
    scope.get<StatisticsManager>(),
    scope.get<Clock>(),
    scope.get<CoroutineContext>()
  )
}

/**
 * Receives the same named cache flow as the migration manager, so changes made through one are
 * visible to the other.
 */
private fun createLocalApplications(scope: Scope, params: ParametersHolder): LocalApplications = LocalApplications(
  scope.get<LocalApplicationsFeed>(),
  scope.get<DetectedApplicationsFeed>(),
  scope.get<DownloadManager>(),
  scope.get<ChannelSettingsManager>(),
  scope.get<AccountManager>(),
  scope.get<MutableStateFlow<*>>(named(LOCAL_ITEMS_CACHE_NAME)),
  scope.get<I18n>(),
  scope.get<CoroutineContext>()
)

/**
 * getOrNull yields null instead of throwing when ExeIconProvider or VisualStudioDetector is not
 * registered, so the feed can still be built without them.
 */
private fun createDetectedApplicationsFeed(scope: Scope, params: ParametersHolder): DetectedApplicationsFeed = DetectedApplicationsFeed(
  scope.get<RemoteApplicationsAccess>(),
  scope.getOrNull<ExeIconProvider>(),
  scope.getOrNull<VisualStudioDetector>()
)

// Walks all desktop entry locations, handing each found location to the consumer as a Path.
private fun desktopEntriesWalker(scope: Scope, params: ParametersHolder): (consume: (path: Path, foundEntries: Map<String, Map<String, String>>) -> Unit) -> Unit
  = { consume -> DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(DetectedApplicationsScannerLinux.allDesktopEntriesLocations) { foundPath, foundEntries -> consume(foundPath.toPath(), foundEntries) } }

private fun createApplicationManagerModelBuilder(scope: Scope, params: ParametersHolder): ApplicationManagerModelBuilder = ApplicationManagerModelBuilder(
  scope.get<SettingsManager>(),
  scope.get<ChannelSettingsManagerBase>(),
  scope.get<LocalApplicationsHistoryHolder>(),
  scope.get<LocalChannelProvider>(),
  scope.getAll<SettingsModelSectionProvider>(),
  scope.getOrNull<ReSharperHelper>()
)

/**
 * Takes nothing from the scope and constructs a new instance on every call.
 */
private fun createLocalApplicationsHistoryHolder(scope: Scope, params: ParametersHolder): LocalApplicationsHistoryHolder = LocalApplicationsHistoryHolderImpl()

/**
 * Wraps a fixed pair of filters, update-manager first and Visual Studio second, into one
 * ApplicationFilters composite.
 */
private fun createApplicationFilter(
  scope: Scope,
  params: ParametersHolder
): ApplicationFilter = ApplicationFilters(arrayOf<ApplicationFilter>(UpdateManagerApplicationsFilter(), VisualStudioApplicationsFilter()))
