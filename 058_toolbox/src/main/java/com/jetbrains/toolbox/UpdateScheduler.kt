/*
 * Coordinates user-triggered and scheduled operations on installed tools: launching, installing,
 * updating, moving a tool to a new product code, rolling back, uninstalling, refreshing, and
 * saving per-tool settings. Most entry points look the tool up in the snapshotter's current
 * snapshot and show an error through the notifier when it is missing. They then hand the work to
 * BackgroundExecutor, to the coordinator via withInstallations, or to the version manager.
 * Install, update and uninstall paths follow one pattern: start a task, call the version manager,
 * broadcast to the install handlers through notifyHandlers, run the package's install or uninstall
 * actions through runActions, and record an outcome in the event log. User-visible and log text
 * comes from a string table that the companion object decodes once.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import java.nio.file.Files
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.b.sU
import kotlin.h.vg
import kotlin.text.StringsKt
import org.tinylog.a.W7

class UpdateScheduler(
    private val stateManager: UpdateCoordinator,
    private val pluginFilter: ItemFilter,
    private val installManager: VersionManager,
    private val pluginLoader: Repository,
    private val appSettings: Preferences,
    private val snapshotter: Snapshotter,
    private val notifier: Logger,
    private val progressTracker: UpdateChecker,
    private val taskRegistry: TaskRegistry,
    private val fileInstaller: FileArtifactStore,
    private val settings: StateManager,
    private val updateManager: UpdateManager,
    private val fileBackedHandler: FileBackedInstallHandler,
    private val handlers: List<BaseInstallHandler>,
    private val operationRunner: ItemOpener,
    private val documentStores: List<DocumentStore>,
    private val eventLog: ToolActionLogger,
) : UpdateTracer {

    /**
     * Created with true as the second Timer argument, so its thread is a daemon and does not keep
     * the process alive on its own.
     */
    private val refreshTimer: Timer = Timer(strings[8], true)

    /**
     * Must stay declared above the init block: properties and init blocks run in source order, and
     * init subscribes through stateChanges(), which reads this field.
     */
    private val stateHolder = ListenerRegistry<Unit>()

    init {
        stateManager.events().subscribe(CoordinatorEventListener(this))
        taskRegistry.changes().subscribe(TaskChangeListener(this))
        // 3600000 ms is one hour, used both as the first delay and as the period, so the first
        // scheduled refresh runs an hour after construction.
        refreshTimer.scheduleAtFixedRate(HourlyRefreshTask(this), 3600000L, 3600000L)
        stateChanges().subscribe(StateChangeListener(this))
    }

    private val channelHolder = ListenerRegistry<fR>()

    private val taskHolder = ListenerRegistry<ToolEvent>()

    /**
     * Makes saveToolItems and saveProductItems perform their store writes one at a time when they
     * are called from several threads.
     */
    private val lock = ReentrantLock()

    fun stateChanges(): StateFlow<Unit> = stateHolder.stream()

    fun channelChanges(): StateFlow<fR> = channelHolder.stream()

    fun toolEvents(): StateFlow<ToolEvent> = taskHolder.stream()

    /**
     * Passes the trigger unchanged to the coordinator. updateChannelSettings uses it to announce
     * its changes.
     */
    fun dispatch(event: UpdateTrigger) {
        stateManager.dispatch(event)
    }

    /**
     * Starts an indeterminate progress task first and submits it, with the callback, to the
     * coordinator inside an InstallationsTaskRunner. The callback later receives a snapshot and
     * that task.
     */
    fun withInstallations(title: String, details: (InstallationsSnapshot, DownloadTask) -> Unit) {
        val task = progressTracker.startTask(strings[41], Priority.INDETERMINATE)
        stateManager.submit(InstallationsTaskRunner(this, details, task))
    }

    /**
     * Both values come from the snapshot current at call time, so two calls can see different
     * states. The JSON form also consults taskRegistry.
     */
    fun snapshotJson(): fR = snapshotter.current().toJson(taskRegistry)

    fun snapshotRevision(): Int = snapshotter.current().revision()

    /**
     * Resolves the tool, then the requested version inside it. If either lookup fails, the code
     * logs, shows an error and stops, so LaunchVersionAction only ever receives a concrete
     * descriptor.
     */
    fun launchVersion(plugin: fR, version: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            W7.i.d(strings[2] + plugin)
            notifier.showError(strings[129])
            return
        }
        val pd = installation.version(version)
        if (pd == null) {
            W7.i.d(strings[86] + version)
            notifier.showError(strings[122])
            return
        }
        W7.i.b(strings[49] + pd.displayName())
        (BackgroundExecutor::execute)(LaunchVersionAction(this, pd))
    }

    /**
     * Switching, updating, reinstalling, repairing and updating everything are all deferred
     * through withInstallations. Each one differs only in the action object it passes.
     */
    fun switchVersion(plugin: fR, version: fR) {
        withInstallations(strings[95], InstallVersionAction(this, plugin, version))
    }

    /**
     * Works on the installation's current version. A task must be obtained from taskRegistry
     * before anything runs. A null result means none was started, and the user gets a message
     * built from the package name and supportHint().
     */
    fun uninstallTool(plugin: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        val pd = installation.current()
        W7.i.b(strings[96] + pd.displayName())
        val task = taskRegistry.startTask(pd, strings[40], Priority.INDETERMINATE)
        if (task == null) {
            val info = pd.packageInfo().name()
            val msg = strings[4] + info + strings[50] + supportHint()
            W7.i.d("$msg $pd")
            notifier.showError(msg)
            return
        }
        BackgroundExecutor.execute(UninstallAction(this, installation, task))
    }

    fun updateTool(plugin: fR) {
        withInstallations(strings[117], UpdateToolAction(this, plugin))
    }

    fun rollbackTool(plugin: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        val pd = installation.current()
        val plugins = installation.versions()
        W7.i.b(strings[126] + installation.current().displayName())
        val current = installation.current()
        val version = installation.previous()
        // Requires at least rollbackThreshold known versions and a previous version. For example,
        // with a threshold of 2 and a single version, control falls through to the error at the
        // end.
        if (plugins.size >= settings.settings().rollbackThreshold() && version != null) {
            val pname = pd.packageInfo().name()
            try {
                // The current version's install directory is deleted before a task is requested. A
                // deletion error records a failed rollback in the event log and stops there.
                FileDeleter.delete(current.installDir(), true)
            } catch (e: Throwable) {
                W7.i.c(strings[55] + current + ' ' + e.message + strings[19])
                notifier.showError(strings[93] + pname + ' ' + e.message)
                eventLog.logRollback(installation.productCode(), current.buildNumber(), version.buildNumber(), strings[62])
                return
            }
            // A failure here is also recorded as a failed rollback, with the message naming the
            // package.
            val task = taskRegistry.startTask(pd, strings[47], Priority.INDETERMINATE)
            if (task == null) {
                val msg = strings[1] + pname + strings[29] + supportHint()
                W7.i.d(msg + sU.d(plugins))
                notifier.showError(msg)
                eventLog.logRollback(installation.productCode(), current.buildNumber(), version.buildNumber(), strings[62])
                return
            }
            // RollbackAction receives the current version, the task, the installation and the
            // previous version, and does the remaining work in the background.
            BackgroundExecutor.execute(RollbackAction(this, current, task, installation, version))
            return
        }
        W7.i.d(strings[152])
        notifier.showError(strings[91])
    }

    /**
     * Writes the package info of the installation's available update into its stored settings
     * through applyPackageInfo. Without a known update, the user sees an error and nothing is
     * written.
     */
    fun deleteInstallation(plugin: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        val update = installation.availableUpdate()
        if (update == null) {
            notifier.showError(strings[45])
            return
        }
        applyPackageInfo(installation, update.packageInfo())
    }

    fun reinstallTool(plugin: fR) {
        withInstallations(strings[149], ReinstallToolAction(this, plugin))
    }

    fun repairTool(plugin: fR) {
        withInstallations(strings[68], RepairToolAction(this, plugin))
    }

    fun updateAll() {
        W7.i.b(strings[103])
        withInstallations(strings[153], UpdateAllAction(this))
    }

    fun checkForUpdates(enabled: Boolean) {
        // The enabled flag is passed unchanged to CheckUpdatesAction, which runs on
        // BackgroundExecutor.
        BackgroundExecutor.execute(CheckUpdatesAction(this, enabled))
    }

    /**
     * Opens a location's path with a tool chosen from the version argument, after checking that
     * the location is known and its path exists on disk.
     */
    fun openLocation(plugin: fR, version: fR) {
        val installations = snapshotter.current()
        val location = installations.findLocation(plugin)
        if (location == null) {
            W7.i.d(strings[15] + plugin)
            notifier.showError(strings[140])
            return
        }
        val root = location.details().path()
        val dir = File(root)
        if (!dir.exists()) {
            W7.i.d(strings[28] + root)
            notifier.showError(strings[24] + root + strings[83])
            return
        }
        // The version argument carries a nested object. Two of its text fields are passed to
        // findByChannel to find an installed tool on that channel.
        val br = version.a(strings[61]).asObject()
        val pkg = br.a(strings[118]).asText()
        val pc = br.a(strings[89]).asText()
        val profile = installations.findByChannel(pkg, pc)
        // Selection order: the current version of the installation found by channel, then a
        // product from installManager.allProducts() whose code matches a third field of the same
        // object.
        var selected: ProductDescriptor? = profile?.current()
            ?: findProductByCode(installManager.allProducts(), br.a(strings[78]).asText())
        // When neither matches, the location is remembered in settings. Installed products with
        // the object's product code are tried next, and the first in snapshot order wins.
        if (selected == null) {
            settings.edit(RememberLocationEdit(location))
            val sorted = filterByProductCode(installations.products(), PackageInfo(br).productCode())
            if (sorted.isEmpty()) {
                // Fall back to the first installation bound to one of the location's channels.
                for (channel in location.details().channels()) {
                    val candidate = installations.findByChannel(channel.productCode(), channel.channelId())
                    if (candidate != null) {
                        selected = candidate.current()
                        break
                    }
                }
            } else {
                selected = sorted[0]
            }
        }
        // Reached only when every fallback found nothing, including the channel loop.
        if (selected == null) {
            W7.i.d(strings[17] + plugin)
            notifier.showError(strings[132])
            return
        }
        W7.i.b(strings[43] + root + ' ' + selected.displayName())
        BackgroundExecutor.execute(OpenPathAction(this, selected, root))
    }

    /**
     * The installation is resolved outside the lock, and only the store update is serialized.
     */
    fun saveToolItems(plugin: fR, iface: fQ) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        lock.lock()
        try {
            fileInstaller.update(installation.storageKey(), ToolItemsUpdate(this, installation, iface))
        } finally {
            lock.unlock()
        }
    }

    /**
     * Shares the same lock as saveToolItems, so product-level and tool-level item writes never run
     * at the same time.
     */
    fun saveProductItems(iface: fQ, productCode: String) {
        lock.lock()
        try {
            settings.edit(ProductItemsEdit(this, productCode, iface))
        } finally {
            lock.unlock()
        }
    }

    /**
     * Applies settings synchronously. On failure, the message is shown and logged, and
     * SettingsAppliedAction is never started.
     */
    fun applyToolSettings(plugin: fR, channel: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        try {
            fileInstaller.applySettings(installation.current(), channel)
        } catch (e: Throwable) {
            val msg = strings[36] + e.message
            notifier.showError(msg)
            W7.i.b(msg)
            return
        }

        W7.i.a(strings[112] + installation.packageInfo() + strings[35] + fileInstaller)

        val pd = installation.current()
        BackgroundExecutor.execute(SettingsAppliedAction(this, pd))
    }

    fun setToolLabel(plugin: fR, label: String) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[12])
            return
        }
        // External or read-only installations are ignored without any message.
        if (installation.isExternal() || installation.isReadOnly()) return
        try {
            fileInstaller.update(installation.storageKey(), LabelUpdate(label))
        } catch (e: Throwable) {
            val msg = e.message
            notifier.showError(strings[42] + msg)
            W7.i.b(strings[73] + installation.packageInfo() + strings[82] + msg)
            return
        }
        // Handlers hear about the label only after the store update succeeded.
        notifyHandlers(LabelChangedNotification(installation))
    }

    /**
     * Each document store owns one key of the channel object. The node under that key is given to
     * the store together with the current version.
     */
    fun updateChannelSettings(plugin: fR, channel: fR) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        W7.i.b(strings[71] + installation.packageInfo() + strings[147] + channel)
        for (store in documentStores) {
            val key = store.key()
            val node: fN? = channel.a(key)
            if (node == null || node.d()) {
                W7.i.a(strings[80] + key)
                val prefix = strings[38] + key + ':'
                // A failing store is logged with its key and does not stop the remaining stores.
                try {
                    store.apply(node.asObject(), installation.current())
                } catch (e: Throwable) {
                    W7.i.d(e, prefix + e.message)
                }
            }
        }
        // Dispatched after the loop no matter what the stores did.
        dispatch(UpdateTrigger.CHANNEL_SETTINGS_UPDATED)
    }

    fun applyAction(plugin: fR, action: InstallationAction) {
        val installation = snapshotter.current().findById(plugin)
        if (installation == null) {
            notifier.showError(strings[10])
            return
        }
        InstallationActions.apply(installation, action)
    }

    /**
     * Reloads the file-backed handler before reading the snapshot, so the loop sees the reloaded
     * state. An empty snapshot returns before any logging.
     */
    fun refreshInstallations() {
        fileBackedHandler.reload()
        val installations = snapshotter.current().installations()
        if (installations.isEmpty()) return
        W7.i.b(strings[46])
        for (installation in installations) {
            // External installations are skipped. An installation whose hidden task cannot start
            // is logged and skipped.
            if (installation.isExternal()) continue
            val task = taskRegistry.startTask(installation.current(), strings[109], Priority.HIDDEN)
            if (task == null) {
                W7.i.d(strings[150] + installation.current() + strings[139])
                continue
            }
            val pd = installation.current()
            W7.i.a(strings[148] + pd.homeDir())
            try {
                notifyHandlers(RefreshNotification(pd))
                W7.i.a(strings[135] + pd)
            } catch (e: Throwable) {
                // The task is finished on both paths: in this nested finally after an error, and
                // after the success log otherwise. Each task started in this loop is finished
                // exactly once.
                try {
                    W7.i.d(e, strings[39] + pd + e.message)
                } finally {
                    W7.i.a(strings[57])
                    task.finish()
                }
                continue
            }
            W7.i.a(strings[116])
            task.finish()
        }
        W7.i.b(strings[13])
    }

    /**
     * Any product code that UpdateManager reports as excluded cannot be installed.
     */
    override fun canInstall(pkg: PackageInfo): Boolean = !UpdateManager.isExcluded(pkg.productCode())

    override fun install(pkg: PackageInfo) {
        // A source resolution error is shown and stops the call before any task or operation is
        // started.
        val source = try {
            installManager.resolveSource(pkg)
        } catch (e: Throwable) {
            notifier.showError(e.message ?: e.toString())
            return
        }
        val installation = Installation(source, pkg, null)
        // From here on, the finally block calls finishOperation and finishes the task whether
        // installFrom or runInstallActions throws.
        val task = progressTracker.startTask(strings[63], Priority.INDETERMINATE)
        try {
            // The installed revision passed is an empty Revision object, and autoGroup is false.
            runInstallActions(installFrom(installation, task), Revision(jsonObjectOf()), false)
        } catch (e: Throwable) {
            W7.i.d(e.message ?: e.toString())
            notifier.showError(e.message ?: e.toString())
            return
        } finally {
            installManager.finishOperation()
            task.finish()
        }
    }

    /**
     * Writes the same flag into the stored settings of each installed product. There is no catch,
     * so an exception from one write stops the loop for the rest.
     */
    fun updateAllSettings(value: Boolean) {
        for (product in installManager.installedProducts()) {
            fileInstaller.update(product.settingsKey(), FlagUpdate(value))
        }
    }

    /**
     * Builds default settings from the package info and stores them through DefaultSettingsUpdate
     * under the product's settings key.
     */
    fun runInstallActions(pd: ProductDescriptor, installed: Revision, autoGroup: Boolean) {
        val current = pd.packageInfo().revision()
        val builder = SettingsBuilder.fromPackage(pd.packageInfo())

        val cmp = installed.compareTo(current)

        // Only when the passed revision compares greater than the package's own is the builder's
        // revision set explicitly to the package's. Equal or lower leaves the builder as
        // fromPackage produced it.
        if (cmp > 0) {
            builder.setRevision(current)
        }

        val data = builder.build()

        fileInstaller.update(pd.settingsKey(), DefaultSettingsUpdate(data, autoGroup))
    }

    fun importFrom(source: String) {
        // The import runs through runExclusive, so it is handed to the version manager rather than
        // run directly here.
        installManager.runExclusive(ImportSourceAction(this, source))
    }

    /**
     * Each handler's exception is caught and logged with the handler's name, so one failing
     * handler never keeps the others from being notified.
     */
    private fun notifyHandlers(action: (BaseInstallHandler) -> Unit) {
        for (handler in handlers) {
            try {
                action(handler)
            } catch (e: Throwable) {
                W7.i.c(e, "${handler.name()}${strings[130]}${e.message}")
            }
        }
    }

    /**
     * Shared install path for install and processUpgrade. It logs, obtains an install task bound
     * to the outer task, installs through the version manager, and then runs the package's install
     * actions.
     */
    private fun installFrom(source: Installation, task: DownloadTask, quiet: Boolean = false): ProductDescriptor {
        W7.i.b(strings[32] + source.description())
        // A null install task aborts with a message naming the package, and nothing below runs.
        val newTask = taskRegistry.startInstallTask(source, task) ?: run {
            val appName = source.packageInfo().name()
            abort(strings[64] + appName + strings[50] + supportHint())
        }
        W7.i.a(strings[154] + source)
        // component1() takes the descriptor from the install result. performUpgrade destructures
        // the same result to also get its stats.
        val newPd = installManager.install(source, newTask, handlers).component1()
        W7.i.a(strings[37] + source + strings[34])
        // When quiet is true, as in processUpgrade, the InstalledNotification and
        // InstalledStateEdit are skipped. onInstalled, the install actions and the success message
        // still happen.
        if (!quiet) {
            notifyHandlers(InstalledNotification(newPd))
            settings.edit(InstalledStateEdit(newPd))
        }
        operationRunner.onInstalled(newPd)
        runInstalled(newPd, task)
        notifier.showSuccess(source.packageInfo().name() + strings[34])
        return newPd
    }

    /**
     * Returns the first product, in list order, whose JSON holds a build entry matching the
     * version. The match uses StringsKt.a with true as its third argument, and later products are
     * not checked once one matches.
     */
    private fun findByBuild(plugins: List<ProductDescriptor>, version: String): ProductDescriptor? {
        for (plugin in plugins) {
            val pd = plugin.toJson()
            val code = pd.a(strings[23]).asObject()
            val builds = code.a(strings[114]).items()
            for (build in builds) {
                if (StringsKt.a(version, build.asText(), true)) return plugin
            }
        }
        return null
    }

    /**
     * Finds the installed product for a build code. Products bound to the location whose id equals
     * current are placed first, followed by every product in the snapshot, so a bound product
     * appears twice.
     */
    fun resolveProduct(info: String, code: String, current: String?): ProductDescriptor {
        val ordered = ArrayList<ProductDescriptor>()
        if (current != null) {
            val installations = snapshotter.current()
            for (location in installations.locations()) {
                if (location.details().id() == current) {
                    val r = location.details().settings()
                    val id = r.a(strings[98]).asText()
                    val version = r.a(strings[53]).asText()
                    installations.findByChannel(id, version)?.let { ordered.add(it.current()) }
                }
            }
        }

        ordered.addAll(snapshotter.current().products())

        val installed = findByBuild(ordered, code)
        if (installed != null) {
            W7.i.a(strings[20] + info + strings[66] + installed.displayName())

            // When a location was given and its bound product is the one that matched, that
            // product is returned directly.
            if (current != null && ordered[0] == installed) {
                return installed
            }

            // installed was taken from ordered, so this filter holds at least that product. The
            // result is the earliest ordered entry sharing its product code.
            val others = filterByProductCode(ordered, installed.productCode())
            if (others.isNotEmpty()) {
                val d = others[0]
                W7.i.a(strings[104] + d.displayName())
                return d
            }

            return installed
        }

        // Reached only when no product lists the build code. The message quotes the code.
        abort(strings[79] + code + '\'')
    }

    private fun refreshProduct(pd: ProductDescriptor, task: DownloadTask) {
        // RefreshCallback is tied to this scheduler and the descriptor being refreshed.
        installManager.refreshProduct(pd, task, RefreshCallback(this, pd))
    }

    private fun removeProduct(pd: ProductDescriptor, task: DownloadTask) {
        installManager.removeProduct(pd, task)
    }

    private fun importFiles(products: List<ProductDescriptor>, paths: List<String>, task: DownloadTask) {
        // Paths are turned into File objects in their given order before being handed to the
        // version manager.
        installManager.importFiles(products, task, paths.map { File(it) }, ImportFilesCallback(this))
    }

    /**
     * Updates a tool in place, where the source has the same product code. Start, failure,
     * cancellation and success are each written to the event log with the old and new versions.
     */
    private fun performUpgrade(
        installation: ToolInstallation,
        source: Installation,
        task: DownloadTask,
        silent: Boolean,
        automatic: Boolean = false,
    ) {
        val result = try {
            eventLog.logUpdate(
                strings[128], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                source.packageInfo().version(), automatic = automatic, silent = silent,
            )
            installManager.install(source, task, handlers)
        } catch (e: Throwable) {
            // A failure that is not a cancellation is logged, and the error is shown unless
            // silent. A cancellation is only recorded in the event log, with a different status.
            if (!task.isCancelled()) {
                eventLog.logUpdate(
                    strings[0], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                    source.packageInfo().version(), strings[62], automatic, silent,
                )
                W7.i.d(strings[137] + e.message)
                if (silent) return
                notifier.showError(e.message ?: e.toString())
                return
            }
            eventLog.logUpdate(
                strings[0], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                source.packageInfo().version(), strings[100], automatic, silent,
            )
            return
        }
        // Success path: the source is recorded in settings, handlers and the opener are told,
        // install actions run, and the event log entry carries the install stats.
        val (pd, stats) = result
        W7.i.a(strings[37] + source + strings[127])
        fileInstaller.update(source.settingsKey(), SourceUpdate(source))
        notifyHandlers(UpdatedNotification(pd, installation))
        operationRunner.onUpdated(pd)
        runInstalled(pd, task)
        eventLog.logUpdate(
            strings[0], task.id(), installation.current().productCode(), installation.packageInfo().version(),
            source.packageInfo().version(), strings[143], automatic, silent, stats.toString(),
        )
        notifier.showSuccess(source.packageInfo().name() + strings[34])
    }

    /**
     * Logs the start, installs through installFrom, then records settings built from the new
     * package. Cancellation and failure get different event log statuses, and only failure shows
     * an error.
     */
    private fun installVersion(source: Installation, task: DownloadTask, origin: String, silent: Boolean = false) {
        try {
            eventLog.logInstall(
                strings[128],
                task.id(),
                source.packageInfo().productCode(),
                origin,
                source.packageInfo().version(),
                silent,
            )

            val pd = installFrom(source, task)
            val key = SettingsBuilder.fromPackage(pd.packageInfo()).build()

            // A settings error after a completed install is only logged. The success record for
            // that install is then not written, but no failure is recorded either.
            try {
                fileInstaller.update(source.settingsKey(), InstalledSettingsUpdate(this, key))

                eventLog.logInstall(
                    strings[0],
                    task.id(),
                    source.packageInfo().productCode(),
                    origin,
                    source.packageInfo().version(),
                    silent,
                    strings[143],
                )
            } catch (t: Throwable) {
                W7.i.d(t, strings[106])
            }
        } catch (error: Throwable) {
            W7.i.d(error, strings[90])

            if (task.isCancelled()) {
                eventLog.logInstall(
                    strings[0],
                    task.id(),
                    source.packageInfo().productCode(),
                    origin,
                    source.packageInfo().version(),
                    silent,
                    strings[100],
                )
                return
            }

            eventLog.logInstall(
                strings[0],
                task.id(),
                source.packageInfo().productCode(),
                origin,
                source.packageInfo().version(),
                silent,
                strings[62],
            )

            notifier.showError(error.message ?: error.toString())
            return
        } finally {
            // The version manager's operation is finished on every path, including the early
            // returns.
            installManager.finishOperation()
        }
    }

    /**
     * Removes an installation's current version. When silent is true, as in processUpgrade, the
     * event log is skipped, but error messages are still shown.
     */
    private fun uninstallInstallation(installation: ToolInstallation, task: DownloadTask, silent: Boolean = false) {
        val pd = installation.current()
        // Uninstall actions run before handlers are told and before any files are removed.
        runUninstalled(pd, task)
        notifyHandlers(UninstallingNotification(pd))
        try {
            removeProduct(pd, task)
        } catch (e: Throwable) {
            W7.i.c(e, strings[77] + installation.packageInfo().name() + ' ' + e.message)
            if (!silent) {
                eventLog.logUninstall(installation.productCode(), installation.packageInfo().version(), strings[62], installation.isExternal())
            }
            // Elvis binds looser than +, so without an exception message the user sees the table
            // text followed by the package name.
            notifier.showError(e.message ?: strings[4] + installation.packageInfo().name())
            return
        }
        // The state edit, the UninstalledNotification and onRemoved happen only after a successful
        // removal.
        settings.edit(UninstalledStateEdit(installation))
        if (!silent) {
            eventLog.logUninstall(installation.productCode(), installation.packageInfo().version(), strings[143], installation.isExternal())
        }
        notifyHandlers(UninstalledNotification(pd))
        operationRunner.onRemoved(pd)
    }

    /**
     * Reads the stored per-action overrides for install from the product's settings and passes
     * them to runActions with the package's install action list.
     */
    private fun runInstalled(pd: ProductDescriptor, task: DownloadTask) {
        val menus = fileInstaller.read(pd.settingsKey())?.a(strings[105])
        val menu2 = menus.asObject()
        val actions = pd.packageInfo().installActions()
        runActions(InstallTarget.Install, actions, menu2, task, pd)
    }

    /**
     * Same as runInstalled, but it uses the uninstall override section and the uninstall action
     * list.
     */
    private fun runUninstalled(pd: ProductDescriptor, task: DownloadTask) {
        val menus = fileInstaller.read(pd.settingsKey())?.a(strings[11])
        val menu2 = menus.asObject()
        val actions = pd.packageInfo().uninstallActions()
        runActions(InstallTarget.Uninstall, actions, menu2, task, pd)
    }

    /**
     * Runs a package's action list in order. Handlers can rewrite each action before it runs and
     * each step before it executes, and they get after-hooks in finally blocks.
     */
    private fun runActions(action: InstallTarget, targets: List<ActionSpec>, config: fR, task: DownloadTask, pd: ProductDescriptor) {
        for (item in targets) {
            var target = item
            // A stored entry for the action can switch it off.
            if (config.hasKey(target.id())) {
                val pl = config.a(target.id()).asObject()
                // The stored flag falls back to defaultEnabled() when it is absent. For example,
                // default true with a stored false skips the action entirely, with no temp
                // directory and no handler calls.
                if (!pl.a(strings[131]).asBoolean(target.defaultEnabled())) {
                    W7.i.b("$action" + strings[69] + target.id() + strings[142] + (if (target.defaultEnabled()) strings[146] else strings[25]))
                    continue
                }
            }
            if (target.hasStatus()) {
                task.setText(target.statusText(), false)
            }
            // Each action gets its own temp directory. It is passed to every handler hook and used
            // to resolve step commands, and the outer finally deletes it through vg.h.
            val temp = Files.createTempDirectory(strings[113]).toFile()
            var prepared = true
            for (handler in handlers) {
                try {
                    // A handler may replace the action. Later handlers see the replacement.
                    target = handler.beforeAction(action, pd, target, temp)
                } catch (e: Throwable) {
                    W7.i.d(e, strings[123] + e.message)
                    prepared = false
                    // A critical action's preparation error propagates out of runActions. A
                    // non-critical one only marks the action unprepared, so its steps are skipped.
                    if (target.isCritical()) throw e
                }
            }

            try {
                if (!prepared) {
                    W7.i.c(strings[60] + target.id() + strings[27])
                } else {
                    for (stepItem in target.steps()) {
                        var operation = stepItem
                        for (handler in handlers) {
                            // Step rewrites chain through every handler in list order.
                            operation = handler.beforeStep(action, pd, target, operation, temp)
                        }
                        try {
                            try {
                                val targetRef: CharSequence = operation.command()
                                // An empty command means the step goes to the product's executor
                                // with the command resolved against the temp directory path.
                                if (targetRef.isEmpty()) {
                                    val runner = installManager.executorFor(pd)
                                    runner.run(operation.resolvedCommand(temp.path), true, true, operation.options())
                                } else {
                                    // A relative command path is resolved against the product's
                                    // home directory through vg.d. An absolute one is used as is.
                                    val output = File(operation.command()).let { if (!it.isAbsolute) vg.d(pd.homeDir(), it) else it }
                                    ProcessLauncher.launch(
                                        output,
                                        operation.resolvedCommand(temp.path),
                                        pd.homeDir(),
                                        operation.options(),
                                    )
                                }
                            } catch (e: Throwable) {
                                W7.i.b(strings[7] + target.id() + ' ' + e.message)
                                // Step errors are logged and swallowed unless the action is
                                // critical. Then the error propagates after afterStep and
                                // afterAction have run.
                                if (target.isCritical()) throw e
                            }
                        } finally {
                            for (handler in handlers) {
                                handler.afterStep(action, pd, target, operation, temp)
                            }
                        }
                    }
                }
            } finally {
                for (handler in handlers) {
                    handler.afterAction(action, pd, target, temp)
                }
                vg.h(temp)
            }
        }
    }

    /**
     * Moves a tool to a source. A source with the same product code is an in-place update through
     * performUpgrade. Otherwise the new product is installed, the old one's settings are carried
     * over, and the old installation is removed.
     */
    fun processUpgrade(
        installation: ToolInstallation,
        source: Installation,
        task: DownloadTask,
        keepVersion: Boolean,
        selfUpgrade: Boolean = false,
    ) {
        try {
            W7.i.a(strings[14] + source)
            // Even on this early return, the finally block still finishes the operation, fires
            // stateHolder and finishes the task.
            if (source.packageInfo().productCode() == installation.productCode()) {
                performUpgrade(installation, source, task, keepVersion)
                return
            }

            eventLog.logUpdate(
                strings[30], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                source.packageInfo().version(), automatic = selfUpgrade, silent = keepVersion,
            )
            // The old installation's index is read before anything changes and is handed to
            // UpgradedStateEdit at the end.
            val index = settings.settings().indexOf(installation.productCode(), installation.channelId())

            // Installed quietly, so handlers get UpgradedNotification instead of the usual install
            // notification.
            val newPd = installFrom(source, task, true)

            notifyHandlers(UpgradedNotification(newPd, installation))

            val actionSequence = fileInstaller.read(installation.storageKey())

            // Non-empty stored data of the old installation is copied verbatim to the new settings
            // key. Otherwise fresh defaults are written, with autoUpdateEnabled as the autoGroup
            // flag.
            if (actionSequence != null && !actionSequence.isEmptyNode()) {
                W7.i.b(strings[121])
                fileInstaller.write(newPd.settingsKey(), actionSequence)
            } else {
                runInstallActions(
                    newPd,
                    Revision(jsonObjectOf()),
                    settings.settings().autoUpdateEnabled(),
                )
            }

            // Removed silently, so the uninstall does not add its own event log entries beside the
            // upgrade ones.
            uninstallInstallation(installation, task, true)
            settings.edit(UpgradedStateEdit(newPd, index))
            eventLog.logUpdate(
                strings[81], task.id(), source.packageInfo().productCode(), installation.packageInfo().version(),
                source.packageInfo().version(), strings[54], selfUpgrade, keepVersion,
            )
        } catch (e: Throwable) {
            // Errors on the same-product path are not logged here. For a different product,
            // cancellation and failure get different statuses.
            if (source.packageInfo().productCode() == installation.productCode()) return

            if (!task.isCancelled()) {
                eventLog.logUpdate(
                    strings[0], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                    source.packageInfo().version(), strings[125], selfUpgrade, keepVersion,
                )
            } else {
                eventLog.logUpdate(
                    strings[0], task.id(), installation.current().productCode(), installation.packageInfo().version(),
                    source.packageInfo().version(), strings[99], selfUpgrade, keepVersion,
                )
            }
        } finally {
            installManager.finishOperation()

            // Listeners of stateChanges() are notified after every upgrade attempt, whether it
            // succeeded or failed.
            fire(stateHolder)

            task.finish()
        }
    }

    /**
     * Copies the installation's stored settings into a builder and sets its revision to the
     * update's version. It writes the result under the current version's settings key and records
     * the version change in the event log.
     */
    private fun applyPackageInfo(installation: ToolInstallation, updateInfo: PackageInfo) {
        val headerText = strings[9]
        try {
            val pd = installation.current()

            W7.i.b(strings[21] + updateInfo.versionLabel())

            val src = installation.settings()
            val builder = SettingsBuilder.fromJson(src)

            builder.setRevision(updateInfo.version())

            val result = builder.build()

            fileInstaller.update(pd.settingsKey(), PackageInfoUpdate(result))

            eventLog.logMetadata(
                pd.productCode(),
                installation.packageInfo().version(),
                updateInfo.version(),
            )
        } catch (t: Throwable) {
            // Any error in the sequence is only logged, so callers never see a failure.
            W7.i.d(t, headerText + t.message)
        }
    }

    companion object {
        /**
         * Decoded once, when the companion object is initialized. Every message in the class is
         * looked up by index into it.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Keeps the input order. A null product code matches only descriptors whose code is also
         * null.
         */
        fun filterByProductCode(products: List<ProductDescriptor>, productCode: String?): List<ProductDescriptor> =
            products.filter { it.productCode() == productCode }

        // Builds the string table from its encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The table has 156 slots, and the final cast assumes every slot was filled.
            val decoded = arrayOfNulls<String>(156)
            var index = 0
            var source = ""
            var length = source.length
            var chunk = 8
            var offset = -1
            // The source is read as length-prefixed chunks: the character code just before each
            // chunk gives its length. The first pass uses seed 55 and a first length of 8.
            outer@ while (true) {
                var seed = 55
                offset++
                var part = source.substring(offset, offset + chunk)
                var stage = -1
                while (true) {
                    val value = decode(seed, unmask(part))
                    decoded[index++] = value
                    offset += chunk
                    if (stage == 0) {
                        if (offset < length) {
                            chunk = source[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        if (offset < length) {
                            chunk = source[offset].code
                            continue@outer
                        }
                        // When the first source runs out, the loop switches to a second source,
                        // restarts at offset 0 with a first length of 11, and uses seed 34 until
                        // that source ends.
                        source = ""
                        length = source.length
                        chunk = 11
                        offset = -1
                    }
                    seed = 34
                    offset++
                    part = source.substring(offset, offset + chunk)
                    stage = 0
                }
            }
            return decoded as Array<String>
        }

        /**
         * A single-character input is also XORed with 0x5d before decode applies its masks. Longer
         * inputs pass through unchanged.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the seed XORed with a mask that repeats every 7 positions.
         * For example, index 9 gives 9 % 7 = 2 and mask 29, and with seed 55 the character is
         * XORed with 42. The result is interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 80
                    1 -> 126
                    2 -> 29
                    3 -> 60
                    4 -> 46
                    5 -> 80
                    else -> 93
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
