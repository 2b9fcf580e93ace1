/*
 * Keeps the set of installed Toolbox plugins in a rhizome-backed state flow, loads them from
 * built-in definitions and from plugin folders on disk, and installs, updates, reloads and
 * uninstalls them. At construction a job waits for the prevention policy, loads enabled built-ins,
 * then scans the plugins folder for external ones; most public operations wait for that job first.
 * Marketplace installs go through installUpdate: download, back up the old folder, uninstall,
 * unzip, load, and restore the backup if any step throws. The private track and untrack helpers
 * are the only writes to the installed map, through change. An enforcer coroutine re-applies the
 * prevention policy whenever the policy or the set of plugins with active connections changes.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.notifications.showErrorNotification
import com.jetbrains.toolbox.platform.plugins.ActivePluginConnections
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.InstalledPluginEntity
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginLoadRequest
import com.jetbrains.toolbox.platform.plugins.PluginLoaders
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicyProvider
import com.jetbrains.toolbox.platform.plugins.ToolboxPlugin
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.platform.plugins.preventsAll
import com.jetbrains.toolbox.platform.plugins.preventsAsThirdParty
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplaceException
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePlugin
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginFetcher
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplaceProgressUtil
import com.jetbrains.toolbox.platform.plugins.marketplace.ProgressType
import com.jetbrains.toolbox.platform.plugins.marketplace.isThirdParty
import com.jetbrains.toolbox.platform.plugins.marketplace.prevents
import com.jetbrains.toolbox.rhizome.rhizomeStateFlow
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.nio.file.Path as NioPath

/**
 * The plugin manager for Toolbox.
 * It manages the plugins available for installation, their installation and uninstallation.
 */
