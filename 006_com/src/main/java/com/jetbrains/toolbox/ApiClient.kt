/*
 * Connects the application's services to a native UI in both directions. The init block subscribes
 * to many service and GUI streams and turns each emission into a named event via sendEvent, or
 * into a locale, theme or scale message. Named events go out on projectEvents and UI commands on
 * nativeRequests, and consumers read both through the stream accessors. Until initialize() runs,
 * events are held in a queue under lifecycleMutex; initialize replays them and sets started.
 * serverRequest is the inbound path: it maps each ToolboxRequest to service calls and returns JSON
 * text or an empty string, and all message names and log texts come from the STRINGS table in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.NativeMessagePayload
import com.jetbrains.toolbox.interop.handlers.nativeMessage
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * Bridges the Toolbox services and the native UI: forwards service events to the UI
 * and dispatches the calls the UI makes back into the services.
 */
class ApiClient(
    private val updateInstaller: UpdateInstaller,
    private val licenseService: LicenseService,
    private val analyticsService: AnalyticsService,
    private val protocolUrlHandler: ProtocolUrlHandler,
    private val channelManager: ChannelManager,
    private val licenseManager: LicenseManager,
    private val licenseStore: LicenseStore,
    private val baseInstaller: BaseInstaller,
    private val errorReporter: ErrorReporter,
    private val toolboxUpdater: ToolboxUpdater,
    private val protocolHandler: ProtocolHandler,
    private val flowUpdates: FlowUpdates,
    private val settingsManager: SettingsManager,
    private val configProvider: ConfigProvider,
    private val nativeGuiContext: NativeGuiContext,
    private val launchOptions: LaunchOptions,
) {
    /**
     * Set to true only inside initialize() while lifecycleMutex is held; sendEvent reads it first
     * without the lock as a fast path.
     */
    private var started = false
    /**
     * Guards started and pendingProjects together, so queueing in sendEvent and the replay in
     * initialize never interleave.
     */
    private val lifecycleMutex = Mutex()

    // Events posted before initialize() are queued here and replayed once the UI is ready.
    private val pendingProjects: MutableList<ToolboxProject> = ArrayList()

    /**
     * Every subscription forwards to a suspend sender. Emissions that arrive before initialize()
     * end up in pendingProjects rather than on projectEvents.
     */
    init {
        nativeGuiContext.windowEvents.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.focusEvents.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.navigationEvents.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.dialogEvents.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.notificationEvents.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.trayEvents.observe { sendEvent(it.name, it.args) }
        errorReporter.errors.observe { sendEvent(it.name, it.args) }
        nativeGuiContext.stateEvents.observe { sendEvent(it.name, it.args) }
        settingsManager.localeChanges.observe { sendLocale(it) }
        settingsManager.themeChanges.observe { sendTheme(it) }
        settingsManager.scaleChanges.observe { sendScale(it) }
        toolboxUpdater.events.observe { sendEvent(it.name, it.args) }
        licenseService.changes.observe { sendStartupState() }
        analyticsService.changes.observe { sendStartupState() }
        protocolHandler.requests.observe { sendEvent(it.name, it.args) }
        updateInstaller.toolEvents.observe { sendEvent(it.name, it.args) }
        updateInstaller.updateEvents.observe { sendEvent(it.name, it.args) }
        channelManager.events.observe { sendEvent(it.name, it.args) }
        settingsManager.changes.observe { sendEvent(it.name, it.args) }
        settingsManager.updatePolicy.changes.observe { sendEvent(it.name, it.args) }
    }

    /**
     * Outbound named events for the UI. Queued events are pushed here during initialize(), and
     * every later event goes here directly.
     */
    private val projectEvents = EventChannel<ToolboxProject>()
    private val nativeRequests = EventChannel<NativeMessagePayload>()

    /**
     * Sends one startup event that combines the license state with whether an analytics account
     * exists, so a change from either service resends the whole state.
     */
    internal suspend fun sendStartupState() {
        sendEvent(STRINGS[4], StartupArgs(StartupInfo(licenseService.state, analyticsService.account != null)))
    }

    /**
     * Must run once the UI is able to receive events. Replay, clearing, locale and theme all
     * happen under the lock, and started is set last, so an event that arrives meanwhile waits and
     * is then sent directly after the replayed ones.
     */
    suspend fun initialize() {
        lifecycleMutex.withLock {
            Logger.info(STRINGS[21])
            // Replays in insertion order. Because sendEvent keeps one entry per name, each event
            // name is delivered at most once here, with its latest arguments.
            for (project in pendingProjects) {
                Logger.a("${STRINGS[53]}${project.name}${STRINGS[16]}")
                projectEvents.send(project)
            }
            // Clearing the queue before started is set means no queued event is replayed twice.
            pendingProjects.clear()
            // onStart = true keeps an empty locale from producing a reset message at startup.
            sendLocale(settingsManager.current, true)
            sendTheme(settingsManager.current)
            // In headless mode the UI is only fed events and is not brought to the front.
            if (!launchOptions.isHeadless) {
                nativeGuiContext.activate()
            }
            started = true
        }
    }

    /**
     * Both start() and fetch() only signal a GUI context channel; they carry no payload.
     */
    suspend fun start() {
        emitSignal(nativeGuiContext.startChannel)
    }

    suspend fun fetch() {
        emitSignal(nativeGuiContext.fetchChannel)
    }

    /**
     * Picks one of three outcomes. A non-empty locale such as "de" is sent with its value. An
     * empty locale after startup sends a different message with an empty value, so the UI drops an
     * earlier choice. An empty locale at startup is only logged.
     */
    internal suspend fun sendLocale(settings: ToolboxSettings, onStart: Boolean = false) {
        val locale = settings.appearance.locale
        if (locale.isNotEmpty()) {
            Logger.info("${STRINGS[41]}$locale")
            nativeRequests.send(nativeMessage(STRINGS[50], STRINGS[2], locale))
        } else if (!onStart) {
            Logger.info(STRINGS[29])
            nativeRequests.send(nativeMessage(STRINGS[32], STRINGS[2], ""))
        } else {
            Logger.info(STRINGS[1])
        }
    }

    /**
     * The darkMode flag alone chooses between two table entries as the theme value. Nothing else
     * in the settings affects it.
     */
    internal suspend fun sendTheme(settings: ToolboxSettings) {
        val theme = if (settings.appearance.darkMode) STRINGS[55] else STRINGS[40]
        Logger.info("${STRINGS[43]}$theme")
        nativeRequests.send(nativeMessage(STRINGS[26], STRINGS[2], theme))
    }

    /**
     * The scale value is sent as its toString() form, so the UI receives text rather than a
     * number.
     */
    internal suspend fun sendScale(settings: ToolboxSettings) {
        nativeRequests.send(nativeMessage(STRINGS[23], STRINGS[10], settings.appearance.scale.toString()))
    }

    /**
     * Each space in the URL is replaced by a table entry before the protocol handler sees it. No
     * other characters are changed.
     */
    suspend fun openUrl(url: String) {
        protocolUrlHandler.handle(url.replace(" ", STRINGS[45]))
    }

    /**
     * Query requests return JSON text and action requests return "". Any exception other than
     * CriticalException is logged and also turns into "", so the UI cannot tell a failed action
     * from a successful one by the return value.
     */
    suspend fun serverRequest(call: ToolboxRequest): String {
        try {
            return when (call) {
                is ToolboxRequest.GetEnvironment ->
                    toolboxJson.encodeToString(JsonObject.serializer(), environmentInfo())
                is ToolboxRequest.GetConfig -> toolboxJson.encodeToString(configProvider.config)
                is ToolboxRequest.UpdateConfig -> {
                    // A full config object takes precedence over a key/value pair. If neither is
                    // present, the request is only logged and the call still returns "".
                    if (call.config != null) {
                        configProvider.update(call.config)
                    } else if (call.key != null && call.value != null) {
                        configProvider.update(call.key, call.value)
                    } else {
                        Logger.c("${STRINGS[47]}$call")
                    }
                    ""
                }
                is ToolboxRequest.CheckForUpdates -> {
                    // The trigger passed here is the same one SetUpdatePolicy uses after changing
                    // the policy.
                    updateInstaller.checkForUpdates(UpdateTrigger.USER_REQUEST)
                    ""
                }
                is ToolboxRequest.CheckToolboxUpdate -> {
                    toolboxUpdater.checkForUpdate(false)
                    ""
                }
                is ToolboxRequest.RefreshTools -> {
                    updateInstaller.refresh(false)
                    ""
                }
                is ToolboxRequest.ReportError -> {
                    errorReporter.report(call.message)
                    ""
                }
                is ToolboxRequest.GetToolboxUpdateState -> toolboxUpdater.state.toJson()
                is ToolboxRequest.GetToolsState -> updateInstaller.toolsState.toJson()
                is ToolboxRequest.OpenPage -> {
                    // The flow state is reset before the page loads, so the new page starts from a
                    // clean state.
                    flowUpdates.reset()
                    baseInstaller.load(call.page)
                    baseInstaller.show()
                    ""
                }
                is ToolboxRequest.Browse -> {
                    baseInstaller.browse(call.target)
                    ""
                }
                is ToolboxRequest.Navigate -> {
                    baseInstaller.navigate(call.target)
                    ""
                }
                is ToolboxRequest.NavigateHome -> {
                    baseInstaller.navigate(STRINGS[25])
                    ""
                }
                is ToolboxRequest.Log -> {
                    flowUpdates.log(call.level, call.message)
                    ""
                }
                is ToolboxRequest.ShowLogFolder -> {
                    openLogFolder()
                    ""
                }
                is ToolboxRequest.ShowLog -> {
                    flowUpdates.showLog(true)
                    ""
                }
                is ToolboxRequest.LogWithDetails -> {
                    flowUpdates.log(call.level, call.message, call.details)
                    ""
                }
                is ToolboxRequest.Activate -> {
                    nativeGuiContext.activate()
                    ""
                }
                is ToolboxRequest.ReloadGui -> {
                    emitSignal(nativeGuiContext.reloadChannel)
                    ""
                }
                is ToolboxRequest.ApplySettings -> {
                    settingsManager.applyPatch(call.patch)
                    ""
                }
                is ToolboxRequest.GetAccounts -> {
                    // A refresh happens only when both conditions hold: there are no accounts yet
                    // and the caller asked for one. The accounts are read afterwards, so a refresh
                    // that succeeds can fill this reply.
                    if (!settingsManager.hasAccounts() && call.refresh) {
                        channelManager.refresh()
                    }
                    settingsManager.accounts().toJson()
                }
                is ToolboxRequest.SetInstallLocation -> {
                    val path = call.path
                    // Validation runs on a child entry of the chosen path, not on the path itself.
                    // The stored install location is still the path as given.
                    val file = File(path).childFile(STRINGS[20])
                    try {
                        DirectoryValidator.validate(file, true)
                        settingsManager.update { it.withInstallLocation(path) }
                    } catch (e: Throwable) {
                        // Any validation or update failure is reported to the UI as an event
                        // carrying the path. The settings stay unchanged and the request still
                        // returns "".
                        sendEvent(STRINGS[48], PathArgs(path))
                    }
                    ""
                }
                is ToolboxRequest.SetUpdatePolicy -> {
                    settingsManager.updatePolicy.set(call.key, call.value)
                    // After the policy changes, an update check runs at once so the new policy
                    // takes effect.
                    updateInstaller.checkForUpdates(UpdateTrigger.USER_REQUEST)
                    ""
                }
                is ToolboxRequest.SignIn -> {
                    channelManager.signIn(baseInstaller)
                    ""
                }
                is ToolboxRequest.SignOut -> {
                    channelManager.signOut()
                    ""
                }
                is ToolboxRequest.LaunchTask -> {
                    // Runs in AppScope without waiting for it. The reply returns immediately, and
                    // failures inside the task are not caught by this method's try block.
                    AppScope.launch { nativeGuiContext.handle(call) }
                    ""
                }
                is ToolboxRequest.SetConsent -> {
                    updateConsent(call.accepted, call.statistics)
                    ""
                }
                is ToolboxRequest.ClearLicenses -> {
                    licenseStore.clear()
                    ""
                }
                is ToolboxRequest.ToolAction -> {
                    updateInstaller.runAction(call.toolId, call.payload)
                    ""
                }
                is ToolboxRequest.SetProjectHidden -> {
                    setProjectHidden(call.projectPath, call.hidden)
                    ""
                }
                is ToolboxRequest.SetProjectFavorite -> {
                    setProjectFavorite(call.projectPath, call.favorite)
                    ""
                }
                is ToolboxRequest.UpdateProject -> {
                    updateProject(call.projectPath, call.item)
                    ""
                }
                is ToolboxRequest.RemoveProject -> {
                    removeProject(call.projectPath)
                    ""
                }
                is ToolboxRequest.StartTool -> {
                    updateInstaller.startTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.UninstallTool -> {
                    updateInstaller.uninstallTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.ConfigureTool -> {
                    updateInstaller.configureTool(call.toolId, call.channelId, call.options)
                    ""
                }
                is ToolboxRequest.UpdateTool -> {
                    updateInstaller.updateTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.UpdateAllTools -> {
                    updateInstaller.updateAll()
                    ""
                }
                is ToolboxRequest.RollbackTool -> {
                    updateInstaller.rollbackTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.CancelTool -> {
                    updateInstaller.cancelTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.InstallToolVersion -> {
                    updateInstaller.installVersion(call.toolId, call.channelId, call.version)
                    ""
                }
                is ToolboxRequest.LaunchTool -> {
                    updateInstaller.launchTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.HandleProtocol -> {
                    protocolHandler.handle(call.payload)
                    ""
                }
                is ToolboxRequest.UpdateTools -> {
                    updateInstaller.applyToTools(call.toolIds, STRINGS[5])
                    ""
                }
                is ToolboxRequest.RemoveTools -> {
                    updateInstaller.applyToTools(call.toolIds, STRINGS[14])
                    ""
                }
                is ToolboxRequest.ShowToolFolder -> {
                    updateInstaller.showToolFolder(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.LaunchToolWithArguments -> {
                    updateInstaller.launchWithArguments(call.toolId, call.channelId, call.arguments)
                    ""
                }
                is ToolboxRequest.OpenInTool -> {
                    // The project is selected before the tool starts, so the tool launch can see
                    // the selection.
                    configProvider.select(call.projectPath)
                    updateInstaller.startTool(call.toolId, call.channelId)
                    ""
                }
                is ToolboxRequest.ConnectTool -> {
                    updateInstaller.connect(call.toolId, call.channelId, baseInstaller)
                    ""
                }
                is ToolboxRequest.SetToolModel -> {
                    updateInstaller.applyModel(call.toolId, call.channelId, call.model)
                    ""
                }
                is ToolboxRequest.SetToolSettings -> {
                    // The raw JSON element is decoded into ChannelSettings here. A decoding
                    // failure falls to the outer catch and yields "".
                    updateInstaller.applySettings(
                        call.toolId,
                        call.channelId,
                        ToolboxSettings.json.decodeFromJsonElement(ChannelSettings.serializer(), call.settings),
                    )
                    ""
                }
                is ToolboxRequest.ResetGui -> {
                    // A forced reset followed by reload() asks the UI to load itself again from a
                    // cleared state.
                    flowUpdates.reset(force = true)
                    reload()
                    ""
                }
            }
        } catch (e: Throwable) {
            // Every failure is logged here before deciding whether to rethrow it.
            Logger.c(e)
            // Only CriticalException escapes to the caller. Every other throwable is swallowed.
            if (e is CriticalException) {
                throw e
            }
            return ""
        }
    }

    /**
     * Sent on nativeRequests with an empty value. ResetGui uses this method after its forced
     * reset.
     */
    suspend fun reload() {
        nativeRequests.send(nativeMessage(STRINGS[38], STRINGS[33], ""))
    }

    /**
     * projectStream() and nativeRequestStream() give read access to the two outbound channels.
     */
    fun projectStream(): EventStream<ToolboxProject> = projectEvents.stream()

    fun nativeRequestStream(): EventStream<NativeMessagePayload> = nativeRequests.stream()

    /**
     * Returns the channel itself rather than a stream, so the holder can also send native requests
     * on it.
     */
    fun getNativeRequestChannel(): EventChannel<NativeMessagePayload> = nativeRequests

    /**
     * The unlocked check of started is a fast path once initialization is done. The second check
     * under the lock decides between queueing and sending, so an event racing with initialize() is
     * either replayed by it or sent after it.
     */
    internal suspend fun sendEvent(name: String, args: EventArgs? = null) {
        if (!started) {
            lifecycleMutex.withLock {
                if (!started) {
                    // Deduplicates by name. If two events with the same name arrive before
                    // startup, only the second one, with its arguments, stays queued, and it moves
                    // to the end of the queue.
                    pendingProjects.removeIf { it.name == name }
                    pendingProjects.add(ToolboxProject(name, args))
                    return
                }
            }
        }
        // Reached once started is true, either through the fast path or after the locked check
        // fails.
        projectEvents.send(ToolboxProject(name, args))
    }

    /**
     * Each project edit below is a single settingsManager.update that applies a transform to the
     * current settings.
     */
    internal suspend fun setProjectFavorite(projectPath: String, favorite: Boolean) {
        settingsManager.update { it.withFavoriteProject(projectPath, favorite) }
    }

    internal suspend fun setProjectHidden(projectPath: String, hidden: Boolean) {
        settingsManager.update { it.withHiddenProject(projectPath, hidden) }
    }

    internal suspend fun updateProject(projectPath: String, item: JsonObject) {
        settingsManager.update { it.withProjectItem(projectPath, item) }
    }

    internal suspend fun removeProject(projectPath: String) {
        settingsManager.update { it.withoutProject(projectPath) }
    }

    /**
     * Statistics are stored only when consent is accepted. A decline calls setAccepted(false) and
     * leaves the stored statistics flag as it was.
     */
    internal suspend fun updateConsent(accepted: Boolean, statistics: Boolean) {
        licenseManager.setAccepted(accepted)
        if (accepted) {
            settingsManager.update { it.withStatistics(statistics) }
        }
    }

    /**
     * Shows the log view first, then opens the folder holding the log.
     */
    private fun openLogFolder() {
        flowUpdates.showLog(false)
        val path = flowUpdates.logPath()
        // On Windows an external program found by ExecutableLocator gets the log path as an
        // argument. If it cannot be found, the !! throws. That error and any start error are
        // caught and logged, and control falls through to browse.
        if (SystemInfo.isWindows) {
            val arguments = listOf(STRINGS[6], path)
            try {
                // A successful start returns early, so browse is skipped.
                ProcessRunner.start(ExecutableLocator.find(STRINGS[18])!!, arguments)
                return
            } catch (e: Throwable) {
                Logger.c("${STRINGS[30]}$path${STRINGS[7]}")
            }
        }
        // Reached on every platform other than Windows, and on Windows only after the external
        // program has failed.
        baseInstaller.browse(path)
    }

    /**
     * Builds the GetEnvironment reply from the OS type in lower case, the system description, the
     * current page, two fixed numbers and the inverse of SystemInfo.isLegacy.
     */
    private fun environmentInfo(): JsonObject {
        return jsonObjectOf(
            STRINGS[11] to SystemInfo.osType.lowercase(Locale.getDefault()),
            STRINGS[35] to systemDescription(),
            STRINGS[46] to baseInstaller.currentPage,
            STRINGS[54] to 90,
            STRINGS[17] to 140,
            STRINGS[42] to !SystemInfo.isLegacy,
        )
    }

    /**
     * Normally returns the OS name and version joined by a space. On macOS, when the runtime
     * architecture differs from the host, it puts the runtime architecture's name and version and
     * a table entry in front, then the base description and a closing parenthesis.
     */
    private fun systemDescription(): String {
        val description = "${SystemInfo.osName} ${SystemInfo.osVersion}"
        if (SystemInfo.isMac && runtimeArchitecture() != Architecture.host) {
            return "${runtimeArchitecture().displayName} ${runtimeArchitecture().version}${STRINGS[56]}$description)"
        }
        return description
    }

    companion object {
        /**
         * Built once when the companion object loads. The unchecked cast assumes decodeStrings
         * filled every slot it returns.
         */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = decodeStrings() as Array<String>

        // Unpacks the XOR-encoded string table.
        private fun decodeStrings(): Array<String?> {
            // Has room for 57 entries, and each decoded chunk takes the next slot in order.
            val decoded = arrayOfNulls<String>(57)
            var count = 0
            var data = ""
            var length = "".length
            // Each chunk's length comes from the character just before it. The first length is
            // this constant, and later lengths are read from data[position].
            var chunkLength = '\u000f'.code
            var position = -1
            while (true) {
                // Chunks in the first table are decoded with key 76. The inner loop switches to 77
                // for the second table.
                var key = 76
                position++
                var part = data.substring(position, position + chunkLength)
                // Marks whether the first table is still being read. It is cleared after the first
                // decode in the inner loop.
                var firstTable = true
                while (true) {
                    decoded[count++] = decode(key, prepare(part))
                    position += chunkLength
                    // In the second table, reaching the end of the data ends the whole decode and
                    // returns the array.
                    if (!firstTable) {
                        if (position >= length) {
                            return decoded
                        }
                        chunkLength = data[position].code
                    } else {
                        // While the first table has data left, the next length is read and the
                        // outer loop starts another chunk with key 76.
                        if (position < length) {
                            chunkLength = data[position].code
                            break
                        }
                        // When the first table runs out, the data, its length, the chunk length
                        // and the position are all reset so reading continues in the second table.
                        data = ""
                        length = "".length
                        chunkLength = '\u0006'.code
                        position = -1
                    }
                    // From here on, every chunk is decoded with key 77.
                    key = 77
                    position++
                    part = data.substring(position, position + chunkLength)
                    firstTable = false
                }
            }
        }

        /**
         * Single-character strings get one extra XOR with 0x2f on their only character before the
         * main decode step. Longer strings pass through unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor mask, where the mask cycles with a period of 7 over
         * the character index. For example, index 8 gives 8 % 7 = 1, so mask 116 is used, and with
         * key 76 the character is XORed with 76 xor 116 = 56.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 116
                    2 -> 56
                    3 -> 126
                    4 -> 68
                    5 -> 62
                    else -> 47
                }
                // The array is changed in place. prepare's output is consumed here and not reused.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning means equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
