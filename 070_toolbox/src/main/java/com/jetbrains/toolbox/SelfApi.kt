/*
 * SelfApi connects a UI message layer to the app's services, in both directions. Incoming requests
 * arrive as BaseMessage values in handleRequest, which routes each kind to a service and returns a
 * JSON string or an empty one. Outgoing traffic uses two channels. callQueue carries named calls,
 * which enqueueCall holds in queuedCalls until flushQueuedCalls marks the bridge started.
 * requestQueue carries MessageFactory payloads built from settings changes. The constructor
 * subscribes to the services' change streams, and every literal string comes from a table the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.messages.MessageFactory
import com.jetbrains.toolbox.interop.nativegui.MessagePayload
import com.jetbrains.toolbox.model.ToolConfig
import com.jetbrains.toolbox.model.ToolboxSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Holds the services it routes to and the startup state shared by enqueueCall and
 * flushQueuedCalls, which both take the same mutex before touching queuedCalls or started.
 */
class SelfApi(
    private val projectService: ItemListener,
    private val accountService: CacheSizeTracker,
    private val sessionService: TaskRunner,
    private val deepLinkHandler: ProtocolUrlHandler,
    private val updateService: AuthTokenRepository,
    private val consentService: LicenseAcceptor,
    private val eventService: ProjectListManager,
    private val logManager: LauncherInstaller,
    private val downloadService: TaskManager,
    private val appUpdater: UpdateManager,
    private val appConfigService: DeepLinkHandler,
    private val uiController: StatisticsReporter,
    private val settingsManager: SettingsManager,
    private val remoteClient: AgreementStore,
    private val stateStore: ApiClient,
    private val appLifecycle: ConfigLookup
) {
    /**
     * Becomes true only at the end of flushQueuedCalls; while false, enqueueCall stores calls
     * instead of emitting them.
     */
    private var started = false
    private val mutex = Mutex()
    /**
     * Pending calls in arrival order, at most one per name, because enqueueCall drops an older
     * entry with the same name.
     */
    private val queuedCalls = mutableListOf<NamedEntry>()

    /**
     * Of all these subscriptions, only the three settings streams feed handlers here: a settings
     * change pushes the selection, a preferences change reports the enabled flag, and a value
     * change reports the level.
     */
    init {
        stateStore.stateUpdates().subscribe { }
        stateStore.progressUpdates().subscribe { }

        stateStore.statusUpdates().subscribe { }
        stateStore.listUpdates().subscribe { }
        stateStore.detailUpdates().subscribe { }
        stateStore.errorUpdates().subscribe { }

        downloadService.changes().subscribe { }
        stateStore.notificationUpdates().subscribe { }

        settingsManager.settingsChanges().subscribe { pushSettings(it) }
        settingsManager.preferencesChanges().subscribe { reportSettings(it) }
        settingsManager.valueChanges().subscribe { reportSettingsValue(it) }

        appUpdater.updates().subscribe { }
        accountService.sizeChanges().subscribe { }

        sessionService.taskChanges().subscribe { }
        appConfigService.changes().subscribe { }

        projectService.stateChanges().subscribe { }
        projectService.toolChanges().subscribe { }

        updateService.authChanges().subscribe { }
        settingsManager.accountChanges().subscribe { }
        settingsManager.repositories().changes().subscribe { }
    }

    // Created after the subscriptions above.
    private val callQueue = EventChannel<NamedEntry>()
    private val requestQueue = EventChannel<MessagePayload>()

    /**
     * Sends strings[21] with the current cache size and whether a task is running (currentTask()
     * non-null); before startup it waits in queuedCalls like any other call.
     */
    internal suspend fun reportStartup() {
        enqueueCall(
            strings[21],
            StartupArgs(ChannelSettings2(accountService.currentSize(), sessionService.currentTask() != null))
        )
    }

    /**
     * Runs the startup hand-off under the mutex: it emits the held calls in order, empties the
     * list, sends the current settings, optionally refreshes state, and only then sets started. An
     * enqueueCall blocked on the mutex meanwhile finds started true and emits after the flushed
     * calls, so the order is kept.
     */
    suspend fun flushQueuedCalls() {
        mutex.withLock {
            Logger.info(strings[40])
            queuedCalls.forEach {
                Logger.a(strings[2] + it.name + strings[35])
                callQueue.emit(it)
            }
            queuedCalls.clear()
            // onStart is true here, so an empty selection is only logged and no clearing message
            // goes out.
            pushSettings(settingsManager.getSettings(), true)
            reportSettings(settingsManager.getSettings())
            // appLifecycle can turn off the initial state refresh.
            if (!appLifecycle.isRefreshDisabled()) {
                stateStore.refresh()
            }
            started = true
        }
    }

    /**
     * Passes the store's state-request signal to EventSignals.trigger; the next method does the
     * same for event requests.
     */
    suspend fun flushStateChannel() {
        EventSignals.trigger(stateStore.stateRequests())
    }

    suspend fun flushEventChannel() {
        EventSignals.trigger(stateStore.eventRequests())
    }

    /**
     * Picks one of three outcomes. A non-empty selection sends strings[50]/strings[39] with that
     * selection. An empty selection outside startup sends strings[12]/strings[51] with an empty
     * payload. An empty selection at startup only logs. For example, selected "" with onStart true
     * emits nothing.
     */
    internal suspend fun pushSettings(settings: ToolboxSettings, onStart: Boolean = false) {
        val selected = settings.preferences().selected()
        if (selected.isNotEmpty()) {
            Logger.info(strings[7] + selected)
            requestQueue.emit(MessageFactory.create(strings[50], strings[39], selected))

        } else if (!onStart) {
            Logger.info(strings[23])
            requestQueue.emit(MessageFactory.create(strings[12], strings[51], ""))

        } else {
            Logger.info(strings[47])
        }
    }

    /**
     * Sends strings[38] with strings[0] when preferences are enabled and strings[14] otherwise.
     */
    internal suspend fun reportSettings(settings: ToolboxSettings) {
        val selected =
            if (settings.preferences().isEnabled()) strings[0]
            else strings[14]
        Logger.info(strings[27] + selected)
        requestQueue.emit(MessageFactory.create(strings[38], strings[51], selected))
    }


    /**
     * The level is sent as its toString() text under the strings[17] message.
     */
    internal suspend fun reportSettingsValue(settings: ToolboxSettings) {
        val value = settings.preferences().level()
        requestQueue.emit(MessageFactory.create(strings[17], strings[51], value.toString()))
    }

    /**
     * Swaps every space in the URL for strings[25] before handing it on, so the handler never sees
     * a raw space.
     */
    suspend fun handleDeepLink(url: String) {
        deepLinkHandler.handle(url.replace(" ", strings[25]))
    }

    /**
     * Dispatches one request by its runtime type. Query kinds return JSON, and command kinds
     * return "" once the service call comes back. Any Throwable is logged and turned into "",
     * except a CriticalException, which is rethrown to the caller.
     */
    suspend fun handleRequest(call: BaseMessage): String {
        return try {
            // The inner return leaves from inside try, so the catch below applies only to
            // exceptions thrown by a branch.
            return when (call) {
                is GetEnvironment -> JsonSupport.json().encodeToString(JsonObject.serializer(), environment())
                is GetStoredValues -> JsonSupport.json().encodeToString(remoteClient.getAll())

                is SetStoredValues -> {
                    // A full values map takes precedence. A single pair is stored only if both key
                    // and value are non-null, and anything else is logged and changes nothing.
                    if (call.values() != null) {
                        remoteClient.putAll(call.values()!!)
                    } else if (call.key() != null && call.value() != null) {
                        remoteClient.put(call.key()!!, call.value()!!)
                    } else {
                        Logger.c(strings[41] + call)
                    }
                    ""
                }

                is CheckForUpdates -> {
                    projectService.checkForUpdates(UpdateReason.USER_REQUEST)
                    ""
                }

                is CheckForAppUpdate -> {
                    appUpdater.checkForUpdates(false)
                    ""
                }

                is Rescan -> {
                    projectService.rescan(false)
                    ""
                }

                is CancelTask -> {
                    downloadService.cancel(call.taskId())
                    ""

                }

                is GetAppUpdateState -> appUpdater.updateState().toJsonString()

                is GetToolsState -> projectService.state().toJsonString()

                is NavigateTo -> {
                    uiController.hide()
                    // Navigates first and then brings the window to the front, after the UI
                    // controller has been hidden.
                    logManager.navigate(call.route());logManager.bringToFront()
                    ""
                }

                is OpenUrl -> {
                    logManager.open(call.target())
                    ""
                }

                is RevealPath -> {
                    logManager.reveal(call.path())
                    ""
                }

                is OpenDefaultLocation -> {
                    logManager.reveal(strings[56])
                    ""
                }

                is Resize -> {
                    uiController.setSize(call.width(), call.height())
                    ""
                }

                is OpenExternally -> {
                    openExternally()
                    ""
                }

                is ShowWindow -> {
                    uiController.setVisible(true)
                    ""
                }

                is SetBounds -> {
                    uiController.setBounds(call.x(), call.y(), call.mode())
                    ""
                }

                is Refresh -> {
                    stateStore.refresh()
                    ""
                }

                is Reload -> {
                    EventSignals.trigger(stateStore.reloadRequests()); ""
                }

                is ChangeSettings -> {
                    settingsManager.applyChange(call.change())
                    ""
                }

                is GetAccount -> {
                    // A login is started only if there is no account and the caller asked for
                    // auto-login; the account state is returned in either case.
                    if (!settingsManager.hasAccount() && call.autoLogin()) {
                        updateService.startLogin()
                    }
                    settingsManager.accountState().toJsonString()
                }

                is SetInstallLocation -> {
                    val selection = call.location()
                    // Checks the strings[43] subfolder under the chosen location rather than the
                    // location itself.
                    val downloadDir =
                        Platform.resolve(File(selection), strings[43])
                    try {
                        // The location is saved only if this check passes. Any failure, from the
                        // check or the update, leaves settings unchanged and reports strings[26]
                        // with the chosen path through enqueueCall.
                        FileAccess.checkDirectory(downloadDir, true)
                        settingsManager.update { settings ->
                            settings.withInstallLocation(selection)
                        }
                    } catch (e: Throwable) {
                        enqueueCall(strings[26], SelectionArgs(selection))
                    }
                    ""
                }

                is AddRepository -> {
                    settingsManager.repositories().add(call.name(), call.url())
                    // After the repository is added, an update check runs with USER_REQUEST.
                    projectService.checkForUpdates(UpdateReason.USER_REQUEST)
                    ""
                }

                is LogIn -> {
                    updateService.logIn(logManager)
                    ""
                }

                is LogOut -> {
                    updateService.logOut()
                    ""
                }

                is RunInBackground -> {
                    // The work is started detached, and "" is returned without waiting, so any
                    // error in perform never reaches this catch.
                    BackgroundJobs.launch {
                        projectService.perform(call)
                    }
                    ""
                }

                is SetConsent -> {
                    setConsent(call.accepted(), call.statistics())
                    ""
                }

                is RefreshProjects -> {
                    eventService.refresh()
                    ""
                }

                is UpdateToolSettings -> {
                    projectService.updateSettings(call.toolId(), call.settings())
                    ""
                }

                is SetProjectHidden -> {
                    setProjectHidden(call.path(), call.hidden())
                    ""
                }

                is SetProjectFavorite -> {
                    setProjectFavorite(call.path(), call.favorite())
                    ""
                }

                is UpdateProject -> {
                    updateProject(call.path(), call.item())
                    ""
                }

                is RemoveProject -> {
                    removeProject(call.path())
                    ""
                }

                is InstallTool -> {
                    projectService.install(call.toolId(), call.channelId())
                    ""
                }

                is UninstallTool -> {
                    projectService.uninstall(call.toolId(), call.channelId())
                    ""
                }

                is SaveToolSettings -> {
                    projectService.saveSettings(call.toolId(), call.channelId(), call.settings())
                    ""
                }

                is ShowTool -> {
                    projectService.showInFolder(call.toolId(), call.channelId())
                    ""
                }

                is CancelAll -> {
                    projectService.cancelAll()
                    ""
                }

                is CancelTool -> {
                    projectService.cancel(call.toolId(), call.channelId())
                    ""
                }

                is UpdateTool -> {
                    projectService.update(call.toolId(), call.channelId())
                    ""
                }

                is InstallToolVersion -> {
                    projectService.installVersion(call.toolId(), call.channelId(), call.version())
                    ""
                }

                is LaunchTool -> {
                    projectService.launch(call.toolId(), call.channelId())
                    ""
                }

                is ApplyConfig -> {
                    appConfigService.apply(call.config())
                    ""
                }

                is BatchInstall -> {
                    projectService.applyBatch(call.toolIds(), strings[49])
                    ""
                }

                is BatchRemove -> {
                    projectService.applyBatch(call.toolIds(), strings[10])
                    ""
                }

                is RollbackTool -> {
                    projectService.rollback(call.toolId(), call.channelId())
                    ""
                }

                is SetToolArguments -> {
                    projectService.setArguments(call.toolId(), call.channelId(), call.arguments())
                    ""
                }

                is InstallFromStore -> {
                    // The stored entry under storeKey is removed before the install starts, so it
                    // is gone even if the install throws.
                    remoteClient.remove(call.storeKey())
                    projectService.install(call.toolId(), call.channelId())
                    ""
                }

                is OpenToolWith -> {
                    projectService.openWith(call.toolId(), call.channelId(), logManager)
                    ""
                }

                is SetToolAction -> {
                    projectService.setAction(call.toolId(), call.channelId(), call.action())
                    ""
                }

                is SetToolConfig -> {
                    // The raw JSON config is decoded into ToolConfig with ToolboxSettings' JSON
                    // settings; a decoding failure falls into the catch and yields "".
                    projectService.setConfig(
                        call.toolId(),
                        call.channelId(),
                        ToolboxSettings.json().decodeFromJsonElement(ToolConfig.serializer(), call.config())
                    )
                    ""
                }

                is Restart -> {
                    // Hides the UI with exit set, then emits the session message through
                    // createSession.
                    uiController.hide(exit = true)
                    createSession()
                    ""
                }
                else -> throw NoWhenBranchMatchedException()
            }


        } catch (e: Throwable) {
            Logger.c(e)
            if (e is CriticalException) {
                throw e
            }
            ""
        }
    }

    suspend fun createSession() {
        // Emits strings[20]/strings[52] with an empty payload on requestQueue.
        requestQueue.emit(MessageFactory.create(strings[20], strings[52], ""))
    }

    /**
     * Read-only stream views of the two channels; getRequestQueue instead returns the channel
     * itself, so holders can also emit to it.
     */
    fun getCallQueue(): EventStream<NamedEntry> {
        return callQueue.asStream()
    }

    fun getRequestFlow(): EventStream<MessagePayload> {
        return requestQueue.asStream()
    }

    fun getRequestQueue(): EventChannel<MessagePayload> {
        return requestQueue
    }

    /**
     * Uses a double-checked test of started: the fast path skips the lock after startup, and the
     * second check under the lock keeps a call from being stored after flushQueuedCalls has
     * emptied the list. Re-queuing a name moves it to the end; for example, [A, B] plus A gives
     * [B, A] with A's new args.
     */
    internal suspend fun enqueueCall(name: String, args: ConfigReader? = null) {
        if (!started) {
            mutex.withLock {
                // Checked again under the lock; calls made before startup are kept until flushQueuedCalls.
                if (!started) {
                    queuedCalls.removeIf { it.name == name }
                    queuedCalls.add(NamedEntry(name, args))
                    return
                }
            }
        }
        callQueue.emit(NamedEntry(name, args))
    }

    /**
     * This method and the next three each apply one immutable settings transform through
     * settingsManager.update, keyed by project path.
     */
    internal suspend fun setProjectFavorite(projectPath: String, favorite: Boolean) {
        settingsManager.update { settings ->
            settings.withProjectFavorite(projectPath, favorite)
        }
    }

    internal suspend fun setProjectHidden(projectPath: String, hidden: Boolean) {
        settingsManager.update { settings ->
            settings.withProjectHidden(projectPath, hidden)
        }
    }

    internal suspend fun updateProject(projectPath: String, item: JsonObject) {
        settingsManager.update { settings ->
            settings.withProject(projectPath, item)
        }
    }

    internal suspend fun removeProject(projectPath: String) {
        settingsManager.update { settings ->
            settings.withoutProject(projectPath)
        }
    }

    /**
     * The acceptance is always recorded. The statistics flag is stored only when accepted, so
     * accepted false with statistics true leaves statistics unchanged.
     */
    internal suspend fun setConsent(accepted: Boolean, statistics: Boolean) {
        consentService.accept(accepted)
        if (accepted) {
            settingsManager.update { settings ->
                settings.withStatistics(statistics)
            }
        }
    }

    /**
     * Hides the window, then opens its page URL. On systems that need an external opener, it
     * starts the program found under strings[28] with strings[36] and the URL. If that program is
     * not found (the !! throws) or fails to start, it logs and falls back to logManager.open.
     */
    private fun openExternally() {
        uiController.setVisible(false)
        val content = uiController.pageUrl()

        if (OsInfo.needsExternalOpener()) {
            runCatching {
                ProcessRunner.start(
                    Executables.find(strings[28])!!,
                    listOf(strings[36], content)
                )
            }.onFailure {
                Logger.c(strings[3] + content + strings[22])
                logManager.open(content)
            }
        } else {
            logManager.open(content)
        }
    }

    /**
     * Builds a flat JSON object: the OS family lowercased in the default locale, the system
     * description, the UI mode, the two fixed numbers 90 and 140, and the negation of isManaged.
     */
    private fun environment(): JsonObject {
        val hostType = OsInfo.family()
        val hostName = hostType.lowercase(Locale.getDefault())
        return JsonSupport.jsonObjectOf(
            strings[4] to hostName,
            strings[33] to systemDescription(),
            strings[34] to logManager.uiMode(),
            strings[5] to 90,
            strings[48] to 140,
            strings[46] to !OsInfo.isManaged()
        )
    }

    /**
     * Returns "name version" for the current OS. When it is virtualized and the host system
     * differs, the host comes first. For example, host "A 1" over guest "B 2" gives "A 1" +
     * strings[19] + "B 2)".
     */
    private fun systemDescription(): String {
        val name = "${OsInfo.name()} ${OsInfo.version()}"

        if (OsInfo.isVirtualized() && Platform.hostSystem() != HostSystem.current()) {
            return "${Platform.hostSystem().name()} ${Platform.hostSystem().version()}" + strings[19] + name + ")"
        }
        return name
    }

    companion object {
        /**
         * Filled once when the class loads; every strings[n] lookup above indexes this table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Only a one-character input is changed: its single char is XORed with 42 before
         * decryptString runs. Longer inputs are returned as they are.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 42).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key and a mask that repeats every 7 positions. For example,
         * position 8 uses 8 % 7 = 1, so m is 48, and with key 124 the char is XORed with 124 xor
         * 48 = 76. The result is interned.
         */
        private fun decryptString(i: Int, chars: CharArray): String {
            for (k in chars.indices) {
                val m = when (k % 7) {
                    0 -> 27
                    1 -> 48
                    2 -> 65
                    3 -> 52
                    4 -> 25
                    5 -> 120
                    else -> 42
                }
                chars[k] =
                    (i.xor(m) xor chars[k].code).toChar()
            }
            return String(chars).intern()
        }

        // Each chunk is prefixed by its length; the first blob uses key 124, the second key 22.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Has 57 slots, and the unchecked cast at the return assumes the loop filled every
            // one.
            val decoded = arrayOfNulls<String>(57)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk's length is fixed at 6; every later chunk's length is read from the
            // blob.
            var chunkLength = 6
            var offset = -1
            outer@ while (true) {
                var key = 124
                // Moves from -1 to 0 at the start and, on each later pass, steps past the length
                // char. Trace: the first chunk is [0, 6), then length = blob[6], and the next
                // chunk starts at 7.
                offset++
                var chunk = blob.substring(offset, offset + chunkLength)
                var inSecondBlob = false
                while (true) {
                    val value = decryptString(key, toXorChars(chunk))
                    decoded[index++] = value
                    offset += chunkLength
                    // In the second blob, running past its end finishes decoding; otherwise the
                    // next length char is read and the inner loop continues with key 22.
                    if (inSecondBlob) {
                        if (offset >= blobLength) {
                            return decoded as Array<String>
                        }
                        chunkLength = blob[offset].code
                    } else {
                        // While the first blob still has data, the next length is read and the
                        // outer loop restarts with key 124.
                        if (offset < blobLength) {
                            chunkLength = blob[offset].code
                            continue@outer
                        }
                        // Once the first blob is used up, this switches to the second blob with a
                        // first chunk of 13 and resets offset so the shared increment lands on 0.
                        blob = ""
                        blobLength = blob.length
                        chunkLength = 13
                        offset = -1
                    }
                    key = 22
                    offset++
                    chunk = blob.substring(offset, offset + chunkLength)
                    inSecondBlob = true
                }
            }
        }
    }
}