@VisibleForTesting
class PluginManagerImpl(
  private val fileSystem: FileSystem,
  wellKnownPaths: WellKnownPaths,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
  private val marketplacePluginFetcher: MarketplacePluginFetcher,
  private val marketplaceProgressUtil: MarketplaceProgressUtil,
  outerScope: CoroutineScope,
  private val marketplacePluginsProvider: MarketplacePluginsProvider,
  private val policyProvider: PluginPreventionPolicyProvider,
  private val pluginLoaders: PluginLoaders,
  private val activeConnections: ActivePluginConnections,
  dispatcher: CoroutineDispatcher = Dispatchers.IO
) : PluginManager {
  /**
   * Each external plugin lives in a subfolder named after its plugin id; loadExternalPlugins turns
   * the folder name back into a PluginId, so the name must match the id.
   */
  private val pluginsFolder: Path = wellKnownPaths.toolboxCacheLocation.resolve("plugins")
  /**
   * installUpdate writes backups here as "<id>-<version>", where the version is that of the update
   * being installed, not that of the copied plugin.
   */
  private val backupFolder: Path = wellKnownPaths.toolboxCacheLocation.resolve("backup-plugins")

  /**
   * The SupervisorJob is a child of the outer scope's job, so cancelling the outer scope cancels
   * this one, while one failed child coroutine does not cancel its siblings; uncaught errors are
   * only logged.
   */
  private val scope = CoroutineScope(
    outerScope.coroutineContext +
      SupervisorJob(outerScope.coroutineContext[Job.Key]) +
      dispatcher +
      CoroutineName("PluginManager") +
      CoroutineExceptionHandler { _, throwable -> Logger.error(throwable) }
  )

  /**
   * Derived from InstalledPluginEntity; trackInstalledPlugin and untrackInstalledPlugin update it
   * through change, and reading value gives a snapshot that can be stale across suspension points.
   */
  override val installedPlugins: StateFlow<Map<PluginId, InstalledPlugin>> =
    rhizomeStateFlow(scope) { InstalledPluginEntity.installedById() }

  /**
   * ignoreUnknownKeys lets an extension.json with extra fields still parse; fields that are
   * missing or of the wrong type still fail.
   */
  private val extensionJsonJsonParser = Json {
    ignoreUnknownKeys = true
  }

  /**
   * Computed once at construction, so every later check against built-ins sees the same list.
   */
  val availableBuiltInPlugins: List<BuiltinPlugin> = BuiltinPlugins.available()

  /**
   * Launched during construction, before the init block runs. Built-ins load before external
   * folders, so loadExternalPlugins skips any folder whose name matches an already loaded built-in
   * id.
   */
  private val initialPluginLoadingJob = scope.launch(CoroutineName("initialPluginLoading")) {
    val policy = policyProvider.awaitInitialized()
    loadInternalPlugins(policy)
    loadExternalPlugins(policy)
  }

  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>>
    get() = marketplaceProgressUtil.installationProgress

  /**
   * join waits for the job to finish without rethrowing its failure, so callers continue even when
   * initial loading failed.
   */
  override suspend fun awaitInitialLoading() {
    initialPluginLoadingJob.join()
  }

  /**
   * lazy builds the combined flow once, on first access. An update passes only if its plugin is
   * installed and the policy does not block the installed entry; for example, an update for an id
   * that is not installed is dropped.
   */
  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> by lazy {
    combine(
      marketplacePluginsProvider.pluginUpdates,
      installedPlugins,
      policyProvider.policy
    ) { updates, installedPlugins, policy ->
      updates.filter { update ->
        val installed = installedPlugins[update.xmlId]
        installed != null && !policy.prevents(installed)
      }
    }
  }

  /**
   * Built-ins come first in the result, followed by marketplace plugins. Settings are read through
   * value inside the lambda, so changing disabledProviders alone does not cause a new emission;
   * the result is only recomputed when one of the three combined flows emits.
   */
  override val availablePluginsForInstallation: Flow<List<ToolboxPlugin>> by lazy {
    combine(
      installedPlugins,
      marketplacePluginsProvider.availablePlugins,
      policyProvider.policy
    ) { installedPlugins, allPluginsFromMarketplace, policy ->
      val installedPluginXmlIds = installedPlugins.keys
      val builtinsFiltered = availableBuiltInPlugins.filterNot { plugin: BuiltinPlugin ->
        installedPluginXmlIds.contains(plugin.xmlId) ||
          settingsManager.settings.value.disabledProviders.contains(plugin.xmlId.id) ||
          policy.prevents(plugin)
      }
      val marketplaceFiltered: List<ToolboxPlugin> =
        allPluginsFromMarketplace.filterNot { marketplacePlugin ->
          installedPluginXmlIds.contains(marketplacePlugin.xmlId) ||
            policy.prevents(marketplacePlugin)
        }
      builtinsFiltered + marketplaceFiltered
    }
  }

  /**
   * Registers the periodic plugin report and starts the policy enforcer.
   */
  init {
    statisticsManager.scheduleStateCollectionTask {
      reportCurrentPlugins()
    }
    // Waits for initial loading so enforcement does not run at the same time as it. The busy ids
    // only trigger a new run; enforcePreventionPolicy reads the current connection set itself.
    scope.launch(CoroutineName("plugin-prevention-enforcer")) {
      awaitInitialLoading()
      combine(
        policyProvider.policy,
        activeConnections.pluginIdsWithConnections
      ) { policy, busyPluginIds -> policy to busyPluginIds }.collect { (policy, _) ->
        enforcePreventionPolicy(policy, installedPlugins.value)
      }
    }
  }

  /**
   * Returns the raw marketplace list, without removing plugins that are installed or blocked by
   * the policy.
   */
  override fun currentAvailablePluginsForInstallation(): List<MarketplacePlugin> =
    marketplacePluginsProvider.availablePlugins.value

  /**
   * change writes to the rhizome database, and installedPlugins observes that database.
   */
  private suspend fun trackInstalledPlugin(plugin: InstalledPlugin) {
    change {
      InstalledPluginEntity.put(plugin)
    }
  }

  private suspend fun untrackInstalledPlugin(pluginId: PluginId) {
    change {
      InstalledPluginEntity.remove(pluginId.id)
    }
  }

  /**
   * Runs from the scheduled statistics task; it reports the fusId of every key in the current
   * snapshot.
   */
  private fun reportCurrentPlugins() {
    statisticsManager.logger.logVararg(Fus.States.Plugins.installedPlugins) {
      pluginIds = installedPlugins.value.keys.map { pluginId -> pluginId.fusId }
    }
  }

  /**
   * Returns null both for unknown ids and for plugins not yet loaded because initial loading is
   * still running.
   */
  override fun get(id: PluginId): InstalledPlugin? = installedPlugins.value[id]

  /**
   * Returns false when the same version is already installed, when the policy blocks the plugin,
   * or when installation fails; a failure also shows a notification. Returns true after a
   * successful load.
   */
  suspend fun installUpdate(marketplacePlugin: MarketplacePlugin?, update: MarketplacePluginUpdate): Boolean {
    // Only an exact version match is skipped; for example, with 1.2 installed, an update to 1.3
    // continues and replaces it.
    if (installedPlugins.value.values.any { it.xmlId == update.xmlId && it.version == BuildNumber(update.version) }) {
      Logger.info("Plugins is already installed: ${update.xmlId.id}")
      return false
    }
    val policy = policyProvider.policy.value
    val blocked = if (marketplacePlugin != null) {
      policy.prevents(marketplacePlugin)
    } else {
      // Without marketplace data, the policy is checked against the installed entry; a plugin that
      // is not installed counts as not blocked.
      installedPlugins.value[update.xmlId]?.let { policy.prevents(it) } ?: false
    }
    if (blocked) {
      Logger.warn("Refusing to install plugin ${update.xmlId.id}: blocked by plugin prevention policy")
      return false
    }

    Logger.info("Installing plugin: update-id=${update.id}, plugin-xmlid: ${update.xmlId}")
    try {
      // While this block runs, progress for update.xmlId is published through
      // installationProgress.
      marketplaceProgressUtil.withPluginProgress(update.xmlId, ProgressType.INSTALL) { progress: ActionProgress ->
        val downloadedPlugin: Path = marketplacePluginFetcher.downloadPlugin(
          marketplacePluginsProvider.currentMarketplaceInstance(),
          update, progress
        )
        // Once the download is done, extraction is shown as a single indeterminate step.
        progress.reset(Progress.ProgressType.INDETERMINATE, 1, trl("Extracting…"), false)

        // prepare old version in case if something went wrong, we can load old version as is
        val targetFolder = pluginsFolder.resolve(update.xmlId.id)
        // A backup is made only if the plugin folder already exists, so a first-time install has
        // nothing to restore.
        val backupDir = backupFolder.resolve("${update.xmlId.id}-${update.version}")
        // A failed backup is only logged: the install goes on, and the restore branch later finds
        // no backupDir.
        try {
          if (fileSystem.exists(targetFolder)) {
            // Clears an earlier backup with the same name so the copy does not mix with old files.
            fileSystem.deleteRecursively(backupDir)
            copyRecursively(targetFolder.toNioPath(), backupDir.toNioPath())
          }
        } catch (e: Exception) {
          Logger.warn(e, "Failed to backup plugin ${update.xmlId.id}")
        }
        val folderWithPlugin: Path
        try {
          // uninstall unloads and untracks the current plugin and deletes its folder, which is why
          // the backup must be taken first. If the plugin is not installed, it only logs a
          // warning.
          uninstall(update.xmlId)
          // Extracts into pluginsFolder/<id>, replacing whatever is still there.
          folderWithPlugin = unzipPlugin(downloadedPlugin, update.xmlId)
          progress.update(trl("Loading…"), false)
          // Only a thrown exception from the steps in this try block leads to the restore branch
          // below.
          loadExternalFromFolder(
            folder = folderWithPlugin,
            expectedId = update.xmlId,
            description = marketplacePlugin?.description
          )
          statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginInstalled) {
            pluginId = update.xmlId.fusId
          }
        } catch (e: Exception) {
          Logger.warn("Failed to install plugin ${update.xmlId.id}, will try to back up old plugin and restore it")
          // Replaces the partly installed folder with the backup copy. Without a backup, the
          // reload below reads whatever the failed attempt left in targetFolder.
          if (fileSystem.exists(backupDir)) {
            fileSystem.deleteRecursively(targetFolder)
            copyRecursively(backupDir.toNioPath(), targetFolder.toNioPath())
          }
          // lets try to load old version again
          loadExternalFromFolder(
            folder = targetFolder,
            expectedId = update.xmlId,
            description = marketplacePlugin?.description
          )
          // Rethrown so the outer handler logs it, shows the notification and returns false.
          throw e
        }
      }
    } catch (e: Exception) {
      // If the coroutine was cancelled, this throws CancellationException, so a cancelled install
      // shows no error notification.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to install plugin ${update.xmlId.id}")
      // A MarketplaceException gives its localized message; otherwise the exception text is used
      // as is; the generic text with plugin name and version is used only when the exception has
      // no message.
      val errorMessage: LocalizableString =
        if (e is MarketplaceException) e.localizableMessage else (e.message?.let { notr(it) }
          ?: trl(
            "Failed to install plugin {{pluginName}} {{pluginVersion}}",
            "pluginName" to update.xmlId.id,
            "pluginVersion" to update.version
          )
          )
      // The notification is created inside change because it is written to the rhizome database.
      change {
        showErrorNotification(errorMessage)
      }

      return false
    }

    // The description is stored only after a successful install, so later startup loads can get it
    // through descriptionOf.
    if (marketplacePlugin != null) {
      marketplacePluginsProvider.upsertDescription(marketplacePlugin.xmlId, marketplacePlugin.description)
    }
    return true
  }

  /**
   * The result of installUpdate is discarded, so callers cannot tell whether the install
   * succeeded.
   */
  suspend fun install(plugin: MarketplacePlugin) {
    val instance = marketplacePluginsProvider.currentMarketplaceInstance()
    val updates = marketplacePluginFetcher.fetchUpdates(instance, listOf(plugin.xmlId))
    // singleOrNull is null both when there are no updates and when there are several, so either
    // case ends with only a warning.
    val update = updates.updates.singleOrNull()
    if (update == null) {
      Logger.warn { "Can't find update for $plugin" }
      return
    }
    installUpdate(plugin, update.toUpdate())
  }

  /**
   * A plugin that is already installed is left alone. A non-built-in id is looked up in the
   * current marketplace snapshot and throws IllegalArgumentException if it is not found there.
   */
  override suspend fun install(pluginXmlId: PluginId) {
    if (installedPlugins.value[pluginXmlId] != null) {
      Logger.info("Plugin $pluginXmlId is already installed")
      return
    }

    val builtin = availableBuiltInPlugins.firstOrNull { it.xmlId == pluginXmlId }
    if (builtin == null) {
      Logger.info("Plugin $pluginXmlId is not found among built-in plugins. Going to try to install it from marketplace")
      val availablePlugin = marketplacePluginsProvider.availablePlugins.value.firstOrNull { it.xmlId == pluginXmlId }
      if (availablePlugin == null) {
        throw IllegalArgumentException("Plugin $pluginXmlId is not found among built-in or marketplace plugins")
      }
      install(availablePlugin)
      return
    }

    if (policyProvider.policy.value.prevents(builtin)) {
      Logger.info("Refusing to install built-in plugin $pluginXmlId: blocked by plugin prevention policy")
      return
    }

    Logger.info("Installing plugin $pluginXmlId from built-in plugins")

    /**
     * Installing as is performed for built-in plugins
     */
    if (loadBuiltin(builtin)) {
      // The id is re-enabled only when the load succeeded, so later startup and policy runs load
      // this built-in again.
      settingsManager.updateSettings { oldSettings: SelfSettings ->
        oldSettings.copy(
          disabledProviders = oldSettings.disabledProviders - pluginXmlId.id
        )
      }
    }
  }

  /**
   * Returns false when no loader accepts the request or the loader returns null; nothing is
   * tracked in that case.
   */
  private suspend fun loadBuiltin(builtin: BuiltinPlugin): Boolean {
    val request = PluginLoadRequest.Builtin(
      entrypoint = builtin.entrypoint,
      icon = builtin.icon,
      extension = builtin.toExtensionJson(),
      description = builtin.description
    )
    val plugin = pluginLoaders.loaderFor(request)?.load(request) ?: return false
    trackInstalledPlugin(plugin)
    return true
  }

  /**
   * The folder is loaded in place with no expected id, so the loader decides the id; nothing is
   * copied into pluginsFolder.
   */
  override suspend fun install(directory: NioPath) {
    if (Build.allowUnsignedPlugins) {
      loadExternalFromFolder(directory.toOkioPath(), null, null)
    } else {
      throw UnsupportedOperationException("Installing unsigned plugins is disabled")
    }
  }

  /**
   * A missing loader only logs a warning, and callers go on to untrack the plugin anyway.
   */
  private suspend fun unloadPlugin(plugin: InstalledPlugin) {
    val loader = pluginLoaders.loaderFor(plugin)
    if (loader == null) {
      Logger.warn { "No loader found to unload $plugin" }
      return
    }

    loader.unload(plugin)
  }

  /**
   * Built-in plugins cannot be updated; only installed external plugins with a matching entry in
   * availablePluginUpdates are passed on.
   */
  override suspend fun update(pluginXmlId: PluginId) {
    val plugin = installedPlugins.value[pluginXmlId]
    if (plugin == null) {
      Logger.error("Plugin $pluginXmlId is not installed, however someone tried to update it")
      return
    }

    if (plugin.builtin) {
      Logger.error("Plugin $pluginXmlId is built-in, however someone tried to update it")
      return
    }

    val marketplacePlugin: MarketplacePlugin? =
      marketplacePluginsProvider.availablePlugins.value.firstOrNull { it.xmlId == pluginXmlId }

    // first() suspends until all three combined sources have emitted at least once.
    val update: MarketplacePluginUpdate? = availablePluginUpdates.first().firstOrNull { it.xmlId == pluginXmlId }
    if (update == null) {
      Logger.warn("Plugin $pluginXmlId don't have an update available, however someone tried to update it")
      return
    }

    installUpdate(marketplacePlugin, update)
  }

  /**
   * Reload an external plugin by unloading it first, and then loading it again from the plugins folder.
   *
   * @param id the plugin ID to reload
   * @throws IllegalArgumentException if the plugin is not installed
   * @throws IllegalStateException if the plugin directory is not found or can't be loaded
   */
  override suspend fun reload(id: PluginId) {
    // Waits so the installed map is populated before the lookup.
    awaitInitialLoading()

    val existing = installedPlugins.value[id]
    require(existing != null) { "Plugin $id not installed" }
    require(!existing.builtin) { "Only external plugins can be reloaded" }

    Logger.info("Reloading plugin: $id")
    // The plugin stays tracked after unloading. If the folder is missing or the load fails, the
    // error below leaves it unloaded but still in installedPlugins.
    unloadPlugin(existing)

    val pluginFolder = pluginsFolder.resolve(id.id)
    if (!fileSystem.exists(pluginFolder)) {
      error("Plugin directory not found: $pluginFolder")
    }

    val newPlugin = loadExternalFromFolder(
      folder = pluginFolder,
      expectedId = id,
      description = existing.description
    )

    if (newPlugin == null) {
      error("Failed to reload plugin from $pluginFolder")
    }

    Logger.info("Plugin reloaded successfully: $id")
  }

  /**
   * Waits for initial loading, so a plugin that is still being loaded is not reported as not
   * installed.
   */
  override suspend fun uninstall(id: PluginId) {
    awaitInitialLoading()

    val installedPlugin: InstalledPlugin? = installedPlugins.value[id]

    if (installedPlugin == null) {
      Logger.warn("Plugin $id is not installed, but someone tried to uninstall it")
      return
    }

    unloadPlugin(installedPlugin)

    // Whether a plugin is built-in comes from the list of available built-ins, not from the
    // installed entry's builtin flag.
    val isBuiltin: Boolean = availableBuiltInPlugins.any { it.xmlId == id }

    // built-in plugins are kept on disk and only marked as disabled
    if (isBuiltin) {
      // Built-ins stay on disk; adding the id to disabledProviders keeps startup and policy runs
      // from loading it again.
      settingsManager.updateSettings { oldSettings: SelfSettings ->
        oldSettings.copy(
          disabledProviders = oldSettings.disabledProviders + id.id
        )
      }
    }

    untrackInstalledPlugin(id)

    // If deleting the folder fails, the plugin is already untracked, but its folder will be
    // scanned and loaded again at the next startup.
    if (!isBuiltin) {
      val pluginPath = pluginsFolder.resolve(id.id)
      try {
        fileSystem.deleteRecursively(pluginPath)
        Logger.info { "Deleted plugin folder: $pluginPath" }
      } catch (e: Exception) {
        Logger.error(e, "Can't delete plugin folder: $pluginPath")
      }
    }
    statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginUninstalled) {
      pluginId = id.fusId
    }
  }

  /**
   * Errors from deleting, creating or extracting are logged and rethrown, which triggers
   * installUpdate's restore branch.
   */
  private fun unzipPlugin(zip: Path, xmlId: PluginId): Path {
    val targetFolder: Path = pluginsFolder.resolve(xmlId.id)
    if (fileSystem.exists(targetFolder)) {
      Logger.info("Folder $targetFolder already exists, deleting...")
      try {
        fileSystem.deleteRecursively(targetFolder)
      } catch (e: Exception) {
        Logger.error(e, "Can't delete unzip plugin folder: $targetFolder")
        throw e
      }
    }

    try {
      fileSystem.createDirectories(targetFolder)
      val files = unzip(fileSystem, zip, targetFolder)
      Logger.debug { "Unzip plugin from $zip into $targetFolder, the whole set of files: $files" }
      return targetFolder
    } catch (e: Exception) {
      Logger.error(e, "Can't unzip plugin from $zip into $targetFolder")
      throw e
    }
  }

  /**
   * Installs the built-in plugins that are not disabled in settings and not blocked by [policy].
   */
  private suspend fun loadInternalPlugins(policy: PluginPreventionPolicy) {
    // Goes through install(PluginId), which also skips plugins that are already installed and
    // checks the policy again.
    availableBuiltInPlugins
      .filterNot { builtinPlugin: BuiltinPlugin -> settingsManager.settings.value.disabledProviders.contains(builtinPlugin.xmlId.id) }
      .filterNot { builtinPlugin -> policy.prevents(builtinPlugin) }
      .forEach { builtinPlugin: BuiltinPlugin -> install(builtinPlugin.xmlId) }
  }

  private suspend fun loadExternalPlugins(
    policy: PluginPreventionPolicy
  ) {
    // When the policy blocks every RemoteDevelopment plugin, no folder is read at all.
    if (policy.preventsAll(PluginKind.RemoteDevelopment)) {
      Logger.info("loadExternalPlugins: Policy prevents Remote Development plugins -> skipping external plugin loading")
      return
    }

    // listOrNull gives null when the plugins folder does not exist, which counts as empty; plain
    // files are ignored.
    val pluginFolders = fileSystem.listOrNull(pluginsFolder)?.filter { path ->
      fileSystem.metadata(path).isDirectory
    }.orEmpty()

    if (pluginFolders.isEmpty()) {
      Logger.info("loadExternalPlugins: No external plugins found")
      return
    }

    // Snapshot taken before the loop: a folder named "foo" is skipped if PluginId("foo") is
    // already installed, for example as a built-in.
    val installed = installedPlugins.value
    pluginFolders.forEach { pluginFolder ->
      val pluginId = PluginId(pluginFolder.name)
      if (!installed.containsKey(pluginId)) {
        // The description comes from the marketplace provider's stored data and can be null.
        val pluginDescription: PluginDescription? = marketplacePluginsProvider.descriptionOf(pluginId)
        loadExternalFromFolder(pluginFolder, pluginId, pluginDescription)
      }
    }
  }

  /**
   * Returns null, without throwing, when extension.json is missing or unreadable, when no loader
   * accepts the request, or when the loader returns null; only a successful load is tracked.
   */
  private suspend fun loadExternalFromFolder(folder: Path, expectedId: PluginId?, description: PluginDescription?): InstalledPlugin? {
    Logger.info("Loading plugin folder $folder")
    val extension = readExtensionJson(folder) ?: return null
    val request = PluginLoadRequest.FromFolder(
      folder = folder.toNioPath(),
      extension = extension,
      description = description,
      expectedId = expectedId
    )
    val loader = pluginLoaders.loaderFor(request) ?: return null
    val plugin = loader.load(request) ?: return null
    trackInstalledPlugin(plugin)
    return plugin
  }

  /**
   * A missing file gives a warning and null; read or parse errors are logged and also give null,
   * so one broken plugin does not stop the others from loading.
   */
  private fun readExtensionJson(folder: Path): ExtensionJson? {
    val extensionJsonPath = folder.resolve("extension.json")
    if (!fileSystem.exists(extensionJsonPath)) {
      Logger.warn("Can't find extension.json in $folder, it's a broken plugin, skip loading")
      return null
    }
    return try {
      // use closes the file source even when reading fails.
      val text = fileSystem.source(extensionJsonPath).buffer().use { it.readUtf8() }
      extensionJsonJsonParser.decodeFromString(ExtensionJson.serializer(), string = text)
    } catch (e: Exception) {
      Logger.warn(e, "Can't read $extensionJsonPath")
      null
    }
  }

  /**
   * A blocked plugin with active connections stays loaded unless the policy also blocks its
   * third-party or first-party kind. For example, a busy plugin stays loaded under a rule that
   * does not cover its kind, but is unloaded under one that does.
   */
  private suspend fun enforcePreventionPolicy(policy: PluginPreventionPolicy, installed: Map<PluginId, InstalledPlugin>) {
    val busyPluginIds = activeConnections.pluginIdsWithConnections.value
    for (plugin in installed.values) {
      if (!policy.prevents(plugin)) continue
      val idle = plugin.xmlId.id !in busyPluginIds
      val unloadEvenWithConnections = policy.preventsAsThirdParty(thirdParty = plugin.isThirdParty)
      if (!idle && !unloadEvenWithConnections) {
        Logger.info("Not unloading ${plugin.readable} blocked by plugin prevention policy: it has active connections")
        continue
      }

      Logger.info("Unloading ${plugin.readable}: blocked by plugin prevention policy")
      unloadPlugin(plugin)
      // Only unloads and untracks the plugin; its folder and settings are left as they are, so it
      // can return if the policy later allows it.
      untrackInstalledPlugin(plugin.xmlId)
    }
    // After removals, anything the current policy allows is loaded again, so relaxing the policy
    // brings back plugins that were unloaded earlier.
    loadAllowedBuiltins(policy)
    loadExternalPlugins(policy)
  }

  /**
   * Load any builtin plugin that policy currently allows, is enabled in settings, and isn't already tracked.
   */
  private suspend fun loadAllowedBuiltins(policy: PluginPreventionPolicy) {
    // Calls loadBuiltin directly, so disabledProviders is not changed; a built-in disabled by the
    // user stays unloaded.
    val installed = installedPlugins.value
    val disableProviders = settingsManager.settings.value.disabledProviders
    availableBuiltInPlugins
      .filterNot { plugin -> disableProviders.contains(plugin.xmlId.id) }
      .filterNot { plugin -> installed.containsKey(plugin.xmlId) }
      .filterNot { plugin -> policy.prevents(plugin) }
      .forEach { plugin -> loadBuiltin(plugin) }
  }
}
