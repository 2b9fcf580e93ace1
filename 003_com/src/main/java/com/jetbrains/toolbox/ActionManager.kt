/*
 * ActionManager carries out user-requested and scheduled actions on installed tool channels:
 * switching versions, uninstalling, rolling back, pinning and applying updates, migrating a
 * channel to another tool, and opening projects. Most public methods take a fresh snapshot from
 * project2, look up a channel by its fR key, call state.showError when the lookup fails, and then
 * do the work either on the project queue through submitAction or through BackgroundTasks.launch.
 * Install, update and uninstall paths run product hooks through runHookSteps, notify every
 * ActionHandlerBase in settingsRecords, persist changes to registry and settingsStore, and report
 * to repository and analytics. Shared state is limited to three change signals, an hourly timer
 * and operationLock.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File
import java.nio.file.Files
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Besides its own actions, it implements SessionHandler: accepts filters incoming requests by
 * toolId and handle installs the resolved product with auto-update off.
 */
class ActionManager(
    private val project: UpdateChecker,
    private val tracker: EntryFilter,
    private val log: ToolboxInstallManager,
    private val config: Config,
    private val store: ItemsManager,
    private val project2: AppContext,
    private val state: Notifier,
    private val progressFactory: RequestOptions,
    private val manager: TaskRegistry,
    private val registry: LocalFileStore,
    private val settingsStore: SettingsStore,
    private val tasks: SessionManager2,
    private val controller: FileActionHandler,
    private val settingsRecords: List<ActionHandlerBase>,
    private val repository: FileOperations,
    private val installers: List<DescriptorProvider>,
    private val analytics: ActionFacade
) : SessionHandler {
    /**
     * The second constructor argument makes the timer thread a daemon, so a pending hourly run
     * does not keep the JVM alive.
     */
    private val refreshTimer = Timer(strings[81], true)

    /**
     * Fired whenever project reports a change and at the end of every upgradeChannel call; the
     * subscription in init turns each fire into a targetSignal emission of the current
     * selectedItem.
     */
    private val lifecycleSignal = ChangeNotifier<Unit>()
    val lifecycleEvent: EventStream<Unit> get() = lifecycleSignal.stream()

    /**
     * The lambdas below reference targetSignal and progressSignal, which are declared and
     * initialized after this block, so they may only run after construction has finished; the
     * timer's first run is one interval away.
     */
    init {
        project.changes().subscribe {
            lifecycleSignal.fire()
        }

        manager.changes().subscribe {
            progressSignal.emit(it)
        }

        // Re-check every hour.
        val interval = 3600000L
        // Fixed-rate scheduling with the same delay and period, so the first run happens one hour
        // after construction rather than immediately.
        refreshTimer.scheduleAtFixedRate(ScheduledUpdateTask(this), interval, interval)
        lifecycleEvent.subscribe {
            targetSignal.emit(selectedItem)
        }
    }

    private val targetSignal = ChangeNotifier<fR>()
    val targetEvent: EventStream<fR> get() = targetSignal.stream()

    private val progressSignal = ChangeNotifier<ResourcePair>()
    val progressEvent: EventStream<ResourcePair> get() = progressSignal.stream()

    /**
     * Held only by registerTargetListener and updateSettings; the other registry and settingsStore
     * writes in this class do not take it.
     */
    private val operationLock = ReentrantLock()

    fun postEvent(updateReason: UpdateReason) = project.checkForUpdates(updateReason)

    /**
     * The progress controller is created on the caller's thread, but the snapshot is taken only
     * when the queued job runs, so b sees the state current at execution time; finally guarantees
     * the controller is finished even when b throws.
     */
    fun submitAction(s: String, b: (ProjectState, ProgressController) -> Unit) {
        val operation = progressFactory.create(strings[145], InstallState.INDETERMINATE)

        project.submit {
            try {
                b(project2.snapshot(), operation)
            } finally {
                operation.finish()
            }
        }
    }

    /**
     * Recomputed on every read from a new snapshot, so two reads can differ if the state changed
     * in between.
     */
    val selectedItem: fR get() = project2.snapshot().describe(manager)

    val stateCount: Int get() = project2.snapshot().count()

    /**
     * Resolves in two stages, channel by r and then a version of that channel by r1; either miss
     * shows its own error and stops, and only a full match launches repository.updated in the
     * background.
     */
    fun activateVersion(r: fR, r1: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            W7.i.d(strings[106] + r)
            state.showError(strings[55])
            return
        }
        val o = m.versionFor(r1)
        if (o == null) {
            W7.i.d(strings[49] + r1)
            state.showError(strings[123])
            return
        }

        W7.i.b(strings[3] + o.label())
        (BackgroundTasks::launch).invoke {
            repository.updated(o)
        }
    }

    /**
     * The queued job ignores the snapshot it receives because activateVersion takes its own fresh
     * snapshot when it runs.
     */
    fun requestVersionSwitch(r: fR, r1: fR) {
        submitAction(strings[28]) { _, _ ->
            activateVersion(r, r1)
        }
    }

    /**
     * Runs the same removal path as removeTarget, completeInstall on the installed version, but
     * with a progress registered in manager on the caller's thread; when register returns null the
     * work is refused and an error naming the product with a timestamp is shown.
     */
    fun installTarget(r: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }
        val o = m.installed()

        W7.i.b(strings[10] + o.label())
        val mq = manager.register(o, strings[75], InstallState.INDETERMINATE)
        if (mq == null) {
            val s = o.product().name()
            val s1 = strings[32] + s + strings[80] + Timestamp.current()
            W7.i.d(s1 + ' ' + o)
            state.showError(s1)
            return
        }

        BackgroundTasks.launch {
            try {
                completeInstall(m, mq)
            } finally {
                mq.finish()
            }
        }
    }

    /**
     * Queued variant of the removal: if the channel has disappeared by the time the job runs it
     * returns silently, with no error shown.
     */
    fun removeTarget(r: fR) {
        submitAction(strings[144]) { snapshot, progress ->
            val channel = snapshot.findChannel(r) ?: return@submitAction
            completeInstall(channel, progress)
        }
    }

    /**
     * A rollback is allowed only when the channel has at least rollbackThreshold previous versions
     * and a rollbackTarget exists; for example, with a threshold of 2 and a single previous
     * version the code falls through to the final error.
     */
    fun retryTarget(r: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }
        val o = m.installed()
        val list = m.previousVersions()

        W7.i.b(strings[88] + m.installed().label())

        val o3 = m.installed()
        val o4 = m.rollbackTarget()

        if (list.size >= settingsStore.current().rollbackThreshold() && o4 != null) {
            val s = o.product().name()

            try {
                // The current install directory is deleted before any progress is registered; a
                // deletion failure shows an error, reports the rollback as failed and stops.
                FileRemover.sanitizer.removeDirectory(o3.installPath(), true)
            } catch (e: Throwable) {
                W7.i.c(strings[45] + o3 + ' ' + e.message + strings[117])
                state.showError(strings[82] + s + ' ' + e.message)
                analytics.reportRollback(m.toolId(), o3.version(), o4.version(), strings[154])
                return
            }

            val mq = manager.register(o, strings[116], InstallState.INDETERMINATE)
            if (mq == null) {
                val s1 = strings[83] + s + strings[80] + Timestamp.current()
                W7.i.d(s1 + list.first())
                state.showError(s1)
                analytics.reportRollback(m.toolId(), o3.version(), o4.version(), strings[154])
                return
            }

            // The rollback target is finished through runInstallStep, and the registered progress
            // is finished whether or not that step throws.
            BackgroundTasks.launch {
                try {
                    runInstallStep(o4, mq)
                } finally {
                    mq.finish()
                }
            }
            return
        }

        W7.i.d(strings[105])
        state.showError(strings[125])
    }

    /**
     * Nothing is downloaded here: the channel's release filter is rewritten through
     * updateChannelRecord to pin the version of the available update.
     */
    fun reinstallTarget(r: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }

        val of = m.availableUpdate()
        if (of == null) {
            state.showError(strings[9])
            return
        }

        updateChannelRecord(m, of.info())
    }

    /**
     * Queued update that does nothing when the channel or its available update is gone at run
     * time; it passes silent=false and reports the update as forced.
     */
    fun updateTarget(r: fR) {
        submitAction(strings[149]) { snapshot, progress ->
            val channel = snapshot.findChannel(r) ?: return@submitAction
            val update = channel.availableUpdate() ?: return@submitAction
            runUpdate(channel, update, progress, false, true)
        }
    }

    /**
     * Only flips the enabled flag in the channel's registry entry; no files or handlers are
     * touched.
     */
    fun disableTarget(r: fR) {
        submitAction(strings[13]) { snapshot, _ ->
            val channel = snapshot.findChannel(r) ?: return@submitAction
            registry.update(channel.settingsKey()) {
                it.setEnabled(false)
            }
        }
    }

    /**
     * Passes every installed version and an empty extra-path list, so prepareFiles works on
     * installed versions only.
     */
    fun refreshAll() {
        W7.i.b(strings[124])
        submitAction(strings[92]) { snapshot, progress ->
            prepareFiles(snapshot.installedVersions(), emptyList(), progress)
        }
    }

    fun setAutoUpdateEnabled(z: Boolean) {
        BackgroundTasks.launch {
            applyGlobalUpdateFlag(z)
        }
    }

    /**
     * Picks a version to open the project with, in order: the channel named inside r1, then
     * VersionLookup by a tool field, then the first installed version with the request's toolId,
     * then the first installed channel linked from the project descriptor.
     */
    fun switchToChannel(r: fR, r1: fR) {
        val snapshot = project2.snapshot()
        val m1 = snapshot.findProject(r)
        if (m1 == null) {
            W7.i.d(strings[42] + r)
            state.showError(strings[155])
            return
        }

        val s = m1.descriptor().path()
        // The project path must exist on disk; otherwise an error containing the path is shown and
        // nothing is opened.
        if (!File(s).exists()) {
            W7.i.d(strings[43] + s)
            state.showError(strings[89] + s + strings[139])
            return
        }

        val r2 = r1.a(strings[58]).toObjectNode()
        val m2 = snapshot.channelFor(r2.a(strings[126]).asText(), r2.a(strings[103]).asText())
        var target: AnalysisResult? = m2?.installed()
            ?: VersionLookup.find(log.registry(), r2.a(strings[20]).asText())

        if (target == null) {
            // The project is touched in settings only when neither of the first two lookups found
            // a version.
            settingsStore.update {
                it.touch(m1)
            }
            val list = filterByToolId(snapshot.installedVersions(), EncodedContent(r2).toolId())
            if (list.isEmpty()) {
                // Fall back to the first installed channel linked from the project.
                for (link in m1.descriptor().linkedChannels()) {
                    val m4 = snapshot.channelFor(link.toolId(), link.channelId())
                    if (m4 != null) {
                        target = m4.installed()
                        break
                    }
                }
            } else {
                target = list[0]
            }
        }

        if (target == null) {
            W7.i.d(strings[96] + r)
            state.showError(strings[87])
            return
        }

        W7.i.b(strings[130] + s + ' ' + target.label())
        BackgroundTasks.launch {
            // target is a captured var, which Kotlin cannot smart-cast inside the lambda, hence
            // the safe call.
            target?.let { log.openProject(it, s) }
        }
    }

    fun registerTargetListener(r: fR, q: fQ) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }

        // Entries are written under operationLock, so this write and updateSettings never run
        // concurrently.
        operationLock.withLock {
            registry.update(m.settingsKey()) {
                it.setEntries(q)
            }
        }
    }

    fun updateSettings(q: fQ, s: String) {
        operationLock.withLock {
            settingsStore.update {
                it.setEntries(s, q)
            }
        }
    }

    fun applyTargetSettings(r: fR, r1: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }

        // registry.apply can throw; the message is shown and nothing further happens, so
        // repository.updated runs only after a successful apply.
        try {
            registry.apply(m.installed(), r1)
        } catch (e: Throwable) {
            val s = strings[97] + e.message
            state.showError(s)
            W7.i.b(s)
            return
        }

        W7.i.a(strings[25] + m.product() + strings[120] + registry)
        val o = m.installed()
        BackgroundTasks.launch {
            repository.updated(o)
        }
    }

    fun setChannelProperty(r: fR, s: String) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }

        // A frozen or busy channel is skipped silently, with no error shown; handlers get
        // settingsChanged only after the registry write succeeded.
        if (!m.isFrozen() && !m.isBusy()) {
            try {
                registry.update(m.settingsKey()) {
                    it.setChannel(s)
                }
            } catch (e: Throwable) {
                state.showError(strings[48] + e.message)
                W7.i.b(strings[57] + m.product() + strings[5] + e.message)
                return
            }

            notifyListeners {
                it.settingsChanged(m)
            }
        }
    }

    fun applyChannelSettings(r: fR, r1: fR) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[128])
            return
        }

        W7.i.b(strings[46] + m.product() + strings[85] + r1)

        // Each installer's key selects its part of r1, and the installer is applied only when the
        // check below holds; an exception from one installer is caught so the remaining installers
        // still run.
        for (installer in installers) {
            val s = installer.key()
            val n = r1.a(s)
            if (n == null || n.d()) {
                W7.i.a(strings[14] + s)

                val s1 = strings[141] + s + ':'
                try {
                    installer.apply(n.toObjectNode(), m.installed())
                } catch (e: Throwable) {
                    W7.i.d(e, s1 + e.message)
                }
            }
        }
        // Fired after the loop regardless of how many installers were applied or failed.
        postEvent(UpdateReason.CHANNEL_SETTINGS_UPDATED)
    }

    fun addPackageListener(r: fR, packageHandler: PackageStatusListener) {
        val m = project2.snapshot().findChannel(r)
        if (m == null) {
            state.showError(strings[69])
            return
        }

        PackageListeners.register(m, packageHandler)
    }

    /**
     * Refreshes controller first so the snapshot taken next reflects it, then asks every handler
     * to verify each non-frozen channel under a hidden progress; a channel whose progress cannot
     * be registered is skipped.
     */
    fun processPendingUpdates() {
        controller.refresh()
        val m = project2.snapshot()
        val list = m.channels()

        if (list.isEmpty()) {
            return
        }

        W7.i.b(strings[142])

        for (m1 in list) {
            if (m1.isFrozen()) {
                continue
            }

            val mq = manager.register(m1.installed(), strings[140], InstallState.HIDDEN)
            if (mq == null) {
                W7.i.d(strings[36] + m1.installed() + strings[94])
                continue
            }

            val o3 = m1.installed()
            W7.i.a(strings[113] + o3.installDir())
            try {
                notifyListeners {
                    it.verify(o3)
                }
                W7.i.a(strings[8] + o3)
            } catch (e: Throwable) {
                // The inner finally makes sure the hidden progress is finished on the failure path
                // too, before moving to the next channel.
                try {
                    W7.i.d(e, strings[147] + o3 + e.message)
                } finally {
                    W7.i.a(strings[2])
                    mq.finish()
                }
                continue
            }
            W7.i.a(strings[19])
            mq.finish()
        }

        W7.i.b(strings[31])
    }

    /**
     * Only requests whose toolId SessionManager2 does not already know are handled here.
     */
    override fun accepts(request: EncodedContent): Boolean {
        return !SessionManager2.isKnown(request.toolId())
    }

    override fun handle(request: EncodedContent) {
        // A resolve failure is shown and returns before any progress exists, so neither cleanup
        // nor finish runs on that path.
        val o = try {
            log.resolve(request)
        } catch (x: Throwable) {
            state.showError(x.message ?: x.toString())
            return
        }

        val of = ProductEntry(o, request, null)

        val mq = progressFactory.create(strings[47], InstallState.INDETERMINATE)
        try {
            // The new version gets an empty platform object and auto-update off; cleanup and
            // progress finish run in finally on both success and failure.
            installVersion(runInstall(of, mq), Platform2(jsonObjectOf()), false)
        } catch (x: Throwable) {
            W7.i.d(x.message ?: x.toString())
            state.showError(x.message ?: x.toString())
            return
        } finally {
            log.cleanup()
            mq.finish()
        }
    }

    /**
     * Applies the flag to every version log reports as installed, one registry update per version.
     */
    fun applyGlobalUpdateFlag(z: Boolean) {
        for (o in log.installed()) {
            registry.update(o.settingsKey()) {
                it.setAutoUpdate(z)
            }
        }
    }

    /**
     * z becomes the auto-update flag; the release filter is built from the product with its auth
     * header and replaces the existing registry entry in the same update that sets the flag.
     */
    fun installVersion(o: AnalysisResult, t: Platform2, z: Boolean) {
        val t1 = o.product().platform()
        val d = ReleaseFilter.withAuthHeader(o.product())
        // Never target a newer platform than the product supports.
        if (t.compareTo(t1) > 0) {
            d.setPlatform(t1)
        }

        val r = d.build()
        registry.update(o.settingsKey()) {
            it.replaceWith(r)
            it.setAutoUpdate(z)
        }
    }

    fun dispatchMessage(s: String) {
        log.execute {
            state.showInfo(s)
        }
    }

    /**
     * Calls the action on every handler in list order; a throwing handler is caught so the
     * remaining handlers are still called.
     */
    private fun notifyListeners(vq1: (ActionHandlerBase) -> Unit) {
        for (f in settingsRecords) {
            try {
                vq1(f)
            } catch (e: Throwable) {
                W7.i.c(e, f.name() + strings[143] + e.message)
            }
        }
    }

    /**
     * z=true skips the installed notification and the settingsStore version record, which
     * upgradeChannel relies on because it sends migrated instead; hooks run with the caller's
     * progress mq rather than the one manager.startFor returns.
     */
    private fun runInstall(of: ProductEntry, mq: ProgressController, z: Boolean = false): AnalysisResult {
        W7.i.b(strings[23] + of.title())
        val mq2 = manager.startFor(of, mq)
        if (mq2 == null) {
            val s = of.info().name()
            Errors.fail(strings[65] + s + strings[21] + Timestamp.current())
        }

        W7.i.a(strings[27] + of)

        val o = log.install(of, mq2, settingsRecords).first

        W7.i.a(strings[71] + of + strings[107])

        if (!z) {
            notifyListeners {
                it.installed(o)
            }
            settingsStore.update {
                it.addVersion(o)
            }
        }

        repository.added(o)
        applyInstallHooks(o, mq)
        state.showInfo(of.info().name() + strings[121])

        return o
    }

    /**
     * Returns the first version, in list order, whose nested array contains s compared
     * case-insensitively; null when none match.
     */
    private fun resolveVersionIn(list: List<AnalysisResult>, s: String): AnalysisResult? {
        for (o in list) {
            val r = o.toJson()
            for (n in r.a(strings[90]).toObjectNode().a(strings[38]).elements()) {
                if (s.equals(n.asText(), ignoreCase = true)) {
                    return o
                }
            }
        }

        return null
    }

    /**
     * Candidates are channels of projects tagged s2 first, then all installed versions, so a
     * version can appear twice; s is used only in messages. Example: list [A tool X, B tool Y, C
     * tool Y] with C matching returns B, the earliest entry with the match's toolId.
     */
    fun resolveVersion(s: String, s1: String, s2: String?): AnalysisResult {
        val list = ArrayList<AnalysisResult>()

        // Channels of projects with the given compatibility tag come first.
        if (s2 != null) {
            val m = project2.snapshot()
            for (m1 in m.projects()) {
                if (m1.descriptor().compatibilityTag() == s2) {
                    val r = m1.descriptor().data()
                    val m2 = m.channelFor(r.a(strings[26]).asText(), r.a(strings[146]).asText())
                    if (m2 != null) {
                        list.add(m2.installed())
                    }
                }
            }
        }

        list.addAll(project2.snapshot().installedVersions())

        val o = resolveVersionIn(list, s1)
        if (o != null) {
            W7.i.a(strings[119] + s + strings[84] + o.label())
            // With a tag, a match that is the very first candidate is returned as is, without the
            // toolId regrouping below.
            if (s2 != null && list[0] == o) {
                return o
            }
            val list1 = filterByToolId(list, o.toolId())
            if (list1.isNotEmpty()) {
                val o4 = list1[0]
                W7.i.a(strings[136] + o4.label())
                return o4
            }
            return o
        }

        // Reached only when no candidate matches s1.
        Errors.fail(strings[60] + s1 + '\'')
    }

    private fun runInstallStep(o: AnalysisResult, mq: ProgressController) {
        log.finishInstall(o, mq) {
            repository.updated(o)
        }
    }

    private fun runUninstallStep(o: AnalysisResult, mq: ProgressController) {
        log.uninstall(o, mq)
    }

    /**
     * Extra paths are converted to File objects; each failure reported by cleanupFiles is shown as
     * an error instead of being thrown.
     */
    private fun prepareFiles(list: List<AnalysisResult>, list1: List<String>, mq: ProgressController) {
        log.cleanupFiles(list, mq, list1.map { File(it) }) { failed ->
            state.showError(failed.toString())
        }
    }

    /**
     * z means silent and z1 forced. On failure, if the progress was not cancelled the failure is
     * reported and shown unless silent; a cancelled progress gets a different outcome code and no
     * error. On success the registry entry is marked updated, handlers notified, hooks run and the
     * result from the second pair value reported.
     */
    private fun runUpdate(m: ToolChannelState, of: ProductEntry, mq: ProgressController, z: Boolean, z1: Boolean = false) {
        val x = try {
            analytics.reportUpdate(strings[134], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), forced = z1, silent = z)
            log.install(of, mq, settingsRecords)
        } catch (e: Throwable) {
            if (!mq.isCancelled()) {
                analytics.reportUpdate(strings[7], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), strings[154], z1, z)
                W7.i.d(strings[78] + e.message)
                if (z) {
                    return
                }
                state.showError(e.message ?: e.toString())
                return
            }
            analytics.reportUpdate(strings[7], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), strings[98], z1, z)
            return
        }

        val o = x.first
        val ba = x.second

        W7.i.a(strings[45] + of + strings[121])
        registry.update(of.settingsKey()) {
            it.markUpdated(of)
        }
        notifyListeners {
            it.updated(o, m)
        }
        repository.updated(o)
        applyInstallHooks(o, mq)
        analytics.reportUpdate(strings[7], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), strings[39], z1, z, ba.toString())
        state.showInfo(of.info().name() + strings[121])
    }

    /**
     * s is the version reported as the previous one. A registry write failure after a successful
     * install is only passed to W7 and does not turn into the outer failure report; cleanup always
     * runs.
     */
    private fun updateWithReport(of: ProductEntry, mq: ProgressController, s: String, z: Boolean = false) {
        try {
            analytics.reportInstall(strings[134], mq.sessionId(), of.info().toolId(), s, of.info().version(), z)
            val o = runInstall(of, mq)
            val r = ReleaseFilter.withAuthHeader(o.product()).build()
            try {
                registry.update(of.settingsKey()) {
                    it.replaceWith(r)
                }
                analytics.reportInstall(strings[7], mq.sessionId(), of.info().toolId(), s, of.info().version(), z, strings[39])
            } catch (e: Throwable) {
                W7.i.d(e, strings[68])
            }
        } catch (x: Throwable) {
            W7.i.d(x, strings[51])
            if (mq.isCancelled()) {
                analytics.reportInstall(strings[7], mq.sessionId(), of.info().toolId(), s, of.info().version(), z, strings[98])
                return
            }
            analytics.reportInstall(strings[7], mq.sessionId(), of.info().toolId(), s, of.info().version(), z, strings[154])
            state.showError(x.message ?: x.toString())
            return
        } finally {
            log.cleanup()
        }
    }

    /**
     * Order is uninstall hooks, uninstalling notification, then the uninstall itself; if that
     * throws, settings stay unchanged and the error is shown. z=true, used by upgradeChannel,
     * suppresses the uninstall analytics because the migration reports its own outcome.
     */
    private fun completeInstall(m: ToolChannelState, mq: ProgressController, z: Boolean = false) {
        val o = m.installed()
        applyUninstallHooks(o, mq)
        notifyListeners {
            it.uninstalling(o)
        }

        try {
            runUninstallStep(o, mq)
        } catch (e: Throwable) {
            W7.i.c(e, strings[150] + m.product().name() + ' ' + e.message)

            if (!z) {
                analytics.reportUninstall(m.toolId(), m.product().version(), strings[154], m.isFrozen())
            }

            state.showError(e.message ?: strings[150] + m.product().name())
            return
        }

        settingsStore.update {
            it.removeChannel(m)
        }

        if (!z) {
            analytics.reportUninstall(m.toolId(), m.product().version(), strings[39], m.isFrozen())
        }

        notifyListeners {
            it.uninstalled(o)
        }
        repository.removed(o)
    }

    /**
     * Per-hook state comes from this version's registry entry; when there is no entry, null goes
     * to toObjectNode.
     */
    private fun applyInstallHooks(o: AnalysisResult, mq: ProgressController) {
        val n = registry.get(o.settingsKey())?.a(strings[138])

        val r = n.toObjectNode()
        val list = o.product().installHooks()

        runHookSteps(InstallContext.Install, list, r, mq, o)
    }

    private fun applyUninstallHooks(o: AnalysisResult, mq: ProgressController) {
        val n = registry.get(o.settingsKey())?.a(strings[101])

        val r = n.toObjectNode()
        val list = o.product().uninstallHooks()

        runHookSteps(InstallContext.Uninstall, list, r, mq, o)
    }

    /** Runs each enabled hook in its own temporary directory, letting the handlers wrap every hook and action. */
    private fun runHookSteps(a: InstallContext, list: List<InstallHook>, r: fR, mq: ProgressController, o: AnalysisResult) {
        // A hook with no entry in r always runs; one with an entry runs only when its flag is
        // true, with enabledByDefault used when the flag is absent.
        for (item in list) {
            var hook = item
            if (r.containsField(hook.id())) {
                val hookState = r.a(hook.id()).toObjectNode()
                if (!hookState.a(strings[137]).asBoolean(hook.enabledByDefault())) {
                    W7.i.b(a.toString() + strings[114] + hook.id() + strings[11] + (if (hook.enabledByDefault()) strings[79] else strings[133]))
                    continue
                }
            }

            if (hook.hasTitle()) {
                mq.showStep(hook.title(), false)
            }

            // A fresh temporary directory per hook, passed to every handler callback and to each
            // action's resolve.
            val file = Files.createTempDirectory(strings[52]).toFile()

            var prepared = true
            // Each handler may return a replacement hook; a failing handler marks the hook
            // unprepared, and for a required hook the exception propagates and stops the remaining
            // hooks.
            for (f in settingsRecords) {
                try {
                    hook = f.beforeHook(a, o, hook, file)
                } catch (x: Throwable) {
                    W7.i.d(x, strings[100] + x.message)

                    prepared = false

                    if (hook.isRequired()) {
                        throw x
                    }
                }
            }

            try {
                if (!prepared) {
                    W7.i.c(strings[132] + hook.id() + strings[1])
                } else {
                    for (item1 in hook.actions()) {
                        var action = item1
                        for (f in settingsRecords) {
                            action = f.beforeAction(a, o, hook, action, file)
                        }

                        try {
                            try {
                                // An empty command runs through the version's command runner;
                                // otherwise a relative executable is resolved against the install
                                // directory. A failing action is rethrown only for a required
                                // hook, otherwise the next action runs.
                                if (action.command().isEmpty()) {
                                    val runner = log.commandRunner(o)
                                    val path = file.path
                                    runner.run(action.resolve(path), true, true, action.options())
                                } else {
                                    val executable = File(action.command())
                                    val target = if (!executable.isAbsolute) o.installDir().resolve(executable) else executable
                                    val path = file.path
                                    ProcessRunner.run(target, action.resolve(path), o.installDir(), action.options())
                                }
                            } catch (e: Throwable) {
                                W7.i.b(strings[118] + hook.id() + ' ' + e.message)
                                if (hook.isRequired()) {
                                    throw e
                                }
                            }
                        } finally {
                            // afterAction runs for every action whether it succeeded or threw, and
                            // afterHook plus directory deletion run once the hook body is entered.
                            for (f in settingsRecords) {
                                f.afterAction(a, o, hook, action, file)
                            }
                        }
                    }
                }
            } finally {
                for (f in settingsRecords) {
                    f.afterHook(a, o, hook, file)
                }
                file.deleteRecursively()
            }
        }
    }

    /**
     * A same-toolId target is a plain update through runUpdate; otherwise the new tool is
     * installed, handlers get migrated, the old channel's settings are copied or defaults written,
     * the old channel is removed silently and its priority moved over. The finally block fires
     * lifecycleSignal and finishes mq on every path.
     */
    fun upgradeChannel(m: ToolChannelState, of: ProductEntry, mq: ProgressController, z: Boolean, z1: Boolean = false) {
        try {
            W7.i.a(strings[17] + of)
            if (of.info().toolId() == m.toolId()) {
                runUpdate(m, of, mq, z)
                return
            }

            analytics.reportUpdate(strings[66], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), forced = z1, silent = z)
            // Read before completeInstall runs removeChannel for the old channel, so the value can
            // be reassigned to the new version afterwards.
            val priority = settingsStore.current().priorityOf(m.toolId(), m.channelId())
            val o = runInstall(of, mq, true)
            notifyListeners {
                it.migrated(o, m)
            }

            // Carry over the previous channel's settings when there are any.
            val r = registry.get(m.settingsKey())
            if (r != null && !r.isEmptyNode()) {
                W7.i.b(strings[56])
                registry.put(o.settingsKey(), r)
            } else {
                installVersion(o, Platform2(jsonObjectOf()), settingsStore.current().autoUpdate())
            }

            completeInstall(m, mq, true)
            settingsStore.update {
                it.setPriority(o, priority)
            }
            analytics.reportUpdate(strings[151], mq.sessionId(), of.info().toolId(), m.product().version(), of.info().version(), strings[67], z1, z)
        } catch (e: Throwable) {
            // Only migrations report from here; failures on the same-toolId path are handled
            // inside runUpdate.
            if (of.info().toolId() != m.toolId()) {
                if (!mq.isCancelled()) {
                    analytics.reportUpdate(strings[7], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), strings[108], z1, z)
                    return
                }
                analytics.reportUpdate(strings[7], mq.sessionId(), m.installed().toolId(), m.product().version(), of.info().version(), strings[18], z1, z)
            }
            return
        } finally {
            log.cleanup()
            lifecycleSignal.fire()
            mq.finish()
        }
    }

    /**
     * Rebuilds the release filter from the channel's current settings with only the version
     * replaced; any failure is caught and passed to W7 with no error shown.
     */
    private fun updateChannelRecord(m: ToolChannelState, qh: EncodedContent) {
        val s = strings[152]
        try {
            val o = m.installed()
            W7.i.b(strings[129] + qh.describe())

            val r = m.settings()
            val d = ReleaseFilter.fromSettings(r)
            d.setVersion(qh.version())

            val r1 = d.build()
            registry.update(o.settingsKey()) {
                it.replaceWith(r1)
            }

            analytics.reportChannelChange(o.toolId(), m.product().version(), qh.version())
        } catch (x: Throwable) {
            W7.i.d(x, s + x.message)
        }
    }

    companion object {
        /**
         * Decoded once when the class loads; every strings[n] in this class indexes into this
         * array by position.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Keeps the original order, so index 0 is the earliest matching entry.
         */
        fun filterByToolId(list: List<AnalysisResult>, toolId: String): List<AnalysisResult> =
            list.filter { it.toolId() == toolId }

        // Each chunk is prefixed by its length; the first chunk of a block has a fixed length.
        private fun decodeStrings(): Array<String> {
            // Processes two blocks in sequence, each with its own key and first-chunk length;
            // after the first block is consumed the data, length, key and position are reset, and
            // the loop ends when the second block runs out.
            val result = Array(156) { "" }
            var index = 0
            var data = ""
            var length = 8
            var key = 70
            var pos = 0
            while (true) {
                result[index++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos < data.length) {
                    length = data[pos].code
                    pos++
                    continue
                }
                if (key == 57) {
                    break
                }
                data = ""
                length = 6
                key = 57
                pos = 0
            }
            return result
        }

        /**
         * A chunk shorter than two characters gets an extra XOR with 0xf on its first character
         * before decode.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its position modulo
         * 7; the result is interned so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 90
                    1 -> 43
                    2 -> 97
                    3 -> 115
                    4 -> 23
                    5 -> 29
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
