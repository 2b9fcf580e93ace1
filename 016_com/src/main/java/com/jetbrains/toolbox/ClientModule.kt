/*
 * Coordinates actions on installed items: most public methods look up an item in the current
 * application-state snapshot, check it, and then submit a task to BackgroundExecutor or run a
 * block on the dispatcher through startTask. The install, update, migrate and uninstall paths
 * share one pipeline. The package manager does the file work, installHooks are called around it,
 * per-product scripts run in temporary directories, and eventLogger records start and outcome. The
 * init block subscribes the module to dispatcher check requests, resolver snapshots and its own
 * settings flow, and it starts an hourly timer. Shared mutable state is limited to the back-off
 * counters and a lock that serializes callback registration.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W8
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Random
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock

/**
 * Acts as a ProductListener, so canInstall and install are driven from outside. Every collaborator
 * is injected once and kept for the object's lifetime.
 */
class ClientModule(
    private val dispatcher: UpdateScheduler2,
    private val configStore: ItemFilter,
    private val packageManager: AppManager,
    private val reporter: ConfigSource,
    private val environment: ProjectListController,
    private val appState: Environment,
    private val errorReporter: Notifier,
    private val progressTracker: ProgressTracker,
    private val resolver: InstallRegistry,
    private val fileSystem: FileStorage,
    private val uiQueue: SettingsManager,
    private val ignoreRules: Blacklist,
    private val cleanupHook: FileBasedInstaller,
    private val installHooks: List<BaseInstaller>,
    private val historyStore: ToolboxActions,
    private val channelListeners: List<Extension>,
    private val eventLogger: ActionReporter
) : ProductListener {
    /**
     * Every message, key and status text used by the class is read by index from a single table,
     * which is built once when the class loads.
     */
    companion object {
        /**
         * Indices used elsewhere must stay below the 158 slots allocated in decodeStrings.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * A segment of a single character gets an extra XOR with 5 on that character before the
         * positional pass in applyXor.
         */
        private fun splitChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = chars[0].code.xor(5).toChar()
            return chars
        }

        /**
         * Decodes in place and then interns the result, so equal table entries share one String
         * instance.
         */
        private fun buildText(i: Int, cs: CharArray): String {
            applyXor(i, cs)
            return String(cs).intern()
        }

        /**
         * Each character is XORed with the key combined with one of seven values, chosen by the
         * character's position modulo 7. For example, position 9 uses the same value as position
         * 2, because 9 % 7 == 2.
         */
        private fun applyXor(i: Int, cs: CharArray) {
            cs.indices.forEach { idx ->
                val c = cs[idx]
                // Index 6 is the only remainder that reaches the else branch.
                when (idx % 7) {
                    0 -> 47
                    1 -> 30
                    2 -> 24
                    3 -> 120
                    4 -> 5
                    5 -> 115
                    else -> 5
                }.let {
                    cs[idx] = c.code.xor(i xor it).toChar()
                }
            }
        }

        // Reads length-prefixed segments from two encoded tables; the first uses key 55, the second key 127.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Capacity is fixed, so the two tables together must yield at most 158 segments.
            val strList = arrayOfNulls<String>(158)
            var strCount = 0
            var encoded = ""
            var len = encoded.length
            var segment = 20
            var cursor = -1
            var key = 55
            var secondTable = false
            while (true) {
                // The cursor starts at -1 and is advanced past one character before each read.
                // With a first length of 20, the first segment is characters 0–19. Character 20
                // then gives the length of the next segment, which starts at 21.
                cursor++
                strList[strCount++] = buildText(key, splitChars(encoded.substring(cursor, cursor + segment)))
                cursor += segment
                if (cursor < len) {
                    // Any later segment's length is the char code of the character just before it.
                    segment = encoded[cursor].code
                    continue
                }
                // Stops once the second table has been read; otherwise it switches to the second
                // table, which has its own first length and key.
                if (secondTable) break
                encoded = ""
                len = encoded.length
                segment = 8
                cursor = -1
                key = 127
                secondTable = true
            }
            // The unchecked cast relies on every slot having been filled by the loop.
            return strList as Array<String>
        }
    }

    /**
     * The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
     */
    private val scheduler = Timer(strings[15], true)
    /**
     * Must stay above the init block, because init subscribes to this flow through
     * getSettingsFlow, and properties are initialized in textual order.
     */
    private val settingsFlow = EventBus<Unit>()

    init {
        // Check requests from the dispatcher are handed to CheckRequestHandler, together with this
        // module.
        dispatcher.getRequestStream().addListener(CheckRequestHandler(this))
        resolver.snapshotQueue.addListener(RegistryListener(this));

        // 3600 * 1000 ms is one hour. The first run waits one full interval, and the fixed-rate
        // schedule then repeats every hour.
        val interval = 3600 * 1000L
        scheduler.scheduleAtFixedRate(ScheduledUpdateTask(this), interval, interval)

        // The module listens to its own flow. executeInstall publishes a Unit here in its finally
        // block, so every install attempt reaches SettingsHandler.
        val obs2 = getSettingsFlow()
        obs2.addListener(SettingsHandler(this))
    }

    /**
     * This field and every field below it are assigned only after the init block has finished, so
     * code reached synchronously from init must not touch them.
     */
    private val pathFlow = EventBus<fR>()

    private val stateFlow = EventBus<ModelPair>()

    /**
     * The base unit for shouldBackOff: checks closer together than about one second always back
     * off.
     */
    private val baseDelayMs = 1000L
    /**
     * Counts consecutive checks that arrived before nextDelayMs had elapsed. It is reset after a
     * long quiet period.
     */
    private var failureCount = 0
    /**
     * Starting at EPOCH means the first check is never treated as too early.
     */
    private var lastCheck: Instant = Instant.EPOCH

    private var nextDelayMs = 0L

    /**
     * Serializes the settings updates done by registerCallback and registerNamedCallback.
     */
    private val lock = ReentrantLock()

    /**
     * Only the subscribable side is exposed, so outside code can listen to this flow but not
     * publish to it.
     */
    fun getSettingsFlow(): EntryIndex<Unit> {
        return settingsFlow.subscribable
    }

    fun getPathFlow(): EntryIndex<fR> {
        return pathFlow.subscribable
    }

    fun getStateFlow(): EntryIndex<ModelPair> {
        return stateFlow.subscribable
    }

    /**
     * Used by notifyChannels after all listeners have run, so that the dispatcher re-checks.
     */
    fun dispatchAction(action: FeedEvent) {
        dispatcher.requestCheck(action)
    }

    /**
     * The progress task is always created with the same label and in indeterminate mode. It is
     * then handed to the block together with the dispatcher's state.
     */
    fun startTask(title: String, block: (EntryCollection, TaskHandle) -> Unit) {
        val task = progressTracker.addTask(strings[56], ProgressMode.INDETERMINATE)
        dispatcher.execute { state -> block(state, task) }
    }

    /**
     * Serializes the current state snapshot with the resolver's help.
     */
    fun currentPath(): fR {
        return appState.current().toJson(resolver)
    }

    fun itemCount(): Int {
        return appState.current().count()
    }

    /**
     * Two lookups must both succeed: the item by installPath, then the app inside it by
     * targetPath. If either is missing, an error is shown and nothing is submitted.
     */
    fun switchVersion(installPath: fR, targetPath: fR) {
        val item = appState.current().findItem(installPath)
        if (item == null) {
            W8.i.d(strings[145] + installPath)
            errorReporter.showError(strings[157])
            return
        }
        val app = item.findApp(targetPath)
        if (app == null) {
            W8.i.d(strings[9] + app)
            errorReporter.showError(strings[146])
            return
        }
        W8.i.b(strings[151] + app.displayName())
        // The actual switch runs in the background, so this method returns before the switch
        // completes.
        BackgroundExecutor.submit(SwitchTask(this, app))
    }

    /**
     * The block ignores the state and task it is given, and switchVersion then submits its own
     * background job.
     */
    fun switchVersionAsync(installPath: fR, targetPath: fR) {
        startTask(strings[121]) { _, _ ->
            switchVersion(installPath, targetPath)
        }
    }

    /**
     * Installs the item's current app through InstallTask. If the resolver cannot create a
     * progress task, the error names the product and appends ResourceStrings.label, and nothing is
     * submitted.
     */
    fun startInstall(path: fR) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        val app = item.installedApp()
        W8.i.b(strings[13] + app.displayName())
        val task = resolver.createTask(app, strings[83], ProgressMode.INDETERMINATE)
        if (task == null) {
            val name = app.descriptor().name()
            val message = strings[138] + name + strings[48] + ResourceStrings.label
            W8.i.d(message + ' ' + app)
            errorReporter.showError(message)
            return
        }
        BackgroundExecutor.submit(InstallTask(this, item, task))
    }

    fun requestLaunch(path: fR) {
        startTask(strings[4], LaunchTask(this, path))
    }

    /**
     * A rollback needs two things: at least minRollbackHistory previous versions (read from the
     * current settings), and a non-null previousApp. For example, with minRollbackHistory 1 and an
     * empty history, control falls through to the error at the end.
     */
    fun rollbackItem(path: fR) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        val app = item.installedApp()
        val history = item.previousVersions()
        W8.i.b(strings[88] + item.installedApp().displayName())
        val current = item.installedApp()
        val previous = item.previousApp()
        if (history.size >= uiQueue.current().minRollbackHistory() && previous != null) {
            val name = app.descriptor().name()
            try {
                // The writability check comes before task creation, so an install location that
                // cannot be written never gets a progress task. The failure is reported with the
                // same status used when task creation fails.
                ApplicationInstaller.pathGuard.ensureWritable(current.location(), true)
            } catch (x: Throwable) {
                W8.i.c(strings[42] + current + ' ' + x.message + strings[45])
                errorReporter.showError(strings[54] + name + ' ' + x.message)
                eventLogger.reportRollback(item.productId(), current.buildId(), previous.buildId(), strings[41])
                return
            }
            val task = resolver.createTask(app, strings[5], ProgressMode.INDETERMINATE)
            if (task == null) {
                val message = strings[82] + name + strings[108] + ResourceStrings.label
                W8.i.d(message + history.first())
                errorReporter.showError(message)
                eventLogger.reportRollback(item.productId(), current.buildId(), previous.buildId(), strings[41])
                return
            }
            BackgroundExecutor.submit(
                RollbackTask(this, current, task, item, previous)
            )
            // Returns here so that the generic error below is reached only when the preconditions
            // fail.
            return
        }
        W8.i.d(strings[84])
        errorReporter.showError(strings[81])
    }

    /**
     * Restoring does not install anything. It rewrites settings from the pending update's
     * descriptor through applyRemoteConfig.
     */
    fun restoreItem(path: fR) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        // With no pending update on the item, there is nothing to restore from.
        val update = item.findUpdate()
        if (update == null) {
            errorReporter.showError(strings[122])
            return
        }
        applyRemoteConfig(item, update.descriptor())
    }

    fun verifyItem(path: fR) {
        startTask(strings[61], VerifyTask(this, path))
    }

    fun refreshItem(path: fR) {
        startTask(strings[87], RefreshTask(this, path))
    }

    fun refreshAll() {
        W8.i.b(strings[147])
        startTask(strings[141], RefreshAllTask(this))
    }

    /**
     * Runs off the caller's thread; the caller gets no result or error back.
     */
    fun setEnabled(enabled: Boolean) {
        BackgroundExecutor.submit(SetEnabledTask(this, enabled))
    }

    /**
     * The product's definition file must exist on disk. The app to load it into is then chosen in
     * this order: the item named by two ids in the request target, a known app matching a third
     * field, any installed app with the target's product id, and finally the first enabled
     * dependency that has an installed item.
     */
    fun loadFromFile(productPath: fR, request: fR) {
        val state = appState.current()
        val product = state.findProduct(productPath)
        if (product == null) {
            W8.i.d(strings[79] + productPath)
            errorReporter.showError(strings[31])
            return
        }
        val definition = product.definition()
        val filePath = definition.filePath()
        if (!File(filePath).exists()) {
            W8.i.d(strings[74] + filePath)
            errorReporter.showError(strings[64] + filePath + strings[47])
            return
        }
        // The target object sits under a fixed key in the request. asObjectOrNew is used so that
        // lookups below still work when that key is absent.
        val target = asObjectOrNew(request.a(strings[116]))
        val found = state.findItemByIds(getString(target.a(strings[39])), getString(target.a(strings[155])))
        var app: InstalledApp? = found?.installedApp()
        if (app == null) {
            app = EnvUtils.findApp(packageManager.knownApps(), getString(target.a(strings[40])))
        }
        if (app == null) {
            // The definition is recorded in the settings queue once the first two lookups have
            // failed, whether or not a fallback then succeeds.
            uiQueue.update(ProductDefinitionRecord(definition))
            val matching = ModelPairHelpers.filterMatching(state.installedApps(), ProductDescriptor(target).productId())
            if (matching.isEmpty()) {
                for (dependency in definition.dependencies()) {
                    if (dependency.isEnabled()) {
                        val dependencyItem = state.findItemByIds(dependency.productId(), dependency.channelId())
                        if (dependencyItem != null) {
                            app = dependencyItem.installedApp()
                            break
                        }
                    }
                }
            } else {
                // When several installed apps share the product id, the first match in
                // filterMatching order is used.
                app = matching[0]
            }
        }
        // Every fallback failed. The error names the definition and the requested field, and
        // nothing is submitted.
        if (app == null) {
            W8.i.d(strings[92] + productPath)
            errorReporter.showError(strings[142] + definition.name() + strings[57] + getString(target.a(strings[40])) + strings[131])
            return
        }
        W8.i.b(strings[106] + filePath + ' ' + app.displayName())
        BackgroundExecutor.submit(LoadTask(this, app, filePath))
    }

    fun registerCallback(path: fR, callback: fQ) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[143])
            return
        }
        // The lock covers only the settings update, so two registrations for different items still
        // run one after the other.
        lock.lock()
        try {
            fileSystem.update(item.settingsKey(), WriteCallback(this, item, callback))
        } finally {
            lock.unlock()
        }
    }

    fun registerNamedCallback(callback: fQ, name: String) {
        lock.lock()
        try {
            uiQueue.update(NamedCallback(this, name, callback))
        } finally {
            lock.unlock()
        }
    }

    /**
     * If the settings write fails, the user sees the error and no notification task is submitted.
     * On success, NotifyTask runs in the background for the item's app.
     */
    fun applySettings(path: fR, settings: fR) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        try {
            fileSystem.write(item.installedApp(), settings)
        } catch (x: Throwable) {
            val message = strings[72] + x.message
            errorReporter.showError(message)
            W8.i.b(message)
            return
        }
        W8.i.a(strings[133] + item.descriptor() + strings[95] + fileSystem)
        val app = item.installedApp()
        BackgroundExecutor.submit(NotifyTask(this, app))
    }

    fun updateChannel(path: fR, channel: String) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        // Read-only and pinned items are skipped silently, with no error shown.
        if (item.isReadOnly() || item.isPinned()) {
            return
        }
        try {
            fileSystem.update(item.settingsKey(), ChannelWriter(channel))
        } catch (x: Throwable) {
            errorReporter.showError(strings[103] + x.message)
            W8.i.b(strings[140] + item.descriptor() + strings[118] + x.message)
            return
        }
        // Runs only after the channel write has succeeded. forEachHook catches each hook's failure
        // on its own.
        forEachHook(ChannelRefresh(item))
    }

    /**
     * Each channel listener is offered the node stored under its own key. apply is called only
     * when that node is absent or its d() check passes, so other nodes leave the listener
     * untouched.
     */
    fun notifyChannels(path: fR, channels: fR) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        W8.i.b(strings[38] + item.descriptor() + strings[60] + channels)
        for (listener in channelListeners) {
            val key = listener.key()
            val node: fN? = channels.a(key)
            if (node == null || node.d()) {
                W8.i.a(strings[110] + key)
                val prefix = strings[50] + key + ':'
                try {
                    // A null node is replaced by asObjectOrNew before it is passed on. A failing
                    // listener is caught, so the remaining listeners still run.
                    listener.apply(asObjectOrNew(node), item.installedApp())
                } catch (x: Throwable) {
                    W8.i.d(x, prefix + x.message)
                }
            }
        }
        // Sent on every call that found the item, even if no listener applied anything.
        dispatchAction(FeedEvent.CHANNEL_SETTINGS_UPDATED)
    }

    fun applyPolicy(path: fR, policy: AbstractFileOperation) {
        val item = appState.current().findItem(path)
        if (item == null) {
            errorReporter.showError(strings[114])
            return
        }
        ReleaseUpdater.apply(item, policy)
    }

    /**
     * The cleanup hook is reset first, even when there are no items. Read-only items, and items
     * for which the resolver cannot create a hidden task, are skipped. Every created task is
     * finished on each path.
     */
    fun runStartupChecks() {
        cleanupHook.reset()
        val state = appState.current()
        val items = state.items()
        if (items.isEmpty()) {
            return
        }
        W8.i.b(strings[68])
        for (item in items) {
            if (item.isReadOnly()) continue
            val task = resolver.createTask(item.installedApp(), strings[7], ProgressMode.HIDDEN)
            if (task == null) {
                W8.i.d(strings[112] + item.installedApp() + strings[20])
                continue
            }
            val app = item.installedApp()
            W8.i.a(strings[90] + app.installDir())
            var failed = false
            try {
                try {
                    // forEachHook already catches each hook's failure, so the inner catch sees
                    // only errors raised outside the individual hooks.
                    forEachHook(StartupCheck(app))
                    W8.i.a(strings[104] + app)
                } catch (x: Throwable) {
                    W8.i.d(x, strings[115] + app + x.message)
                    failed = true
                }
            } catch (x: Throwable) {
                W8.i.a(strings[153])
                task.finish()
                throw x
            }
            W8.i.a(if (failed) strings[153] else strings[117])
            task.finish()
        }
        W8.i.b(strings[136])
    }

    /**
     * Uses the static Blacklist check on the product id.
     */
    override fun canInstall(descriptor: ProductDescriptor): Boolean = !Blacklist.isBlocked(descriptor.productId())

    /**
     * If resolving the spec fails, only the error message is shown and no progress task is
     * created. Otherwise the app is installed and then pinned through updateTo with autoApply off.
     */
    override fun install(descriptor: ProductDescriptor) {
        val spec: LocalSpec
        try {
            spec = packageManager.resolveSpec(descriptor)
        } catch (x: Throwable) {
            errorReporter.showError(x.message ?: x.toString())
            return
        }
        val entry = UpdateEntry(spec, descriptor, null)
        val task = progressTracker.addTask(strings[52], ProgressMode.INDETERMINATE)
        try {
            updateTo(performInstall(entry, task), BuildNumber(objectOf()), false)
        } catch (x2: Throwable) {
            W8.i.d(x2.message ?: x2.toString())
            errorReporter.showError(x2.message ?: x2.toString())
        } finally {
            packageManager.cleanup()
            task.finish()
        }
    }

    /**
     * There is no catch here, so one failing update stops the updates for the remaining apps.
     */
    fun applyToAllInstalled(enabled: Boolean) {
        packageManager.installedApps().forEach {
            fileSystem.update(it.settingsKey(), WriteFlag(enabled))
        }
    }

    /**
     * The build is used only to decide whether to cap the platform. For example, a build of 300
     * against a latest build of 250 compares greater, so the platform is set to 250. Otherwise the
     * filter keeps the descriptor's own value.
     */
    fun updateTo(app: InstalledApp, build: BuildNumber, autoApply: Boolean) {
        val latest = app.descriptor().latestBuild()
        val filter = PluginFilter.from(app.descriptor())
        if (build.compareTo(latest) > 0) filter.setPlatform(latest)
        val payload = filter.buildPayload()
        fileSystem.update(app.settingsKey(), UpdateTo(payload, autoApply))
    }

    fun postMessage(message: String) {
        packageManager.post(PostMessageTask(this, message))
    }

    // Detects too frequent checks and computes the next randomized delay.
    private fun shouldBackOff(): Boolean {
        val instant = Instant.now()
        val random = Random()
        // True when the last check was under 1000–1099 ms ago. The random 0–99 ms jitters that
        // threshold.
        val after1 = lastCheck.plusMillis(baseDelayMs + random.nextInt(100))
            .isAfter(instant)
        val after2 = lastCheck.plusMillis(nextDelayMs).isAfter(instant)
        // An early check counts as a failure. A gap longer than five times nextDelayMs clears the
        // count. With nextDelayMs at 0 (the first call), any gap clears it.
        if (after2) ++failureCount
        else if (lastCheck.plusMillis(5 * nextDelayMs).isBefore(instant)) failureCount = 0
        // && binds tighter than ||, so this reads after1 || (after2 && failureCount > 3). A check
        // under about one second always backs off; otherwise four consecutive early checks are
        // needed.
        val flag = after1 || after2 && failureCount > 3
        lastCheck = instant
        // When backing off, the delay doubles, capped at 7,200,000 ms (two hours), plus up to 999
        // ms of jitter; for example, 3000 becomes 6000–6999. Otherwise the delay is reset to
        // 2000–9999 ms.
        nextDelayMs = if (flag) Math.min(
            nextDelayMs * 2,
            7200000L
        ) + random.nextInt(1000) else baseDelayMs * 2 + random.nextInt(
            8000
        )
        return flag
    }

    /**
     * Each hook's exception is caught on its own, so later hooks still run and the caller never
     * sees a hook failure.
     */
    private fun forEachHook(action: (BaseInstaller) -> Unit) {
        installHooks.forEach {
            try {
                action(it)
            } catch (x: Throwable) {
                W8.i.c(x, it.name() + strings[53] + x.message)
            }
        }
    }

    /**
     * With migrating set, the onPrepare hooks and InstallRecord are skipped. The history update
     * and the install scripts always run.
     */
    private fun performInstall(entry: UpdateEntry, task: TaskHandle, migrating: Boolean = false): InstalledApp {
        W8.i.b(strings[98] + entry.displayName())
        val subTask = resolver.createSubTask(entry, task)
        if (subTask == null) {
            val name = entry.descriptor().name()
            // The branch has no return, so ErrorUtils.fail must not return normally for the method
            // to compile.
            ErrorUtils.fail(strings[91] + name + strings[108] + ResourceStrings.label)
        } else {
            W8.i.a(strings[130] + entry)
            val app = packageManager.install(entry, subTask, installHooks).first
            W8.i.a(strings[42] + entry + strings[129])
            if (!migrating) {
                forEachHook { hook ->
                    hook.onPrepare(app)
                }
                uiQueue.update(InstallRecord(app))
            }
            historyStore.onInstalled(app)
            prepareInstance(app, task)
            errorReporter.showInfo(entry.descriptor().name() + strings[129])
            return app
        }
    }

    /**
     * Matches the name case-insensitively against each entry of a nested array in the app's
     * metadata. The first app in list order wins.
     */
    private fun findByName(apps: List<InstalledApp>, name: String): InstalledApp? {
        for (app in apps) {
            val metadata = app.metadata()
            for (node in asArrayOrNew(asObjectOrNew(metadata.a(strings[120])).a(strings[97]))) {
                if (name.equals(getString(node), true)) return app
            }
        }
        return null
    }

    /**
     * Candidates from the definition named productName come first, then every installed app, so an
     * app can appear twice.
     */
    fun resolvePackage(source: String, name: String, productName: String?): InstalledApp {
        val candidates = mutableListOf<InstalledApp>()
        if (productName != null) {
            val state = appState.current()
            for (product in state.products()) {
                if (product.definition().name() == productName) {
                    val config = product.definition().config()
                    val item =
                        state.findItemByIds(getString(config.a(strings[69])), getString(config.a(strings[10])))
                    if (item != null) candidates.add(item.installedApp())
                }
            }
        }
        candidates.addAll(appState.current().installedApps())
        val app = findByName(candidates, name)
        if (app != null) {
            W8.i.a(strings[149] + source + strings[96] + app.displayName())
            // When the match is not the product-specific first candidate, or when no product name
            // was given, the first app sharing the matched product id is preferred. If none shares
            // it, the matched app is returned.
            if (productName == null || candidates[0] != app) {
                val matching = ModelPairHelpers.filterMatching(candidates, app.productId())
                return if (matching.isNotEmpty()) {
                    val first = matching[0]
                    W8.i.a(strings[35] + first.displayName())
                    first
                } else app
            } else {
                return app
            }
        }
        // No candidate matched the name; fail does not return.
        ErrorUtils.fail(strings[28] + name + '\'')
    }

    private fun startItemProcess(app: InstalledApp, task: TaskHandle) {
        packageManager.startProcess(app, task, ProcessSink(this, app))
    }

    private fun removeApp(app: InstalledApp, task: TaskHandle) {
        packageManager.uninstall(app, task)
    }

    /**
     * Paths are turned into File objects; ScanHook receives the scan results for this module.
     */
    private fun scanFiles(apps: List<InstalledApp>, paths: List<String>, task: TaskHandle) {
        val files = paths.map { File(it) }
        packageManager.scan(apps, task, files, ScanHook(this))
    }

    /**
     * On failure, a cancelled task and a failed task are reported with different statuses, and an
     * error is shown only when the install was not cancelled and not silent. Steps after the
     * install are outside the try, so an exception there, for example from a critical script,
     * propagates to the caller.
     */
    private fun runInstall(
        item: ToolboxItemState,
        entry: UpdateEntry,
        task: TaskHandle,
        silent: Boolean,
        userInitiated: Boolean = false
    ) {
        val result: Pair<InstalledApp, LaunchResult>
        try {
            eventLogger.reportUpdate(
                strings[99],
                task.id(),
                item.installedApp().productId(),
                item.descriptor().build(),
                entry.descriptor().build(),
                userInitiated = userInitiated,
                silent = silent
            )
            result = packageManager.install(entry, task, installHooks)
        } catch (x1: Throwable) {
            if (task.isCancelled()) {
                eventLogger.reportUpdate(
                    strings[77],
                    task.id(),
                    item.installedApp().productId(),
                    item.descriptor().build(),
                    entry.descriptor().build(),
                    strings[24],
                    userInitiated,
                    silent
                )
            } else {
                eventLogger.reportUpdate(
                    strings[77],
                    task.id(),
                    item.installedApp().productId(),
                    item.descriptor().build(),
                    entry.descriptor().build(),
                    strings[41],
                    userInitiated,
                    silent
                )
                W8.i.d(strings[46] + x1.message)
                // silent suppresses only the dialog; the failure report above is still sent.
                if (silent) return
                errorReporter.showError(x1.message ?: x1.toString())
            }
            return
        }
        val app = result.first
        val launchResult = result.second
        W8.i.a(strings[128] + entry + strings[3])
        // The completion record is written before hooks and scripts run, so the settings reflect
        // the new entry even if a script later throws.
        fileSystem.update(entry.settingsKey(), InstallDone(entry))
        forEachHook {
            it.onFinish(app)
        }
        historyStore.onUpdated(app)
        prepareInstance(app, task)
        eventLogger.reportUpdate(
            strings[77],
            task.id(),
            item.installedApp().productId(),
            item.descriptor().build(),
            entry.descriptor().build(),
            strings[14],
            userInitiated,
            silent,
            launchResult.toString()
        )
        errorReporter.showInfo(entry.descriptor().name() + strings[129])
    }

    /**
     * A failure while writing the script payload is caught separately and does not turn a
     * completed install into a failed one. Every other failure is reported as cancelled or failed,
     * and an error is shown only when the task was not cancelled.
     */
    private fun runAction(entry: UpdateEntry, task: TaskHandle, currentVersion: String, silent: Boolean = false) {
        try {
            eventLogger.reportInstall(
                strings[17],
                task.id(),
                entry.descriptor().productId(),
                currentVersion,
                entry.descriptor().build(),
                silent
            )
            val app = performInstall(entry, task)
            val payload = PluginFilter.from(app.descriptor()).buildPayload()
            try {
                fileSystem.update(entry.settingsKey(), RunScripts(this, payload))
                eventLogger.reportInstall(
                    strings[101],
                    task.id(),
                    entry.descriptor().productId(),
                    currentVersion,
                    entry.descriptor().build(),
                    silent,
                    strings[137]
                )
            } catch (x: Throwable) {
                W8.i.d(x, strings[1])
            }
        } catch (x: Throwable) {
            W8.i.d(x, strings[6])
            if (task.isCancelled()) eventLogger.reportInstall(
                strings[77],
                task.id(),
                entry.descriptor().productId(),
                currentVersion,
                entry.descriptor().build(),
                silent,
                strings[100]
            ) else {
                eventLogger.reportInstall(
                    strings[77],
                    task.id(),
                    entry.descriptor().productId(),
                    currentVersion,
                    entry.descriptor().build(),
                    silent,
                    strings[124]
                )
                errorReporter.showError(x.message ?: x.toString())
            }
        } finally {
            // Package-manager cleanup runs on every outcome.
            packageManager.cleanup()
        }
    }

    /**
     * The order is fixed: uninstall scripts and onRemove hooks run before removal, and the
     * settings refresh, report, onStop hooks and history update come after it. A removal failure
     * stops the sequence and shows an error even when silent; silent suppresses only the uninstall
     * reports.
     */
    private fun finishInstall(item: ToolboxItemState, task: TaskHandle, silent: Boolean = false) {
        val app = item.installedApp()
        applyUninstallScripts(app, task)
        forEachHook {
            it.onRemove(app)
        }
        try {
            removeApp(app, task)
        } catch (x: Throwable) {
            W8.i.c(x, strings[62] + item.descriptor().name() + ' ' + x.message)
            if (!silent) eventLogger.reportUninstall(item.productId(), item.descriptor().build(), strings[41], item.isReadOnly())
            errorReporter.showError(x.message ?: (strings[62] + item.descriptor().name()))
            return
        }
        uiQueue.update(ChannelRefresh2(item))
        if (!silent) eventLogger.reportUninstall(item.productId(), item.descriptor().build(), strings[14], item.isReadOnly())
        forEachHook {
            it.onStop(app)
        }
        historyStore.onRemoved(app)
    }

    private fun prepareInstance(app: InstalledApp, task: TaskHandle) {
        // The settings may be null, and the key may be missing. asObjectOrNew turns either case
        // into an object, so the scripts then run with their default enablement.
        val settings = fileSystem.read(app.settingsKey())
        val node: fN? = settings?.a(strings[75])
        val scriptSettings = asObjectOrNew(node)
        val scripts = app.descriptor().installScripts()
        runScripts(InstallContext.Install, scripts, scriptSettings, task, app)
    }

    /**
     * The uninstall counterpart of prepareInstance: it reads script settings from a different key
     * and runs the descriptor's uninstall scripts.
     */
    private fun applyUninstallScripts(app: InstalledApp, task: TaskHandle) {
        val settings = fileSystem.read(app.settingsKey())
        val node: fN? = settings?.a(strings[25])
        val scriptSettings = asObjectOrNew(node)
        val scripts = app.descriptor().uninstallScripts()
        runScripts(InstallContext.Uninstall, scripts, scriptSettings, task, app)
    }

    // Runs each enabled script through the hooks in a temporary directory that is removed afterwards.
    private fun runScripts(
        context: InstallContext,
        scripts: List<ProductScript>,
        settings: fR,
        task: TaskHandle,
        app: InstalledApp
    ) {
        for (original in scripts) {
            var script = original
            // Only scripts that have their own settings entry can be disabled. The flag falls back
            // to the script's enabledByDefault when it is absent.
            if (hasField(settings, script.id())) {
                val scriptSettings = asObjectOrNew(settings.a(script.id()))
                if (!getBooleanOrDefault(scriptSettings.a(strings[44]), script.enabledByDefault())) {
                    W8.i.b("" + context + strings[80] + script.id() + strings[76] + (if (script.enabledByDefault()) strings[37] else strings[94]))
                    continue
                }
            }
            if (script.hasProgressText()) task.setText(script.progressText(), false)
            // Each script gets a fresh temporary directory, which is passed to every hook and
            // entry.
            val file = Files.createTempDirectory(strings[134]).toFile()
            var ok = true
            for (hook in installHooks) {
                try {
                    // Each hook may replace the script, and the next hook receives the
                    // replacement. A failing hook skips the entries of a non-critical script but
                    // rethrows for a critical one.
                    script = hook.prepareScript(context, app, script, file)
                } catch (x: Throwable) {
                    W8.i.d(x, strings[2] + x.message)
                    ok = false
                    if (script.isCritical()) throw x
                }
            }
            try {
                if (!ok) {
                    W8.i.c(strings[51] + script.id() + strings[85])
                } else {
                    for (scriptEntry in script.entries()) {
                        runEntryScript(context, app, script, scriptEntry, file)
                    }
                }
            } finally {
                // finishScript runs for every hook and the directory is deleted, whether the
                // entries succeeded or not.
                installHooks.forEach { h ->
                    h.finishScript(context, app, script, file)
                }
                file.deleteRecursively()
            }
        }
    }

    private fun runEntryScript(
        context: InstallContext,
        app: InstalledApp,
        script: ProductScript,
        entry: ScriptEntry,
        file: File
    ) {
        var scriptEntry = entry
        // Hooks are chained the same way as for scripts: each one receives the entry returned by
        // the previous hook.
        for (hook in installHooks) scriptEntry = hook.prepareEntry(context, app, script, scriptEntry, file)
        try {
            try {
                // An empty command runs the arguments through the package manager's adapter.
                // Otherwise, a relative command such as bin/run is resolved against the install
                // directory.
                if (scriptEntry.command().isEmpty()) {
                    val adapter = packageManager.createAdapter(app)
                    adapter.runScript(scriptEntry.arguments(file.path), true, true, scriptEntry.environment())
                } else {
                    val command = File(scriptEntry.command())
                    val executable = if (command.isAbsolute) command else app.installDir().resolve(command)
                    ProcessHelper.launchWithTimeout(executable, scriptEntry.arguments(file.path), app.installDir(), scriptEntry.environment())
                }
            } catch (x: Throwable) {
                W8.i.b(strings[102] + script.id() + ' ' + x.message)
                // A non-critical entry failure is swallowed, so later entries still run; a
                // critical one aborts the script.
                if (script.isCritical()) throw x
            }
        } finally {
            // finishEntry runs for every hook even when the entry failed.
            installHooks.forEach { h ->
                h.finishEntry(context, app, script, scriptEntry, file)
            }
        }
    }

    /**
     * When the product id is unchanged, this is a plain update handled by runInstall, which
     * reports its own outcome. A different id means a migration: the new product is installed, the
     * old settings are carried over or a default target is written, the old item is removed
     * silently, and its rank is transferred.
     */
    fun executeInstall(
        item: ToolboxItemState,
        entry: UpdateEntry,
        task: TaskHandle,
        silent: Boolean,
        userInitiated: Boolean = false
    ) {
        try {
            W8.i.a(strings[113] + entry)
            if (entry.descriptor().productId() == item.productId()) {
                runInstall(item, entry, task, silent)
                return
            }
            eventLogger.reportUpdate(
                strings[99],
                task.id(),
                item.installedApp().productId(),
                item.descriptor().build(),
                entry.descriptor().build(),
                userInitiated = userInitiated,
                silent = silent
            )
            // The rank is read before anything changes, so the new app can take the old item's
            // position.
            val rank = uiQueue.current().rank(item.productId(), item.channelId())
            val app = performInstall(entry, task, true)
            forEachHook { h ->
                h.onMigrate(app)
            }
            val settings = fileSystem.read(item.settingsKey())
            // Non-empty old settings are copied to the new app's key. Otherwise the new app is
            // pinned through updateTo, with autoApply taken from the current settings.
            if (settings != null && !isEmptyNode(settings)) {
                W8.i.b(strings[139])
                fileSystem.put(app.settingsKey(), settings)
            } else {
                updateTo(app, BuildNumber(objectOf()), uiQueue.current().autoApply())
            }
            finishInstall(item, task, true)
            uiQueue.update(VersionRecord(app, rank))
            eventLogger.reportUpdate(
                strings[77],
                task.id(),
                entry.descriptor().productId(),
                item.descriptor().build(),
                entry.descriptor().build(),
                strings[14],
                userInitiated,
                silent
            )
        } catch (x: Throwable) {
            // Only migration failures are reported here, and the user is not shown an error for
            // them.
            if (entry.descriptor().productId() != item.productId()) {
                if (task.isCancelled()) {
                    eventLogger.reportUpdate(
                        strings[77],
                        task.id(),
                        item.installedApp().productId(),
                        item.descriptor().build(),
                        entry.descriptor().build(),
                        strings[24],
                        userInitiated,
                        silent
                    )
                } else {
                    eventLogger.reportUpdate(
                        strings[77],
                        task.id(),
                        item.installedApp().productId(),
                        item.descriptor().build(),
                        entry.descriptor().build(),
                        strings[41],
                        userInitiated,
                        silent
                    )
                }
            }
        } finally {
            packageManager.cleanup()
            // Publishing to settingsFlow in finally wakes SettingsHandler after every attempt, and
            // the task is finished here rather than in runInstall.
            publishUnit(settingsFlow)
            task.finish()
        }
    }

    /**
     * Builds the payload from the item's own config, with the platform set to the target
     * descriptor's build. It writes that payload and reports the change. Any failure is swallowed
     * apart from the W8 call, so restoreItem gets no error.
     */
    private fun applyRemoteConfig(item: ToolboxItemState, descriptor: ProductDescriptor) {
        try {
            val app = item.installedApp()
            W8.i.b(strings[0] + descriptor.summary())
            val config = item.config()
            val filter = PluginFilter.fromConfig(config)
            filter.setPlatform(descriptor.build())
            val payload = filter.buildPayload()
            fileSystem.update(app.settingsKey(), RemoteConfigWriter(payload))
            eventLogger.reportRemoteConfig(app.productId(), item.descriptor().build(), descriptor.build())
        } catch (x: Throwable) {
            W8.i.d(x, strings[93] + x.message)
        }
    }
}
