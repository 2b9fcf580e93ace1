/*
 * Coordinates item lifecycle requests by delegating to the injected stores and services and
 * calling hooks on each ItemPlugin: launch, install, update, migration, rollback, uninstall,
 * project opening and per-item settings. Look-ups read a fresh snapshot from
 * itemStateStore.state(), and a missing item ends the call early with a message passed to
 * itemLocalStateCache.showError. Long work leaves the caller thread, either through
 * BackgroundExecutor or through runTask, which queues a block on appStateStore together with a
 * progress task. appUpdates is signalled by store changes, task events and an hourly timer, and
 * each signal re-emits the whole stateJson() on channelStates. Outcomes of updates, installs,
 * uninstalls and version switches go to shellService, and most texts are indexes into the
 * companion's strings table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.nio.file.Files
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.withLock

/**
 * Also acts as the InstallRequestHandler: canHandle filters out blocked ids, and handle performs a
 * full install for an accepted request.
 */
class ServiceHub(
    private val appStateStore: AppStateStore,
    private val notificationService: NotificationService,
    private val pluginService: PluginService,
    private val channelService: ChannelService,
    private val channelStateStore: ChannelStateStore,
    private val itemStateStore: ItemStateStore,
    private val itemLocalStateCache: ItemLocalStateCache,
    private val reportEvents: ReportEvents,
    private val itemManager: ItemManager,
    private val localEnvironmentManager: LocalEnvironmentManager,
    private val taskProgressManager: TaskProgressManager,
    private val channelSettingsStore: ChannelSettingsStore,
    private val channelVariablesStore: ChannelVariablesStore,
    private val plugins: List<ItemPlugin>,
    private val pluginAnalyticsService: PluginAnalyticsService,
    private val channelSettingsManagers: List<ChannelSettingsManager>,
    private val shellService: ShellService
) : InstallRequestHandler {

    /**
     * The second argument makes this a daemon timer, so its pending hourly task does not by itself
     * keep the JVM running.
     */
    private val refreshTimer = Timer(strings[93], true)

    /**
     * The source carries Unit, so a subscriber learns only that something changed and must read
     * the state again itself.
     */
    private val appUpdates = EventSource<Unit>()

    init {
        // Store changes and item task events both collapse into the same appUpdates signal, so
        // subscribers cannot tell which of them fired.
        appStateStore.changes().subscribe { signal(appUpdates) }
        itemManager.taskEvents().subscribe { signal(appUpdates) }

        // Trigger a refresh every hour
        val hourMillis = 3600000L
        // Delay and period are both 3,600,000 ms (60 × 60 × 1000), so the first refresh comes one
        // hour after construction, not at once.
        refreshTimer.scheduleAtFixedRate(hourMillis, hourMillis) { signal(appUpdates) }

        // channelStates is declared below this block and is assigned only after init finishes.
        // This works because the lambda reads the field only when it runs, so it relies on no
        // signal arriving before construction completes. Each later appUpdates signal produces one
        // stateJson() emission.
        appState().subscribe { channelStates.emit(stateJson()) }
    }

    /**
     * Carries stateJson() after every appUpdates signal, and a single item's toJson() from the
     * launch callback in launchInstalled.
     */
    private val channelStates = EventSource<fR>()

    /**
     * Only updateSettings emits on this source, and it does so on a background thread.
     */
    private val itemStates = EventSource<LocalStateChange>()

    /**
     * Only setExecutables and setTaskExecutables take this lock, so their read-modify-write
     * settings updates never interleave. The other settings writers in this class run without it.
     */
    private val operationLock = ReentrantLock()

    fun appState(): EventStream<Unit> {
        return appUpdates.stream()
    }

    /**
     * Despite its name, this exposes channelStates, which carries both whole-state and single-item
     * values.
     */
    fun itemStateChanges(): EventStream<fR> {
        return channelStates.stream()
    }

    fun localStateChanges(): EventStream<LocalStateChange> {
        return itemStates.stream()
    }

    fun dispatch(event: AppEvent) {
        appStateStore.dispatch(event)
    }

    /**
     * The indeterminate progress task is created before queuing, so it exists even while the block
     * waits its turn.
     */
    fun runTask(name: String, task: (ItemsSnapshot, ProgressTask) -> Unit) {
        val progress = reportEvents.createTask(strings[71], ProgressMode.INDETERMINATE)
        // state() is called inside the queued block, so the task sees the snapshot as it is when
        // the block runs, not as it was when runTask was called.
        appStateStore.execute { task(itemStateStore.state(), progress) }
    }

    fun stateJson(): fR {
        return itemStateStore.state().toJson(itemManager)
    }

    fun itemCount(): Int {
        return itemStateStore.state().itemCount()
    }

    /**
     * Resolves the item and then the requested version inside it. Each failed look-up stops with
     * its own error message, and nothing is launched.
     */
    fun activateVersion(itemId: fR, versionId: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            W7.i.d("${strings[131]}$itemId")
            itemLocalStateCache.showError(strings[89])
            return
        }

        val item = itemState.findVersion(versionId)
        if (item == null) {
            W7.i.d("${strings[12]}$versionId")
            itemLocalStateCache.showError(strings[128])
            return
        }

        W7.i.b("${strings[70]}${item.displayName()}")
        (BackgroundExecutor::execute).invoke {
            // If createTask returns null, the launch is skipped without any error. By contrast,
            // launch() reports that case to the user.
            itemManager.createTask(item, item.displayName(), ProgressMode.INDETERMINATE)?.let { task ->
                launchInstalled(item, task)
            }
        }
    }

    /**
     * The look-up happens inside runTask, and an item id missing at that time is ignored without
     * an error.
     */
    fun changeVersion(itemId: fR, version: fR) {
        runTask(strings[74]) { state, _ ->
            state.findItem(itemId)?.let { selectVersion(it, ItemInfo(version)) }
        }
    }

    /**
     * Always launches the item's current version. If no task can be created, the failure is
     * reported with a support hint.
     */
    fun launch(itemId: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        val item = itemState.current()
        W7.i.b("${strings[105]}${item.displayName()}")
        // The task is created on the caller thread, so the null check below can report failure
        // before any background work is queued.
        val launchingItemTask = itemManager.createTask(item, strings[86], ProgressMode.INDETERMINATE)

        if (launchingItemTask == null) {
            val pluginName = item.info().name()
            val msg = "${strings[99]}$pluginName${strings[153]}${supportHint()}"
            W7.i.d("$msg $item")
            itemLocalStateCache.showError(msg)
            return
        }

        BackgroundExecutor.execute {
            // current() is read again when the background job runs, instead of reusing the item
            // variable from above.
            launchInstalled(itemState.current(), launchingItemTask)
        }
    }

    /**
     * Goes through runTask, and an id that is absent from the snapshot when the task runs does
     * nothing.
     */
    fun uninstallItem(itemId: fR) {
        runTask(strings[65]) { state, task ->
            state.findItem(itemId)?.let { uninstall(it, task) }
        }
    }

    /**
     * Removes the current installation of an item. The request is refused unless the item has
     * enough installations and a previous one.
     */
    fun rollback(itemId: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        val item = itemState.current()
        val installations = itemState.installations()

        W7.i.b("${strings[47]}${itemState.current().displayName()}")

        val current = itemState.current()
        val previous = itemState.previous()

        // Both conditions must hold. For example, with minInstallations() returning 2, an item
        // with two installations and a non-null previous() proceeds, while one installation or no
        // previous version ends in the error at the bottom.
        if (installations.size >= taskProgressManager.settings().minInstallations() && previous != null) {
            val pluginName = item.info().name()
            try {
                // The current install directory is checked before any task exists. A failure is
                // shown to the user and reported as a failed switch from the current to the
                // previous version.
                InstallDirChecker.check(current.location(), true)
            } catch (e: Throwable) {
                W7.i.c("${strings[107]}$current ${e.message}${strings[100]}")
                itemLocalStateCache.showError("${strings[1]}$pluginName ${e.message}")
                shellService.reportVersionSwitch(itemState.id(), current.version(), previous.version(), strings[141])
                return
            }

            val switchingVersionTask = itemManager.createTask(item, strings[112], ProgressMode.INDETERMINATE)

            if (switchingVersionTask == null) {
                val msg = "${strings[10]}$pluginName${strings[77]}${supportHint()}"
                W7.i.d("$msg${installations.first()}")
                itemLocalStateCache.showError(msg)
                shellService.reportVersionSwitch(itemState.id(), current.version(), previous.version(), strings[141])
                return
            }

            // A successful switch is reported only after removal returns. finish() sits in finally
            // so the task always ends, while an exception from removal propagates out of the
            // background job.
            BackgroundExecutor.execute {
                try {
                    removeInstallation(current, switchingVersionTask)
                    shellService.reportVersionSwitch(itemState.id(), current.version(), previous.version(), strings[13])
                } finally {
                    switchingVersionTask.finish()
                }
            }
            return
        }

        // Reached when the installation count or the previous-version check fails.
        W7.i.d(strings[56])
        itemLocalStateCache.showError(strings[130])
    }

    /**
     * Only writes the available update's version into the stored settings through selectVersion.
     * Nothing is installed here.
     */
    fun selectAvailableVersion(itemId: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[78])
            return
        }

        val update = itemState.availableUpdate()
        if (update == null) {
            itemLocalStateCache.showError(strings[39])
            return
        }

        selectVersion(itemState, update.info())
    }

    /**
     * Updates only if, when the task runs, the item exists and has an available update. automatic
     * is false, so a failure is shown to the user.
     */
    fun updateItem(itemId: fR) {
        runTask(strings[98]) { state, task ->
            val itemState = state.findItem(itemId)
            val update = itemState?.availableUpdate()
            if (itemState != null && update != null) {
                update(itemState, update, task, false)
            }
        }
    }

    /**
     * Installs the available update as a new install, passing the item's id as the report source.
     * Without an available update, nothing happens.
     */
    fun reinstallItem(itemId: fR) {
        runTask(strings[104]) { state, task ->
            val itemState = state.findItem(itemId)
            val update = itemState?.availableUpdate()
            if (itemState != null && update != null) {
                installNew(update, task, itemState.id())
            }
        }
    }

    /**
     * All updates share one progress task and run in snapshot order. Because automatic is true,
     * failures are reported but not shown.
     */
    fun updateAll() {
        W7.i.b(strings[133])
        runTask(strings[117]) { state, task ->
            for (itemState in state.itemStates()) {
                // Items that have no available update are skipped.
                itemState.availableUpdate()?.let { update(itemState, it, task, true) }
            }
        }
    }

    /**
     * Moves the per-item settings writes of setAutoUpdate off the caller thread.
     */
    fun setAutoUpdateAsync(enabled: Boolean) {
        BackgroundExecutor.execute { setAutoUpdate(enabled) }
    }

    /**
     * Chooses the item that opens a project path, trying in order: the snapshot item matching the
     * request tool's two keys, then pluginService.items() by id, then installed items with the
     * request's id, then the first descriptor tool that the snapshot knows.
     */
    fun openProject(projectId: fR, request: fR) {
        val state = itemStateStore.state()
        val project = state.findProject(projectId)
        if (project == null) {
            W7.i.d("${strings[14]}$projectId")
            itemLocalStateCache.showError(strings[87])
            return
        }

        val path = project.descriptor().path()
        // A project whose path no longer exists is rejected before any tool look-up.
        if (!File(path).exists()) {
            W7.i.d("${strings[108]}$path")
            itemLocalStateCache.showError("${strings[52]}$path${strings[127]}")
            return
        }

        val tool = request.a(strings[36]).asObject()
        // The request's tool object supplies three fields: two keys for the snapshot look-up and
        // an id for the pluginService.items() look-up.
        val knownState = state.findItemByKeys(tool.a(strings[110]).asString(), tool.a(strings[101]).asString())
        var item: Item? = knownState?.current()
            ?: findItemById(pluginService.items(), tool.a(strings[126]).asString())

        if (item == null) {
            // The project is remembered through taskProgressManager only on this fallback path,
            // not when one of the first two look-ups succeeds.
            taskProgressManager.update { it.rememberProject(project) }
            // If several installed items share the id, the first in installedItems() order wins.
            val candidates = itemsWithId(state.installedItems(), ItemInfo(tool).id())
            if (candidates.isEmpty()) {
                // Fall back to the first tool referenced by the project that is known
                for (reference in project.descriptor().tools()) {
                    val referenced = state.findItemByKeys(reference.productCode(), reference.channelId())
                    if (referenced != null) {
                        item = referenced.current()
                        break
                    }
                }
            } else {
                item = candidates[0]
            }
        }

        if (item == null) {
            W7.i.d("${strings[79]}$projectId")
            itemLocalStateCache.showError(strings[28])
            return
        }

        W7.i.b("${strings[95]}$path ${item.displayName()}")
        BackgroundExecutor.execute {
            // The progress task is named after the project path and is created on the background
            // thread.
            val task = reportEvents.createTask(path, ProgressMode.INDETERMINATE)
            // item is a var captured by the lambda, so Kotlin cannot smart-cast it. listOfNotNull
            // still yields one element, because of the null check above and because item is not
            // reassigned later.
            openFiles(listOfNotNull(item), listOf(path), task)
        }
    }

    /**
     * Rebuilds the item's stored settings from their current JSON with the executables replaced.
     */
    fun setExecutables(itemId: fR, executables: fQ) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        operationLock.withLock {
            localEnvironmentManager.update(itemState.key()) {
                SettingsBuilder.fromJson(it).apply { withExecutables(executables) }.build()
            }
        }
    }

    /**
     * Shares the lock with setExecutables. Here the executables are stored in taskProgressManager
     * settings under the given key.
     */
    fun setTaskExecutables(executables: fQ, key: String) {
        operationLock.withLock {
            taskProgressManager.update { it.withExecutables(key, executables) }
        }
    }

    /**
     * Applies the settings to the current version. On failure nothing is emitted. On success,
     * subscribers of localStateChanges receive a LocalStateChange for that item.
     */
    fun updateSettings(itemId: fR, settings: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        try {
            localEnvironmentManager.applySettings(itemState.current(), settings)
        } catch (e: Throwable) {
            val message = "${strings[143]}${e.message}"
            itemLocalStateCache.showError(message)
            W7.i.b(message)
            return
        }

        W7.i.a("${strings[18]}${itemState.build()}${strings[135]}$localEnvironmentManager")

        val item = itemState.current()
        // The emission runs on BackgroundExecutor, so subscribers do not run on the caller's
        // thread.
        BackgroundExecutor.execute {
            itemStates.emit(LocalStateChange(item))
        }
    }

    /**
     * The channel string is written as the version field of the item's stored settings.
     */
    fun switchChannel(itemId: fR, channel: String) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        // A running or updating item is left unchanged, with no error and no plugin notification.
        if (!itemState.isRunning() && !itemState.isUpdating()) {
            try {
                localEnvironmentManager.update(itemState.key()) {
                    SettingsBuilder.fromJson(it).apply { version(channel) }.build()
                }
            } catch (e: Throwable) {
                itemLocalStateCache.showError("${strings[145]}${e.message}")
                W7.i.b("${strings[32]}${itemState.build()}${strings[84]}${e.message}")
                return
            }
            // Plugins receive onChannelSwitched only after the settings write succeeded.
            forEachPlugin { it.onChannelSwitched(itemState) }
        }
    }

    /**
     * Each ChannelSettingsManager looks up its own key in settings. A failure in one manager does
     * not stop the others.
     */
    fun applyChannelSettings(itemId: fR, settings: fR) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        W7.i.b("${strings[137]}${itemState.build()}${strings[82]}$settings")

        for (channelSettingsManager in channelSettingsManagers) {
            val key = channelSettingsManager.key()
            val node = settings.a(key)
            if (node == null || node.d()) {
                W7.i.a("${strings[73]}$key")

                val prefix = "${strings[4]}$key:"

                try {
                    channelSettingsManager.apply(node.asObject(), itemState.current())
                } catch (e: Throwable) {
                    W7.i.d(e, "$prefix${e.message}")
                }
            }
        }

        // CHANNEL_SETTINGS_UPDATED is dispatched even when some managers failed or none applied
        // anything.
        dispatch(AppEvent.CHANNEL_SETTINGS_UPDATED)
    }

    /**
     * Hands the action to ItemActionRunner once the item is found in the current snapshot.
     */
    fun performAction(itemId: fR, action: ItemAction) {
        val itemState = itemStateStore.state().findItem(itemId)
        if (itemState == null) {
            itemLocalStateCache.showError(strings[11])
            return
        }

        ItemActionRunner.run(itemState, action)
    }

    /**
     * Calls each plugin's runPostUpdate hook for every item in the snapshot that is not running,
     * each under a hidden progress task.
     */
    fun runPostUpdateScripts() {
        // Channel variables are reloaded before the snapshot is taken, so the hooks see the
        // reloaded values.
        channelVariablesStore.reload()

        val state = itemStateStore.state()
        val items = state.itemStates()

        // An empty state returns here, but only after the reload above.
        if (items.isEmpty()) {
            return
        }

        W7.i.b(strings[42])

        for (itemState in items) {
            // Running items are skipped entirely, and no task is created for them.
            if (itemState.isRunning()) {
                continue
            }

            val runPostUpdateScriptTask =
                itemManager.createTask(itemState.current(), strings[83], ProgressMode.HIDDEN)

            // A null task skips only this item, and the loop continues with the next one.
            if (runPostUpdateScriptTask == null) {
                W7.i.d("${strings[0]}${itemState.current()}${strings[22]}")
                continue
            }

            val item = itemState.current()
            W7.i.a("${strings[115]}${item.installDir()}")
            // Both the failure path and the success path end this item's task with finish() before
            // the loop moves on.
            try {
                forEachPlugin { it.runPostUpdate(item) }

                W7.i.a("${strings[19]}$item")
            } catch (e: Throwable) {
                try {
                    W7.i.d(e, "${strings[26]}$item${e.message}")
                } finally {
                    W7.i.a(strings[55])
                    // finish() sits in a finally block so the task ends even if the call before it
                    // throws.
                    runPostUpdateScriptTask.finish()
                }
                continue
            }
            W7.i.a(strings[61])
            runPostUpdateScriptTask.finish()
        }

        W7.i.b(strings[72])
    }

    /**
     * A request is accepted unless ChannelSettingsStore reports its id as blocked.
     */
    override fun canHandle(request: ItemInfo): Boolean {
        return !ChannelSettingsStore.isBlocked(request.id())
    }

    /**
     * The plugin key is resolved first. If that fails, the error is shown and the call returns
     * before any progress task exists.
     */
    override fun handle(request: ItemInfo) {
        val key = try {
            pluginService.resolveKey(request)
        } catch (e: Throwable) {
            itemLocalStateCache.showError(e.message ?: e.toString())
            return
        }

        val spec = InstallSpec(key, request, null)
        val task = reportEvents.createTask(strings[122], ProgressMode.INDETERMINATE)
        try {
            // The fresh install gets settings derived from its own info, with an empty
            // ToolSettings and notifications off.
            applySettingsVersion(install(spec, task), ToolSettings(jsonObjectOf()), false)
        } catch (e: Throwable) {
            W7.i.d(e.message ?: e.toString())
            itemLocalStateCache.showError(e.message ?: e.toString())
        } finally {
            pluginService.finishOperation()
            task.finish()
        }
    }

    /**
     * Runs synchronously over pluginService.installedItems(), one settings update per item.
     */
    fun setAutoUpdate(enabled: Boolean) {
        for (item in pluginService.installedItems()) {
            localEnvironmentManager.update(item.key()) {
                SettingsBuilder.fromJson(it).apply { autoUpdate(enabled) }.build()
            }
        }
    }

    /**
     * The written settings come from the item's info, not from its stored settings. The update
     * lambda ignores the stored value and only overrides notifications.
     */
    fun applySettingsVersion(item: Item, settings: ToolSettings, notify: Boolean) {
        val latestSettings = item.info().settingsVersion()
        val builder = SettingsBuilder.from(item.info())

        // latestSettings is set on the builder only when the passed settings compare greater than
        // it. The passed settings themselves are never stored.
        if (settings > latestSettings) {
            builder.settings(latestSettings)
        }

        val json = builder.build()
        localEnvironmentManager.update(item.key()) {
            SettingsBuilder.fromJson(json).apply { notifications(notify) }.build()
        }
    }

    /**
     * appStateStore opens the link inside a block handed to pluginService.post.
     */
    fun openLink(link: String) {
        pluginService.post { appStateStore.openLink(link) }
    }

    /**
     * Runs the action for every plugin; a failing plugin does not stop the others.
     */
    private fun forEachPlugin(action: (ItemPlugin) -> Unit) {
        for (plugin in plugins) {
            try {
                action(plugin)
            } catch (e: Throwable) {
                W7.i.c(e, "${plugin.name()}${strings[92]}${e.message}")
            }
        }
    }

    /**
     * Installs one spec under a sub-task of task and returns the installed item. With silent set,
     * the plugin onInstalled hooks and the addInstalled record are skipped, and upgrade uses this
     * for migrations.
     */
    private fun install(spec: InstallSpec, task: ProgressTask, silent: Boolean = false): Item {
        W7.i.b("${strings[97]}${spec.displayName()}")

        val installTask = itemManager.createSubTask(spec, task)
        // userError returns Nothing (findItemForFile ends its Item-returning block body with it),
        // so a null sub-task ends the install with an exception.
        if (installTask == null) {
            val pluginName = spec.info().name()
            userError("${strings[51]}$pluginName${strings[77]}${supportHint()}")
        }

        W7.i.a("${strings[20]}$spec")

        // pluginService.install returns a pair. Only the item is used here, while update also uses
        // the second element.
        val item = pluginService.install(spec, installTask, plugins).first
        W7.i.a("${strings[63]}$spec${strings[103]}")

        if (!silent) {
            forEachPlugin { it.onInstalled(item) }
            taskProgressManager.update { it.addInstalled(item) }
        }

        // Analytics and install scripts run for silent installs too.
        pluginAnalyticsService.onInstalled(item)
        runInstallScripts(item, task)

        itemLocalStateCache.showInfo("${spec.info().name()}${strings[23]}")

        return item
    }

    /**
     * Returns the first item, in list order, whose alias array contains alias when case is
     * ignored. The array is read from a nested object in item.toJson().
     */
    private fun findItemByAlias(items: List<Item>, alias: String): Item? {
        for (item in items) {
            val json = item.toJson()
            for (node in json.a(strings[69]).asObject().a(strings[57]).asArray()) {
                if (alias.equals(node.asString(), ignoreCase = true)) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Chooses an item by alias. If projectId matches a project whose tool is in the snapshot, that
     * tool's current item goes into the candidate list ahead of every installed item.
     */
    fun findItemForFile(filePath: String, alias: String, projectId: String?): Item {
        val items = ArrayList<Item>()

        if (projectId != null) {
            val state = itemStateStore.state()
            for (project in state.projects()) {
                if (project.descriptor().id() == projectId) {
                    val toolJson = project.descriptor().toolJson()
                    val itemState = state.findItemByKeys(
                        toolJson.a(strings[58]).asString(),
                        toolJson.a(strings[121]).asString()
                    )
                    if (itemState != null) {
                        items.add(itemState.current())
                    }
                }
            }
        }

        items.addAll(itemStateStore.state().installedItems())

        val item = findItemByAlias(items, alias)
        if (item != null) {
            W7.i.a("${strings[75]}$filePath${strings[16]}${item.displayName()}")

            // A match that is the project's own tool wins outright. For example, with project tool
            // A and installed items [B, A], an alias matching A hits items[0] first, so A is
            // returned.
            if (projectId != null && items[0] == item) {
                return item
            }

            // Otherwise the first candidate in list order that shares the match's id is returned,
            // which can be an earlier entry than the match itself.
            val sameItems = itemsWithId(items, item.id())
            if (!sameItems.isEmpty()) {
                val newest = sameItems[0]
                W7.i.a("${strings[132]}${newest.displayName()}")
                return newest
            }
            return item
        }

        // If no project or installed item matches the alias, the call ends with userError.
        userError("${strings[85]}$alias'")
    }

    /**
     * Every launch also pushes the item's toJson() onto channelStates through the callback given
     * to pluginService.launch.
     */
    private fun launchInstalled(item: Item, task: ProgressTask) {
        pluginService.launch(item, task) { channelStates.emit(item.toJson()) }
    }

    private fun removeInstallation(item: Item, task: ProgressTask) {
        pluginService.uninstall(item, task)
    }

    /**
     * Errors reported through the callback are passed to showError.
     */
    private fun openFiles(items: List<Item>, paths: List<String>, task: ProgressTask) {
        pluginService.open(items, task, paths.map { File(it) }) { itemLocalStateCache.showError(it) }
    }

    /**
     * Installs spec over an existing item and then updates settings, calls hooks and runs scripts.
     * The start, failure, cancellation and success cases each make their own reportUpdate call,
     * and the task is not finished here.
     */
    private fun update(
        itemState: ItemState,
        spec: InstallSpec,
        task: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        val result = try {
            shellService.reportUpdate(
                strings[154], task.id(), itemState.current().id(), itemState.build().version(), spec.info().version(),
                forced = forced, automatic = automatic
            )
            pluginService.install(spec, task, plugins)
        } catch (e: Throwable) {
            // A cancelled task is reported with a separate status and nothing is shown. A real
            // failure is reported, and it is shown only when the update was not automatic.
            if (!task.isCancelled()) {
                shellService.reportUpdate(
                    strings[136], task.id(), itemState.current().id(), itemState.build().version(),
                    spec.info().version(), strings[141], forced, automatic
                )
                W7.i.d("${strings[9]}${e.message}")
                if (automatic) {
                    return
                }
                itemLocalStateCache.showError(e.message ?: e.toString())
                return
            }
            shellService.reportUpdate(
                strings[136], task.id(), itemState.current().id(), itemState.build().version(),
                spec.info().version(), strings[31], forced, automatic
            )
            return
        }

        val item = result.first
        val installResult = result.second
        W7.i.a("${strings[107]}$spec${strings[23]}")

        // The stored version changes only after the install succeeded, so a failed update leaves
        // the old version in settings.
        localEnvironmentManager.update(spec.key()) {
            SettingsBuilder.fromJson(it).apply { version(spec.info().version()) }.build()
        }
        forEachPlugin { it.onUpdated(item, itemState) }
        pluginAnalyticsService.onUpdated(item)
        // forEachPlugin catches plugin exceptions, but a failing install script propagates out of
        // update without a success report.
        runInstallScripts(item, task)

        // The success report also carries installResult as a string.
        shellService.reportUpdate(
            strings[136], task.id(), itemState.current().id(), itemState.build().version(), spec.info().version(),
            strings[13], forced, automatic, installResult.toString()
        )
        itemLocalStateCache.showInfo("${spec.info().name()}${strings[23]}")
    }

    /**
     * Installs spec as a new item, and source is passed through to every reportInstall call.
     */
    private fun installNew(spec: InstallSpec, task: ProgressTask, source: String, automatic: Boolean = false) {
        try {
            shellService.reportInstall(
                strings[45], task.id(), spec.info().id(), source, spec.info().version(), automatic
            )
            val item = install(spec, task)
            val settings = SettingsBuilder.from(item.info()).build()
            // A failure while writing settings or reporting success is caught here, so the outer
            // failure branch is not taken for it.
            try {
                localEnvironmentManager.update(spec.key()) { settings }
                shellService.reportInstall(
                    strings[109], task.id(), spec.info().id(), source, spec.info().version(), automatic, strings[150]
                )
            } catch (e: Throwable) {
                W7.i.d(e, strings[140])
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[149])
            // Cancellation is reported with its own status and shows no error. Any other failure
            // is reported and then shown.
            if (task.isCancelled()) {
                shellService.reportInstall(
                    strings[136], task.id(), spec.info().id(), source, spec.info().version(), automatic, strings[118]
                )
                return
            }
            shellService.reportInstall(
                strings[136], task.id(), spec.info().id(), source, spec.info().version(), automatic, strings[40]
            )
            itemLocalStateCache.showError(e.message ?: e.toString())
        } finally {
            // finishOperation runs whether the install succeeded, failed or was cancelled.
            pluginService.finishOperation()
        }
    }

    /**
     * Uninstalls the current version. Uninstall scripts and onUninstalling hooks run before
     * removal, while the removeInstalled record and onUninstalled hooks run only after removal
     * succeeds.
     */
    private fun uninstall(itemState: ItemState, task: ProgressTask, replacing: Boolean = false) {
        val item = itemState.current()
        runUninstallScripts(item, task)
        forEachPlugin { it.onUninstalling(item) }

        try {
            removeInstallation(item, task)
        } catch (e: Throwable) {
            W7.i.c(e, "${strings[80]}${itemState.build().name()} ${e.message}")
            // upgrade passes replacing as true and reports the whole migration itself, so
            // uninstall reports are suppressed in that case.
            if (!replacing) {
                shellService.reportUninstall(itemState.id(), itemState.build().version(), strings[141], itemState.isRunning())
            }
            itemLocalStateCache.showError(e.message ?: "${strings[80]}${itemState.build().name()}")
            return
        }

        taskProgressManager.update { it.removeInstalled(itemState) }
        if (!replacing) {
            shellService.reportUninstall(itemState.id(), itemState.build().version(), strings[13], itemState.isRunning())
        }
        forEachPlugin { it.onUninstalled(item) }
        pluginAnalyticsService.onUninstalled(item)
    }

    /**
     * Reads per-script overrides from one field of the item's stored settings and runs the info's
     * install actions with them.
     */
    private fun runInstallScripts(item: Item, task: ProgressTask) {
        val settings = localEnvironmentManager.read(item.key())
        val node = settings?.let { it.a(strings[139]) }
        val scriptSettings = node.asObject()
        val scripts = item.info().installActions()
        runScripts(LifecycleAction.Install, scripts, scriptSettings, task, item)
    }

    /**
     * Mirrors runInstallScripts, but reads a different settings field and runs the uninstall
     * actions.
     */
    private fun runUninstallScripts(item: Item, task: ProgressTask) {
        val settings = localEnvironmentManager.read(item.key())
        val node = settings?.let { it.a(strings[151]) }
        val scriptSettings = node.asObject()
        val scripts = item.info().uninstallActions()
        runScripts(LifecycleAction.Uninstall, scripts, scriptSettings, task, item)
    }

    /**
     * Runs the lifecycle scripts of an item. Plugins may replace each script and file before it runs
     * and are notified after it ran; the temporary working directory is always removed.
     */
    private fun runScripts(
        action: LifecycleAction,
        scripts: List<LifecycleScript>,
        scriptSettings: fR,
        task: ProgressTask,
        item: Item
    ) {
        for (original in scripts) {
            var script = original

            // A script is skipped only when the settings hold an entry under its name whose
            // boolean flag resolves to false, with enabledByDefault() as that flag's default.
            // Scripts that have no entry are not skipped here.
            if (scriptSettings.hasField(script.name())) {
                val scriptConfig = scriptSettings.a(script.name()).asObject()
                if (!scriptConfig.a(strings[113]).asBoolean(script.enabledByDefault())) {
                    W7.i.b(
                        "$action${strings[152]}${script.name()}${strings[66]}" +
                            (if (script.enabledByDefault()) strings[7] else strings[37])
                    )
                    continue
                }
            }

            if (script.hasMessage()) {
                // The message is set before any plugin sees the script.
                task.setMessage(script.message(), false)
            }

            // Each script gets its own temporary directory, which plugin hooks receive and file
            // content is resolved against.
            val workDir = Files.createTempDirectory(strings[27]).toFile()
            var prepared = true
            for (plugin in plugins) {
                try {
                    // Each plugin receives the script returned by the previous one, so
                    // replacements chain in the order of plugins.
                    script = plugin.beforeAction(action, item, script, workDir)
                } catch (e: Throwable) {
                    W7.i.d(e, "${strings[119]}${e.message}")
                    // When a plugin fails on an optional script, the script is marked unprepared.
                    // Its files are then skipped, but the afterAction hooks still run.
                    prepared = false
                    // For a required script, the exception propagates out of runScripts.
                    if (script.isRequired()) {
                        throw e
                    }
                }
            }

            try {
                if (!prepared) {
                    W7.i.c("${strings[38]}${script.name()}${strings[29]}")
                } else {
                    for (originalFile in script.files()) {
                        var file = originalFile
                        for (plugin in plugins) {
                            // Files are chained through beforeStep in the same way, and exceptions
                            // from these calls are not caught.
                            file = plugin.beforeStep(action, item, script, file, workDir)
                        }

                        try {
                            try {
                                // An empty target means the content is executed by the item's
                                // script runner. Otherwise the content is written to a file.
                                if (file.target().isEmpty()) {
                                    val runner = pluginService.scriptRunner(item)
                                    runner.run(file.content(workDir.path), true, true, file.isExecutable())
                                } else {
                                    val target = File(file.target())
                                    // A relative target is resolved against the item's install
                                    // directory, so bin/run.sh becomes installDir/bin/run.sh,
                                    // while an absolute path is used unchanged.
                                    val absoluteTarget =
                                        if (!target.isAbsolute) item.installDir().resolve(target) else target
                                    ScriptFiles.write(
                                        absoluteTarget,
                                        file.content(workDir.path),
                                        item.installDir(),
                                        file.isExecutable()
                                    )
                                }
                            } catch (e: Throwable) {
                                W7.i.b("${strings[5]}${script.name()} ${e.message}")
                                // A failure in an optional script is swallowed, and the loop goes
                                // on to the next file. A required script stops here.
                                if (script.isRequired()) {
                                    throw e
                                }
                            }
                        } finally {
                            // afterStep runs for every file that was processed, including one
                            // whose step failed.
                            for (plugin in plugins) {
                                plugin.afterStep(action, item, script, file, workDir)
                            }
                        }
                    }
                }
            } finally {
                // afterAction runs for each plugin even when a required step threw.
                for (plugin in plugins) {
                    plugin.afterAction(action, item, script, workDir)
                }
                workDir.deleteRecursively()
            }
        }
    }

    /**
     * Moves an item onto spec. If the spec's id equals the item's id, this is a plain update.
     * Otherwise the spec is installed silently as a new item, settings are carried over, and the
     * old item is uninstalled. The finally block runs on every path.
     */
    fun upgrade(
        itemState: ItemState,
        spec: InstallSpec,
        task: ProgressTask,
        automatic: Boolean,
        forced: Boolean = false
    ) {
        try {
            W7.i.a("${strings[62]}$spec")
            // Returning here still runs the finally block below.
            if (spec.info().id() == itemState.id()) {
                update(itemState, spec, task, automatic)
                return
            }

            shellService.reportUpdate(
                strings[154], task.id(), itemState.current().id(), itemState.build().version(), spec.info().version(),
                forced = forced, automatic = automatic
            )
            // The old item's rank is read before anything changes and is restored onto the new
            // item after the old one is removed.
            val rank = taskProgressManager.settings().rank(itemState.id(), itemState.channelKey())
            val item = install(spec, task, true)
            forEachPlugin { it.onMigrated(item, itemState) }

            // Carry over the settings of the replaced item when it has any
            val settings = localEnvironmentManager.read(itemState.key())
            // Non-empty settings are copied unchanged to the new key. Otherwise settings are
            // derived from the new item's info, with notifications following the global autoUpdate
            // setting.
            if (settings != null && !settings.isEmptyNode()) {
                W7.i.b(strings[134])
                localEnvironmentManager.write(item.key(), settings)
            } else {
                applySettingsVersion(item, ToolSettings(jsonObjectOf()), taskProgressManager.settings().autoUpdate())
            }

            // Passing replacing as true keeps uninstall from making its own reports.
            uninstall(itemState, task, true)
            taskProgressManager.update { it.restoreRank(item, rank) }
            shellService.reportUpdate(
                strings[136], task.id(), spec.info().id(), itemState.build().version(), spec.info().version(),
                strings[13], forced, automatic
            )
        } catch (e: Throwable) {
            // For a same-id update the catch reports nothing and leaves reporting to update. A
            // migration failure is reported as failed, or with the status update uses for
            // cancellation when the task was cancelled.
            if (spec.info().id() != itemState.id()) {
                if (!task.isCancelled()) {
                    shellService.reportUpdate(
                        strings[136], task.id(), itemState.current().id(), itemState.build().version(),
                        spec.info().version(), strings[141], forced, automatic
                    )
                    return
                }
                shellService.reportUpdate(
                    strings[136], task.id(), itemState.current().id(), itemState.build().version(),
                    spec.info().version(), strings[31], forced, automatic
                )
            }
        } finally {
            // Runs after every path, including the early same-id return and the return inside
            // catch.
            pluginService.finishOperation()
            signal(appUpdates)
            task.finish()
        }
    }

    /**
     * Writes info's version into the item's stored settings and reports the change. Any failure is
     * caught here and is not passed to showError.
     */
    private fun selectVersion(itemState: ItemState, info: ItemInfo) {
        val errorPrefix = strings[94]
        try {
            val item = itemState.current()
            W7.i.b("${strings[90]}${info.description()}")
            val settings = itemState.settings()
            // Starts from itemState.settings() instead of reading localEnvironmentManager, and the
            // update lambda ignores the stored value.
            val builder = SettingsBuilder.fromJson(settings)
            builder.version(info.version())
            val updatedSettings = builder.build()
            localEnvironmentManager.update(item.key()) { updatedSettings }
            shellService.reportVersionChange(item.id(), itemState.build().version(), info.version())
        } catch (e: Throwable) {
            W7.i.d(e, "$errorPrefix${e.message}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Filled once by the companion initializer, and most texts in the class are indexes into
         * it.
         */
        private val strings: Array<String>

        init {
            // The 156 slots are filled consecutively by two decoding passes, and the cast below
            // assumes no slot is left null.
            val table = arrayOfNulls<String>(156)
            var count = 0

            var blob = ""
            var chunk = '\u000f'.code
            var pos = -1
            // The first chunk's length is the starting chunk value. Each later length is the code
            // of the character just after the previous chunk, and pos++ at the top of the loop
            // skips that length character.
            while (true) {
                // Each chunk becomes one table entry, decoded with this pass's key of 44.
                pos++
                table[count++] = decode(44, toChars(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= blob.length) {
                    break
                }
                chunk = blob[pos].code
            }

            // The second pass uses key 84 and continues filling from the current count.
            blob = ""
            chunk = '\u0007'.code
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(84, toChars(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= blob.length) {
                    break
                }
                chunk = blob[pos].code
            }

            strings = table as Array<String>
        }

        /**
         * Keeps list order, and a null id matches only items whose id() is null.
         */
        fun itemsWithId(items: List<Item>, id: String?): List<Item> {
            return items.filter { it.id() == id }
        }

        /**
         * A chunk shorter than two characters gets an extra XOR with 0x3e on its only character
         * before decode.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key XOR a mask that cycles every seven positions. For example,
         * with key 44 at index 0 the mask is 106, so the character is XORed with 44 xor 106 = 70,
         * and index 7 reuses that value.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 68
                    2 -> 114
                    3 -> 27
                    4 -> 81
                    5 -> 27
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}
