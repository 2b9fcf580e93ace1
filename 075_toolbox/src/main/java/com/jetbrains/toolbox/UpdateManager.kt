/*
 * Installs, updates, rolls back, uninstalls and configures tools. Most public entry points look up
 * a channel in the current state from a JSON entry and report a missing channel through the
 * notifier. The work then goes to Dispatcher, the state store's update queue or the installer. New
 * builds go through downloadAndInstall or updateInPlace, and then the build's install actions run,
 * where each InstallHook may rewrite actions and steps inside a temporary directory. An update to
 * a build of another tool installs it beside the old one, carries over or creates its settings,
 * and only then removes the old install. All log and error texts come from a table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import java.nio.file.Files
import java.util.ArrayList
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

/**
 * Serves as the InstallRequestHandler through canInstall and install, and as the facade that the
 * public methods below expose. Its signals let other code observe state, path and item changes.
 */
class UpdateManager(
    private val stateStore: StateStore,
    private val environment: ToolboxEnvironment,
    private val installer: ToolInstaller,
    private val services: ToolboxServices,
    private val backend: ToolboxBackend,
    private val stateProvider: ToolStateProvider,
    private val notifier: Notifier,
    private val progressFactory: ProgressFactory,
    private val operations: OperationManager,
    private val settingsStore: SettingsStore,
    private val preferences: PreferencesStore,
    private val registry: ToolRegistry,
    private val schedule: UpdateSchedule,
    private val hooks: List<InstallHook>,
    private val tracker: InstallTracker,
    private val settingHandlers: List<ChannelSettingHandler>,
    private val reporter: UsageReporter) : InstallRequestHandler {

    /**
     * Daemon timer (second argument true), so a pending check does not keep the JVM alive. It is
     * created before init schedules work on it.
     */
    private val timer = Timer(strings[5], true)
    /**
     * emit(stateSignal) is called in update's finally block, so observers of states hear about
     * every update attempt, whether it succeeded, failed or was cancelled.
     */
    private val stateSignal = Signal<Unit>()
    val states: Observable<Unit>
        get() = stateSignal.asObservable()

    /**
     * Property initializers and init blocks run in textual order. While this block runs,
     * pathSignal, itemSignal and lock below are not yet assigned, even though the listeners
     * already receive this.
     */
    init {
        stateStore.changes().subscribe(StateChangeListener(this))
        operations.events().subscribe(OperationListener(this))

        // 3600000 ms is one hour. It is used both as the first delay and as the period, so the
        // first UpdateCheckTask runs an hour after construction.
        val interval = 3600000L
        timer.scheduleAtFixedRate(UpdateCheckTask(this), interval, interval)

        states.subscribe(StateObserver(this))
    }

    private val pathSignal = Signal<fR>()
    val paths: Observable<fR>
        get() = pathSignal.asObservable()

    private val itemSignal = Signal<ItemChange>()
    val items: Observable<ItemChange>
        get() = itemSignal.asObservable()

    /**
     * Serializes saveList and storePreference, so their settings and preference writes from
     * different threads do not interleave.
     */
    private var lock = ReentrantLock()

    fun publish(event: UpdateEvent) {
        stateStore.publish(event)
    }

    /**
     * Creates an indeterminate progress and queues the action on the state store. The
     * ProgressActionTask receives both, so the action runs with the store's ToolState and the
     * progress.
     */
    fun runWithProgress(title: String, action: (ToolState, Progress) -> Unit) {
        val progress = progressFactory.create(strings[124], ProgressMode.INDETERMINATE)

        stateStore.update(ProgressActionTask(this, action, progress))
    }

    /**
     * Serializes the current state with the operation manager, so the result can reflect
     * operations that are still running.
     */
    fun getCurrentPath(): fR {
        return stateProvider.current().toJson(operations)
    }

    fun toolCount(): Int =
        stateProvider.current().countFound()

    /**
     * Two lookups must both succeed: first the channel for entry, then the install inside it that
     * matches installJson. Each miss is logged with the raw JSON and shown to the user as an
     * error.
     */
    fun runInstall(entry: fR, installJson: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            W7.i.d(strings[50] + entry)
            notifier.error(strings[58])
            return
        }

        val install = channel.findInstall(installJson)
        if (install == null) {
            W7.i.d(strings[116] + installJson)
            notifier.error(strings[130])
            return
        }

        W7.i.b(strings[8] + install.label())
        (Dispatcher::submit)(ActionRunner2(this, install))
    }

    fun updateProject(entry: fR, project: fR) {
        runWithProgress(strings[35], ProjectItemTask(this, entry, project))
    }

    /**
     * The channel's current install needs a new operation from the operation manager. A null
     * progress means none was started, so the user sees an error that includes supportHint() and
     * nothing is submitted.
     */
    fun installTool(entry: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        val install = channel.current()
        W7.i.b(strings[88] + install.label())
        val progress = operations.start(install, strings[135], ProgressMode.INDETERMINATE)
        if (progress == null) {
            val name = install.build().displayName()
            val error = strings[133] + name + strings[118] + supportHint()
            W7.i.d(error + ' ' + install)
            notifier.error(error)
            return
        }
        else {
            Dispatcher.submit(InstallItemTask(this, channel, progress))
        }
    }

    fun queueInstall(entry: fR) {
        runWithProgress(strings[108], InstallTask(this, entry))
    }

    /**
     * Rolling back needs at least preferences' rollbackDepth installs in the channel and a
     * non-null previous build. For example, with a depth of 2 and only one install, the error
     * branch runs.
     */
    fun rollback(entry: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        val current = channel.current()
        val installs = channel.installs()
        W7.i.b(strings[111] + channel.current().label())

        val target = channel.current()
        val previous = channel.previous()

        // The files of the current install are deleted before any operation is started. Later
        // failures are reported to the reporter, but the deleted files stay gone.
        if (installs.size >= preferences.current().rollbackDepth() && previous != null) {
            val name = current.build().displayName()
            try {
                FileUtils.delete(target.installPath(), true)
            }
            catch (e: Throwable) {
                W7.i.c(strings[36] + target + ' ' + e.message + strings[19])
                notifier.error(strings[29] + name + ' ' + e.message)
                reporter.reportRollback(channel.id(), target.buildNumber(), previous.buildNumber(), strings[11])
                return
            }

            val progress = operations.start(current, strings[113], ProgressMode.INDETERMINATE)

            if (progress == null) {
                val error = strings[102] + name + strings[118] + supportHint()
                W7.i.d(error + installs.last())
                notifier.error(error)
                reporter.reportRollback(channel.id(), target.buildNumber(), previous.buildNumber(), strings[11])
                return
            }

            // The rest of the rollback, switching to previous, runs in LoadTask on the dispatcher
            // with the started progress.
            Dispatcher.submit(LoadTask(this, target, progress, channel, previous))
        }
        else {
            W7.i.d(strings[103])
            notifier.error(strings[120])
        }
    }

    /**
     * Rather than installing now, records the channel's available update build in the channel
     * settings through pinVersion.
     */
    fun selectUpdate(entry: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        val offer = channel.findUpdate()
        if (offer == null) {
            notifier.error(strings[51])
            return
        }

        pinVersion(channel, offer.build())
    }

    fun open(entry: fR) {
        runWithProgress(strings[62], ItemOpenHandler(this, entry))
    }

    fun launch(entry: fR) {
        runWithProgress(strings[95], ItemLaunchHandler(this, entry))
    }

    fun checkForUpdates() {
        W7.i.b(strings[12])
        runWithProgress(strings[83], ServiceStarter(this))
    }

    /**
     * Hands the flag to ConfigureAction2 on the dispatcher, so the caller returns before the
     * setting is applied.
     */
    fun setAutoUpdate(enabled: Boolean) {
        Dispatcher.submit(ConfigureAction2(this, enabled))
    }

    /**
     * Resolves which tool opens a project, in this order. First the channel named by two fields of
     * the request's arguments, then the tool index by a third field. Then descriptors whose tool
     * id matches the arguments' build. Last, the first of the project's recent tools that still
     * has a channel. The project path must exist on disk before any of this is tried.
     */
    fun openProject(project: fR, request: fR) {
        val state = stateProvider.current()
        val projectEntry = state.findProject(project)
        if (projectEntry == null) {
            W7.i.d(strings[131] + project)
            notifier.error(strings[93])
            return
        }

        val path = projectEntry.project.path()
        if (! File(path).exists()) {
            W7.i.d(strings[74] + path)
            notifier.error(strings[78] + path + strings[53])
            return
        }

        val arguments = toObject(request.a(strings[154]))
        val channel = state.findChannel(getString(arguments.a(strings[6])), getString(arguments.a(strings[90])))
        var tool = channel?.current() ?: findByChannel(installer.toolIndex(), getString(arguments.a(strings[14])))

        if (tool == null) {
            // This preference update is queued before the fallback search. It happens whenever no
            // tool came from the arguments, even if no tool is found in the end.
            preferences.update(ApplyVersionTask(projectEntry))
            val matching = filterByToolId(state.descriptors, BuildDescriptor(arguments).toolId())
            if (matching.isEmpty()) {
                // Fall back to the first recently used tool that is still installed
                for (recent in projectEntry.project.recentTools()) {
                    val found = state.findChannel(recent.toolId(), recent.channelId())
                    if (found != null) {
                        tool = found.current()
                        break
                    }
                }
            }
            else {
                tool = matching[0]
            }
        }

        if (tool == null) {
            W7.i.d(strings[91] + project)
            notifier.error(strings[16])
            return
        }

        W7.i.b(strings[127] + path + " " + tool.label())
        Dispatcher.submit(ApplyChannelTask(this, tool, path))
    }

    /**
     * The channel lookup happens outside the lock, and only the settings write is serialized.
     */
    fun saveList(entry: fR, values: fQ) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        lock.lock()
        try {
            settingsStore.update(channel.settingsKey(), ItemListCollector(this, channel, values))
        }
        finally {
            lock.unlock()
        }
    }

    fun storePreference(values: fQ, key: String) {
        lock.lock()
        try {
            preferences.update(EntryWriter(this, key, values))
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * settingsStore.apply may throw. In that case the user gets the message and ItemNotifyTask is
     * not submitted.
     */
    fun applySettings(entry: fR, settings: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        try {
            settingsStore.apply(channel.current(), settings)
        }
        catch (e: Throwable) {
            val error = strings[66] + e.message
            notifier.error(error)
            W7.i.b(error)
            return
        }

        W7.i.a(strings[55] + channel.build() + strings[155] + settingsStore)
        val install = channel.current()
        Dispatcher.submit(ItemNotifyTask(this, install))
    }

    /**
     * External or busy channels are skipped silently, with no notifier message. Hooks are only
     * told through OptionalFieldSetter after the store update succeeded.
     */
    fun setSettingValue(entry: fR, value: String) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[152])
            return
        }

        if (channel.isExternal() || channel.isBusy()) {
            return
        }

        try {
            settingsStore.update(channel.settingsKey(), ValueSetterTask(value))
        }
        catch (e: Throwable) {
            notifier.error(strings[92] + e.message)
            W7.i.b(strings[104] + channel.build() + strings[84] + e.message)
            return
        }

        forEachHook(OptionalFieldSetter(channel))
    }

    /**
     * Each ChannelSettingHandler reads its own key from settings and applies it to the current
     * install. A throwing handler is logged and does not stop the rest. CHANNEL_SETTINGS_UPDATED
     * is published after every handler, whatever the outcome.
     */
    fun updateChannelSettings(entry: fR, settings: fR) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        W7.i.b(strings[37] + channel.build() + strings[49] + settings)
        settingHandlers.forEach { handler ->
            val key = handler.key()
            val node = settings.a(key)
            if (node == null || node.d()) {
                W7.i.a(strings[153] + key)
                val prefix = strings[9] + key + ':'

                try {
                    handler.apply(toObject(node), channel.current())
                }
                catch (e: Throwable) {
                    W7.i.d(e, prefix + e.message)
                }
            }
        }

        publish(UpdateEvent.CHANNEL_SETTINGS_UPDATED)
    }

    fun openWith(entry: fR, options: LaunchOptions) {
        val channel = stateProvider.current().find(entry)
        if (channel == null) {
            notifier.error(strings[139])
            return
        }

        ToolLauncher.launch(channel, options)
    }

    /**
     * Resets the schedule first, then gives every non-external channel's current install to the
     * hooks under a hidden progress. The progress is finished in finally, so it ends even when the
     * logging step throws.
     */
    fun refreshAll() {
        schedule.reset()
        val channels = stateProvider.current().channels
        if (channels.isEmpty()) {
            return
        }

        W7.i.b(strings[26])
        for (channel in channels) {
            if (channel.isExternal()) {
                continue
            }

            // A null progress means no operation could start for this install, for example while
            // another one is running on it. That channel is skipped and the others still run.
            val progress = operations.start(channel.current(), strings[73], ProgressMode.HIDDEN)
            if (progress == null) {
                W7.i.d(strings[47] + channel.current() + strings[21])
                continue
            }

            val install = channel.current()
            W7.i.a(strings[46] + install.homeDir())

            try {
                forEachHook(WriteStepTask(install))
                W7.i.a(strings[64] + install)
                W7.i.a(strings[3])
            }
            catch (e: Throwable) {
                W7.i.d(e, strings[67] + install + e.message)
                W7.i.a(strings[10])
            }
            finally {
                progress.finish()
            }
        }

        W7.i.b(strings[114])
    }

    /**
     * True only when the static ToolRegistry does not already contain the build's tool id.
     */
    override fun canInstall(build: BuildDescriptor): Boolean {
        return ! ToolRegistry.contains(build.toolId())
    }

    /**
     * Resolves the build, installs it and writes default settings with the flag false.
     * installer.cleanup() and progress.finish() run in finally, so they also run on the early
     * return after a failure. A failure to resolve returns before any progress exists.
     */
    override fun install(build: BuildDescriptor) {
        val resolved = try {
            installer.resolve(build)
        }
        catch (e: Throwable) {
            notifier.error(e.message ?: e.toString())
            return
        }

        val offer = UpdateOffer(resolved, build, null)

        val progress = progressFactory.create(strings[23], ProgressMode.INDETERMINATE)
        try {
            writeDefaultSettings(downloadAndInstall(offer, progress), VersionInfo(objectOf()), false)
        }
        catch (e: Throwable) {
            W7.i.d(e.message ?: e.toString())
            notifier.error(e.message ?: e.toString())
            return
        }
        finally {
            installer.cleanup()
            progress.finish()
        }
    }

    /**
     * Writes the flag into the settings of every installation the installer lists, one update per
     * install.
     */
    fun setAllFlags(value: Boolean) {
        for (install in installer.installations()) {
            settingsStore.update(install.settingsKey(), ItemFlagSetter(value))
        }
    }

    /**
     * Builds settings from the build. When version compares greater than the build's platform
     * version, the builder is capped to that platform version. Otherwise the settings keep what
     * fromBuild produced.
     */
    fun writeDefaultSettings(tool: ToolInstall, version: VersionInfo, flag: Boolean) {
        val toolVersion = tool.build().platformVersion()
        val builder = SettingsBuilder.fromBuild(tool.build())
        if (version > toolVersion) {
            builder.limitVersion(toolVersion)
        }

        val settings = builder.build()
        settingsStore.update(tool.settingsKey(), ValueSetterDelegate(settings, flag))
    }

    /**
     * The notice goes to the installer's queue and not straight to the notifier, so it is shown
     * whenever ErrorNotifyTask runs there.
     */
    fun enqueueNotice(message: String) {
        installer.enqueue(ErrorNotifyTask(this, message))
    }

    /***
     * Calls [action] for each install hook; a failing hook is logged and skipped.
     */
    private fun forEachHook(action: (InstallHook) -> Unit) {
        // The catch is of Throwable, so Errors from a hook are swallowed too and the caller never
        // sees any hook failure.
        for (hook in hooks) {
            try {
                action(hook)
            }
            catch (e: Throwable) {
                W7.i.c(e, hook.name() + strings[22] + e.message)
            }
        }
    }

    /***
     * Downloads and installs an offer.
     * @param skipHooks when true, hooks and preferences are not told about the new install.
     * @return The installed tool.
     */
    private fun downloadAndInstall(offer: UpdateOffer, progress: Progress, skipHooks: Boolean = false): ToolInstall {
        // fail must never return, since the if branch gives no value while the function must
        // return a ToolInstall.
        W7.i.b(strings[141] + offer.summary())
        val download = operations.startDownload(offer, progress)
        if (download == null) {
            val name = offer.build().displayName()
            fail(strings[101] + name + strings[129] + supportHint())
        }
        else {
            W7.i.a(strings[0] + offer)
            // installer.install returns a pair, and only its first part, the install, is used
            // here.
            val install = installer.install(offer, download, hooks).first
            W7.i.a(strings[41] + offer + strings[121])
            // With skipHooks set, as in a cross-tool update, hooks and preferences are skipped
            // here. The tracker, the install actions and the info notice still run.
            if (! skipHooks) {
                forEachHook(ItemAddedTask(install))
                preferences.update(ItemPostTask(install))
            }

            tracker.onInstalled(install)
            runInstallActions(install, progress)
            notifier.info(offer.build().displayName() + strings[147])
            return install
        }
    }

    /**
     * Finds the tool matching [name], preferring tools of the given group.
     */
    fun findTool(key: String, name: String, groupId: String?): ToolInstall {
        // Candidates from projects of groupId come first, followed by every descriptor. The first
        // candidate whose manifest lists name therefore wins, so group tools take priority, and a
        // tool may appear twice.
        val candidates = ArrayList<ToolInstall>()

        if (groupId != null) {
            val state = stateProvider.current()
            for (projectEntry in state.projectEntries) {
                if (projectEntry.project.groupId() == groupId) {
                    val launchInfo = projectEntry.project.launchInfo()

                    val channel = state.findChannel(getString(launchInfo.a(strings[15])), getString(launchInfo.a(strings[38])))
                    if (channel != null)
                        candidates.add(channel.current())
                }
            }
        }

        candidates.addAll(stateProvider.current().descriptors)

        val tool = findByName(candidates, name)
        if (tool == null) {
            fail(strings[82] + name + '\'')
        }

        W7.i.a(strings[128] + key + strings[61] + tool.label())
        // If the found tool is the group's first candidate, it is returned as is. Otherwise the
        // earliest candidate with the same tool id is returned, which can be an entry listed
        // before it.
        if (groupId != null && candidates[0] == tool) {
            return tool
        }

        val matching = filterByToolId(candidates, tool.toolId())
        if (matching.isNotEmpty()) {
            val preferred = matching[0]
            W7.i.a(strings[68] + preferred.label())
            return preferred
        }

        return tool
    }

    /***
     * Returns the first tool whose manifest lists [name], ignoring case.
     */
    private fun findByName(tools: List<ToolInstall>, name: String): ToolInstall? {
        // Each manifest is read as an object, and one array in it holds the accepted names.
        // Comparison ignores case, so "Foo" matches "foo".
        for (tool in tools) {
            val manifest = tool.manifest()
            val section = toObject(manifest.a(strings[94]))
            val names = section.a(strings[119])

            for (node in toArray(names)) {
                if (name.equals(getString(node), true)) {
                    return tool
                }
            }
        }

        return null
    }

    private fun delete(tool: ToolInstall, progress: Progress) {
        // UninstallDoneTask is passed as the callback and runs once the installer has finished
        // deleting the tool.
        installer.delete(tool, progress, UninstallDoneTask(this, tool))
    }

    private fun uninstallTool(tool: ToolInstall, progress: Progress) {
        installer.uninstall(tool, progress)
    }

    private fun installPlugins(tools: List<ToolInstall>, paths: List<String>, progress: Progress) {
        // Each path string becomes a File in the same order before the installer receives it.
        // ItemHandler handles the results.
        installer.installPlugins(tools, progress, ArrayList<File>().apply { for (path in paths) { add(File(path)) } }, ItemHandler(this))
    }

    /***
     * Installs an offer for the same tool over the current install.
     */
    private fun updateInPlace(channel: ToolChannel, offer: UpdateOffer, progress: Progress, automatic: Boolean, manual: Boolean = false) {
        // The start of the update is reported before installing. Whatever install throws decides
        // the result reported in the catch.
        val result = try {
            reporter.reportUpdate(strings[65], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), manual = manual, automatic = automatic)
            installer.install(offer, progress, hooks)
        }
        catch (e: Throwable) {
            // A failure while the progress is not cancelled is reported with the failure code and
            // logged. The user only sees an error when the update was not automatic. A cancelled
            // progress is reported with its own code and shows nothing.
            if (! progress.isCancelled()) {
                reporter.reportUpdate(strings[13], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), strings[11], manual, automatic)
                W7.i.d(strings[85] + e.message)
                if (automatic) {
                    return
                }

                notifier.error(e.message ?: e.toString())
                return
            }

            reporter.reportUpdate(strings[13], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), strings[140], manual, automatic)
            return
        }

        val install = result.first
        val stats = result.second
        W7.i.a(strings[36] + offer + strings[147])

        // The steps after a successful install run in a fixed order: store the offer's settings,
        // tell the hooks, tell the tracker, then run install actions. The final report carries the
        // install statistics as text.
        settingsStore.update(offer.settingsKey(), ItemDownloadTask(offer))
        forEachHook(ItemUpdateTask(install, channel))
        tracker.onUpdated(install)
        runInstallActions(install, progress)

        reporter.reportUpdate(strings[13], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), strings[136], manual, automatic, stats.toString())
        notifier.info(offer.build().displayName() + strings[147])
    }

    /**
     * Failures inside the settings write are only logged, so the install still counts as done.
     * Failures in downloading or installing are split into cancelled and failed reports, and only
     * a failure is shown to the user. installer.cleanup() always runs.
     */
    private fun installNew(offer: UpdateOffer, progress: Progress, source: String, automatic: Boolean = false) {
        try {
            reporter.reportInstall(strings[65], progress.id(), offer.build().toolId(), source, offer.build().version(), automatic)
            val install = downloadAndInstall(offer, progress)

            val settings = SettingsBuilder.fromBuild(install.build()).build()
            try {
                settingsStore.update(offer.settingsKey(), ItemRemovalTask2(this, settings))
                reporter.reportInstall(strings[13], progress.id(), offer.build().toolId(), source, offer.build().version(), automatic, strings[136])
            }
            catch (e: Throwable) {
                W7.i.d(e, strings[77])
            }
        }
        catch (e: Throwable) {
            W7.i.d(e, strings[115])
            if (progress.isCancelled()) {
                reporter.reportInstall(strings[13], progress.id(), offer.build().toolId(), source, offer.build().version(), automatic, strings[140])
                return
            }

            reporter.reportInstall(strings[13], progress.id(), offer.build().toolId(), source, offer.build().version(), automatic, strings[11])
            notifier.error(e.message ?: e.toString())
            return
        }
        finally {
            installer.cleanup()
        }
    }

    /**
     * Uninstalls the current install of a channel.
     * @param silent when true, nothing is reported.
     */
    private fun removeOld(channel: ToolChannel, progress: Progress, silent: Boolean = false) {
        // Uninstall actions and UpdateStartTask hooks run before the files are removed. On an
        // uninstall error the method returns early, so preferences, UpdateFinishTask hooks and the
        // tracker are not updated.
        val install = channel.current()
        runUninstallActions(install, progress)
        forEachHook(UpdateStartTask(install))

        try {
            uninstallTool(install, progress)
        }
        catch (e: Throwable) {
            W7.i.c(e, strings[117] + channel.build().displayName() + " " + e.message)
            if (! silent) {
                reporter.reportUninstall(channel.id(), channel.build().version(), strings[11], channel.isExternal())
            }

            // The exception message is preferred. Only when it is null does the user see a text
            // built from the build's display name.
            val message = e.message ?: strings[133] + channel.build().displayName()
            notifier.error(message)
            return
        }

        preferences.update(UpdateDoneTask(channel))
        if (! silent) {
            reporter.reportUninstall(channel.id(), channel.build().version(), strings[136], channel.isExternal())
        }

        forEachHook(UpdateFinishTask(install))
        tracker.onRemoved(install)
    }

    private fun runInstallActions(tool: ToolInstall, progress: Progress) {
        // Per-action settings come from one key of the install's stored settings. toObject
        // receives null when nothing is stored.
        val settings = settingsStore.read(tool.settingsKey())
        val actionSettings = toObject(settings?.a(strings[76]))
        val actions = tool.build().installActions()
        runActions(ActionKind.Install, actions, actionSettings, progress, tool)
    }

    private fun runUninstallActions(tool: ToolInstall, progress: Progress) {
        val settings = settingsStore.read(tool.settingsKey())
        val actionSettings = toObject(settings?.a(strings[33]))
        val actions = tool.build().uninstallActions()
        runActions(ActionKind.Uninstall, actions, actionSettings, progress, tool)
    }

    /**
     * Runs each action through the hooks and applies its steps, using a temporary directory
     * that is removed afterwards. Actions switched off in [settings] are skipped.
     */
    private fun runActions(kind: ActionKind, actions: List<InstallAction>, settings: fR, progress: Progress, tool: ToolInstall) {
        for (original in actions) {
            // Only actions for which isRemoved holds are checked. Their enabled flag falls back to
            // enabledByDefault, so an action with no stored flag is skipped only when its default
            // is off.
            if (isRemoved(settings, original.key())) {
                val actionSettings = toObject(settings.a(original.key()))
                if (! getBoolean(actionSettings.a(strings[132]), original.enabledByDefault())) {
                    W7.i.b(kind.toString() + strings[28] + original.key() + strings[137] + (if (original.enabledByDefault()) strings[125] else strings[52]))
                    continue
                }
            }

            if (original.hasMessage()) {
                progress.setText(original.message(), false)
            }

            val tempDir = Files.createTempDirectory(strings[80]).toFile()
            var action = original
            var prepared = true

            // Each hook receives the action returned by the previous one, so hooks chain. A hook
            // that fails clears prepared. For a required action the throwable is rethrown here,
            // before the try below is entered.
            for (hook in hooks) {
                try {
                    action = hook.before(kind, tool, action, tempDir)
                }
                catch (e: Throwable) {
                    W7.i.d(e, strings[151] + e.message)
                    prepared = false
                    if (action.isRequired()) {
                        throw e
                    }
                }
            }

            try {
                // When preparation failed for an optional action, its steps are skipped and only a
                // warning is logged, but the after hooks still run.
                if (! prepared) {
                    W7.i.c(strings[60] + action.key() + strings[2])
                }
                else {
                    for (originalStep in action.steps()) {
                        var step = originalStep
                        for (hook in hooks) {
                            // Steps are chained through the hooks just like actions. An exception
                            // from beforeStep is not caught here and leaves the step loop.
                            step = hook.beforeStep(kind, tool, action, step, tempDir)
                        }

                        try {
                            try {
                                // An empty target means the source is installed as a plugin.
                                // Otherwise the file is copied, and a relative target is resolved
                                // against the home dir. For example, "bin/x" becomes
                                // homeDir/bin/x, while "/opt/x" is used as given.
                                if (step.target().isEmpty()) {
                                    installer.pluginInstaller(tool).install(step.resolveSource(tempDir.path), true, true, step.mode())
                                }
                                else {
                                    val targetFile = File(step.target())
                                    val destination = if (! targetFile.isAbsolute) tool.homeDir().resolve(targetFile) else targetFile
                                    FileCopier.copy(destination, step.resolveSource(tempDir.path), tool.homeDir(), step.mode())
                                }
                            }
                            catch (e: Throwable) {
                                W7.i.b(strings[57] + action.key() + ' ' + e.message)
                                // Step errors only stop the action when it is required. For an
                                // optional action the next step still runs.
                                if (action.isRequired()) {
                                    throw e
                                }
                            }
                        }
                        finally {
                            // afterStep runs for each hook even when the step failed or was
                            // rethrown.
                            for (hook in hooks) {
                                hook.afterStep(kind, tool, action, step, tempDir)
                            }
                        }
                    }
                }
            }
            finally {
                for (hook in hooks) {
                    hook.after(kind, tool, action, tempDir)
                }

                // The temp dir is deleted after the after hooks, so hooks can still read it.
                tempDir.deleteRecursively()
            }
        }
    }

    /**
     * Updates a channel to an offer; an offer for another tool is installed next to it and
     * takes over its settings before the old install is removed.
     * @param automatic when true, errors of an in-place update are not shown.
     */
    fun update(channel: ToolChannel, offer: UpdateOffer, progress: Progress, automatic: Boolean, manual: Boolean = false) {
        try {
            W7.i.a(strings[44] + offer)
            if (offer.build().toolId() == channel.id()) {
                // The return still runs the finally block, so cleanup, the state signal and
                // progress.finish() happen for in-place updates too.
                updateInPlace(channel, offer, progress, automatic)
                return
            }

            reporter.reportUpdate(strings[99], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), manual = manual, automatic = automatic)
            // The usage count is read before anything changes, because removeOld updates
            // preferences for the old channel.
            val count = preferences.current().usageCount(channel.id(), channel.channelKey())
            val install = downloadAndInstall(offer, progress, true)

            forEachHook(ItemAttachAction(install, channel))

            val settings = settingsStore.read(channel.settingsKey())
            if (settings != null && ! isEmptyNode(settings)) {
                W7.i.b(strings[138])
                settingsStore.write(install.settingsKey(), settings)
            }
            else {
                writeDefaultSettings(install, VersionInfo(objectOf()), preferences.current().keepSettings())
            }

            removeOld(channel, progress, true)
            preferences.update(PostUpdateTask(install, count))

            reporter.reportUpdate(strings[70], progress.id(), offer.build().toolId(), channel.build().version(), offer.build().version(), strings[39], manual, automatic)
        }
        catch (e: Throwable) {
            // Only cross-tool failures are reported here, because updateInPlace reports its own.
            // No notifier error is shown on this path.
            if (offer.build().toolId() != channel.id()) {
                if (! progress.isCancelled()) {
                    reporter.reportUpdate(strings[13], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), strings[48], manual, automatic)
                    return
                }

                reporter.reportUpdate(strings[13], progress.id(), channel.current().toolId(), channel.build().version(), offer.build().version(), strings[112], manual, automatic)
            }
            return
        }
        finally {
            installer.cleanup()
            emit(stateSignal)
            progress.finish()
        }
    }

    /**
     * Copies the channel's current settings, sets the target version and stores them under the
     * install's key. Any failure is only logged, so the caller gets no error.
     */
    private fun pinVersion(channel: ToolChannel, build: BuildDescriptor) {
        val prefix = strings[75]

        try {
            val install = channel.current()
            W7.i.b(strings[106] + build.description())
            val builder = SettingsBuilder.fromJson(channel.settings())
            builder.setVersion(build.version())

            val settings = builder.build()
            settingsStore.update(install.settingsKey(), ValueSetterFlag(settings))
            reporter.reportChannelChange(install.toolId(), channel.build().version(), build.version())
        }
        catch (e: Throwable) {
            W7.i.d(e, prefix + e.message)
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table
        init {
            // The table has 156 slots, and every slot stays an empty string until the loop fills
            // it.
            val decoded = Array(156) { "" }
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk uses a fixed length. After that, the character right after each
            // chunk gives the next chunk's length, read as its char code.
            var chunkLength = 11
            var index = -1
            var key = 43
            var lastBlob = false
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }

                if (lastBlob) {
                    break
                }

                // After the first blob, the loop switches once to a second blob with its own first
                // length and key. lastBlob ends the loop after that blob.
                blob = ""
                blobLength = blob.length
                chunkLength = 9
                index = -1
                key = 51
                lastBlob = true
            }
            strings = decoded
        }

        /**
         * Keeps the input order. A null toolId matches only tools whose toolId() is also null.
         */
        fun filterByToolId(tools: List<ToolInstall>, toolId: String?): List<ToolInstall> =
            tools.filter { it.toolId() == toolId }

        private fun toChars(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                // Only strings of length one get this extra XOR on their single character, before
                // decode applies its masks.
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 8 uses the same mask as
                // position 1. Each char is XORed with key XOR mask.
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 101
                    2 -> 105
                    3 -> 124
                    4 -> 66
                    5 -> 118
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning means that equal results share one String instance.
            return String(chars).intern()
        }
    }
}
