/*
 * Connects the desktop UI to the application's services. UI calls arrive through handle, which
 * sends each call type to the matching manager or store and answers with JSON or an empty string.
 * Outbound traffic leaves on two channels, named payloads and interop messages, which callers read
 * through the stream accessors. The init block subscribes to service and settings events so that
 * many changes resend the session state, connection URL, auth mode or login. Named events sent
 * before onReady wait in a mutex-guarded queue that onReady drains before setting isReady; log
 * texts, message names and config keys come from the companion string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.messages.InteropMessage
import com.jetbrains.toolbox.interop.messages.InteropMessages
import com.jetbrains.toolbox.model.LaunchOptions
import com.jetbrains.toolbox.model.Settings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.StringFormat
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.Locale

/**
 * Its own state is limited to the readiness flag, its mutex, the pending queue and the two
 * outbound channels; all other work is passed to the injected collaborators.
 */
class ApiHost(
    private val appManager: ApplicationManager,
    private val feedStore: FeedStore,
    private val taskRegistry: TaskRegistry,
    private val urlRouter: UrlRouter,
    private val apiService: ApiService,
    private val consentStore: ConsentStore,
    private val projectsRepository: ProjectsRepository,
    private val toolboxIntegration: ToolboxIntegration,
    private val taskManager: TaskManager,
    private val updateManager: UpdateManager,
    private val deepLinkHandler: DeepLinkHandler,
    private val statisticsReporter: StatisticsReporter,
    private val settingsManager: SettingsManager,
    private val licenseStore: LicenseStore,
    private val eventBus: EventBus,
    private val launchArguments: LaunchArguments
) {

    /**
     * Written only inside the mutex, but read without it as a fast path in sendEvent; nothing in
     * this class sets it back to false once it is true.
     */
    private var isReady = false
    /**
     * Guards pendingPayloads and the switch of isReady to true, so a sendEvent racing with onReady
     * either queues before the drain or waits and then emits after it.
     */
    private val mutex = Mutex()

    // Events sent before the UI is ready are queued here.
    private val pendingPayloads: MutableList<Payload> = ArrayList()

    /**
     * Registers one subscription per event source. Every change reported by feeds, task registry,
     * task manager, update status, application changes or progress, or the account rebuilds and
     * resends the session state.
     */
    init {
        eventBus.activations().subscribe { eventBus.showWindow() }
        // Focus changes map to attach and theme changes to detach; each only passes an event-bus
        // signal source to signal.
        eventBus.focusChanges().subscribe { attach() }
        eventBus.themeChanges().subscribe { detach() }
        eventBus.languageChanges().subscribe { statisticsReporter.flush(false) }
        eventBus.screenChanges().subscribe { sendClearRequest() }
        eventBus.visibilityChanges().subscribe { apiService.refreshAccount() }
        taskManager.tasks().subscribe { sendSessionState() }
        eventBus.hotkeys().subscribe { eventBus.showWindow() }
        // Settings changes and resets both resend the connection URL with onStart left false, so
        // an emptied URL produces the empty-value message rather than only a log line.
        settingsManager.changes().subscribe { sendConnectionUrl(it) }
        settingsManager.connectionChanges().subscribe { sendAuthMode(it) }
        settingsManager.credentialChanges().subscribe { sendLogin(it) }
        updateManager.statusChanges().subscribe { sendSessionState() }
        feedStore.changes().subscribe { sendSessionState() }
        taskRegistry.changes().subscribe { sendSessionState() }
        deepLinkHandler.requests().subscribe { eventBus.showWindow() }
        appManager.changes().subscribe { sendSessionState() }
        appManager.progress().subscribe { sendSessionState() }
        apiService.accountChanges().subscribe { sendSessionState() }
        settingsManager.resets().subscribe { sendConnectionUrl(it) }
        // Certificate changes carry no settings, so the current settings are read at that moment
        // to resend the login account.
        settingsManager.certificates().changes().subscribe { sendLogin(settingsManager.settings()) }
    }

    /**
     * Outbound named events; only sendEvent and onReady emit here, and readers attach through
     * payloadStream.
     */
    private val payloads = EventChannel<Payload>()
    /**
     * Outbound interop messages built by InteropMessages.create; emitted by the send helpers and
     * sendClearRequest.
     */
    private val messages = EventChannel<InteropMessage>()

    /**
     * Pairs the current feed with whether the task registry has an active task. It goes through
     * sendEvent, so before onReady it replaces any queued event with the same name.
     */
    internal suspend fun sendSessionState() {
        sendEvent(
            strings[37],
            SessionStateArgs(SessionState(feedStore.current(), taskRegistry.activeTask() != null))
        )
    }

    // Flushes the queued events and marks the host as ready.
    suspend fun onReady() {
        // Everything runs under the lock, so sendEvent calls arriving meanwhile wait; once
        // released they see isReady true and emit after the drained ones.
        mutex.withLock {
            Logger.info(strings[40])
            // Queued payloads go out in insertion order, and each name appears at most once
            // because sendEvent removed older entries with that name.
            for (payload in pendingPayloads) {
                Logger.a(strings[54] + payload.name + strings[15])
                payloads.emit(payload)
            }
            pendingPayloads.clear()
            // onStart is true here, so an empty URL at startup is only logged and no empty-value
            // message is sent.
            sendConnectionUrl(
                settingsManager.settings(),
                true
            )
            sendAuthMode(settingsManager.settings())
            if (!launchArguments.startHidden()) {
                eventBus.showWindow()
            }
            // Set last, after the drain and the startup messages; until this point every sendEvent
            // keeps queuing.
            isReady = true
        }
    }

    suspend fun attach() {
        signal(eventBus.attachSignals())
    }

    suspend fun detach() {
        signal(eventBus.detachSignals())
    }

    /**
     * Picks one of three outcomes. A non-empty URL is sent as the message value. An empty URL
     * outside startup sends a message with an empty value. An empty URL with onStart true is only
     * logged and emits nothing.
     */
    internal suspend fun sendConnectionUrl(
        settings: Settings,
        onStart: Boolean = false
    ) {
        val url = settings.connection().url()
        if (url.length > 0) {
            Logger.info(strings[0] + url)
            val message = InteropMessages.create(
                strings[50],
                strings[41],
                url
            )
            messages.emit(message)
        } else if (!onStart) {
            Logger.info(strings[19])
            val message = InteropMessages.create(
                strings[22],
                strings[5],
                ""
            )
            messages.emit(message)
        } else {
            Logger.info(strings[18])
        }
    }

    internal suspend fun sendAuthMode(
        settings: Settings
    ) {
        // The mode text is one of two table entries, chosen by whether the connection requires
        // authentication, and it becomes the message value.
        val mode = if (settings.connection().authRequired()) strings[30] else strings[24]
        Logger.info(strings[8] + mode)
        val message = InteropMessages.create(
            strings[45],
            strings[5],
            mode
        )
        messages.emit(message)
    }

    /**
     * The message value is whatever the account object's toString renders.
     */
    internal suspend fun sendLogin(
        settings: Settings
    ) {
        val message = InteropMessages.create(
            strings[34],
            strings[5],
            settings.connection().account().toString()
        )
        messages.emit(message)
    }

    /**
     * Each space in the URL is replaced by a fixed table entry before routing; other characters
     * pass unchanged.
     */
    suspend fun openUrl(url: String) {
        urlRouter.open(
            url.replace(
                " ",
                strings[1]
            )
        )
    }

    // Dispatches a UI call and returns its JSON answer, or an empty string.
    suspend fun handle(call: BaseSetting): String {
        try {
            // The when is an expression over BaseSetting, so each branch yields the returned
            // string. Query-style calls yield JSON, and command-style calls yield "".
            return when (call) {
                is Config -> defaultJson().encodeToString(
                    JsonObject.serializer(),
                    buildConfig()
                )

                is GetStorage -> {
                    // The loaded storage is encoded with the default JSON format, using the
                    // serializer of the loaded type.
                    val format: StringFormat = defaultJson()
                    val storage = licenseStore.load()
                    format.encodeToString(storage)
                }

                is SaveStorage -> {
                    // A whole storage object takes priority over a key/value pair; if neither is
                    // complete, the call is logged and nothing is saved.
                    if (call.storage != null) {
                        licenseStore.save(call.storage)
                    } else if (call.key != null && call.value != null) {
                        licenseStore.save(
                            call.key,
                            call.value
                        )
                    } else {
                        Logger.c(strings[13] + call)
                    }
                    ""
                }

                is RefreshAll -> {
                    appManager.refresh(
                        RefreshReason.USER_REQUEST
                    )
                    ""
                }

                is UpdateSelfAction -> {
                    updateManager.update(
                        false
                    )
                    ""
                }

                is PurgeOldVersions -> {
                    appManager.purge(
                        false
                    )
                    ""
                }

                is CancelTask -> {
                    taskManager.cancel(
                        call.taskId
                    )
                    ""
                }

                is GetSelfUpdateStatus -> {
                    // Status objects are turned into the JSON answer with toJson, as in the
                    // application-status branch below.
                    updateManager.status().toJson()
                }

                is GetApplicationStatuses -> {
                    appManager.statuses().toJson()
                }

                is ShowLogFile -> {
                    // Collection is suspended before the log file is set and shown.
                    statisticsReporter.suspendCollection()
                    toolboxIntegration.setLogFile(call.file)
                    toolboxIntegration.showLogFile()
                    ""
                }

                is ShowDirectory -> {
                    toolboxIntegration.openPath(call.path)
                    ""
                }

                is NamedPayload -> {
                    toolboxIntegration.openLink(call.link)
                    ""
                }

                is OpenPresetLink -> {
                    toolboxIntegration.openLink(strings[29])
                    ""
                }

                is RegisterUiFusGroups -> {
                    statisticsReporter.registerGroups(
                        call.groups,
                        call.version
                    )
                    ""
                }

                is OpenEventLogAction -> {
                    openStatistics()
                    ""
                }

                is ForceSubmitStatistics -> {
                    statisticsReporter.flush(true)
                    ""
                }

                is FusEvent -> {
                    statisticsReporter.logEvent(
                        call.group,
                        call.event,
                        call.data
                    )
                    ""
                }

                is ShowWindow -> {
                    eventBus.showWindow()
                    ""
                }

                is HideWindow -> {
                    signal(eventBus.hideRequests())
                    ""
                }

                is ApplySettingsPatch -> {
                    settingsManager.applyPatch(
                        call.patch
                    )
                    ""
                }

                is GetSettings -> {
                    // The account is refreshed only when settings are not loaded yet and the
                    // caller asked for a refresh; the snapshot is returned in both cases.
                    if (!settingsManager.isLoaded() && call.refresh) {
                        apiService.refreshAccount()
                    }
                    settingsManager.snapshot().toJson()
                }

                is SaveInstallLocationRequest -> {
                    val path = call.path
                    // The probe file is a fixed-name child of the root directory currently in
                    // settings, while the requested path is only written into settings.
                    val file = childFile(
                        File(settingsManager.settings().rootDirectory()),
                        strings[31]
                    )
                    // If the check throws, settings stay unchanged and a named event carrying the
                    // requested path is sent instead; before onReady it is queued like any other
                    // event.
                    try {
                        FileAccess.check(file, true)
                        settingsManager.update { it.withRootDirectory(path) }
                    } catch (e: Throwable) {
                        sendEvent(strings[38], PathArgs(path))
                    }
                    ""
                }

                is CertificateSetting -> {
                    // After a certificate is added, applications are refreshed with the same
                    // reason as a user request.
                    settingsManager.certificates().add(
                        call.name,
                        call.value
                    )
                    appManager.refresh(
                        RefreshReason.USER_REQUEST
                    )
                    ""
                }

                is JbAccountLoginEvent -> {
                    apiService.login(
                        toolboxIntegration
                    )
                    ""
                }

                is JbAccountLogoutEvent -> {
                    apiService.logout()
                    ""
                }

                is SingleStringPayload -> {
                    BackgroundTasks.launch { openUrl(call.url) }
                    ""
                }

                is JbPrivacyPolicyAcceptedEvent -> {
                    acceptPolicy(
                        call.accepted,
                        call.statistics
                    )
                    ""
                }

                is RefreshProjectsRequest -> {
                    projectsRepository.refresh()
                    ""
                }

                is ToolConfigUpdate -> {
                    appManager.applyConfig(
                        call.toolId,
                        call.config
                    )
                    ""
                }

                is ShortcutRequest -> {
                    setHidden(
                        call.projectPath,
                        call.hidden
                    )
                    ""
                }

                is SessionRequest -> {
                    setFavorite(
                        call.projectPath,
                        call.favorite
                    )
                    ""
                }

                is ProjectItemUpdate -> {
                    updateProjectItem(
                        call.projectPath,
                        call.item
                    )
                    ""
                }

                is StringPairPayload -> {
                    removeProject(call.projectPath)
                    ""
                }

                is InstallApplicationParams -> {
                    appManager.install(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is SetDefaultOpenItem -> {
                    appManager.setDefault(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is ToolUpdateRequest -> {
                    appManager.update(
                        call.toolId,
                        call.channelId,
                        call.options
                    )
                    ""
                }

                is UninstallRequest -> {
                    appManager.uninstall(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is CancelAllRequest -> {
                    appManager.cancelAll()
                    ""
                }

                is RollbackRequest -> {
                    appManager.rollback(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is LaunchRequest -> {
                    appManager.launch(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is RenameApplication -> {
                    appManager.rename(
                        call.toolId,
                        call.channelId,
                        call.name
                    )
                    ""
                }

                is ShowFolderRequest -> {
                    appManager.showFolder(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is DeepLinkRequest -> {
                    deepLinkHandler.handle(call.link)
                    ""
                }

                is MultiSelectRequest -> {
                    // Selection and the deselect branch below call the same batch method and
                    // differ only in the table entry passed as the operation.
                    appManager.batch(
                        call.ids,
                        strings[46]
                    )
                    ""
                }

                is MultiDeselectRequest -> {
                    appManager.batch(
                        call.ids,
                        strings[26]
                    )
                    ""
                }

                is RepairRequest -> {
                    appManager.repair(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is PluginsRequest -> {
                    appManager.installPlugins(
                        call.toolId,
                        call.channelId,
                        call.plugins
                    )
                    ""
                }

                is StorageInstallRequest -> {
                    // Data is imported into the license store before the install call is made.
                    licenseStore.importData(call.data)
                    appManager.install(
                        call.toolId,
                        call.channelId
                    )
                    ""
                }

                is OpenWithRequest -> {
                    appManager.openWith(
                        call.toolId,
                        call.channelId,
                        toolboxIntegration
                    )
                    ""
                }

                is ToolSettingsRequest -> {
                    appManager.applyToolSettings(
                        call.toolId,
                        call.channelId,
                        call.settings
                    )
                    ""
                }

                is LaunchOptionsRequest -> {
                    // Options arrive as a raw JSON element and are decoded with the Settings JSON
                    // format; a decoding error lands in the catch below, and the call answers "".
                    appManager.applyLaunchOptions(
                        call.toolId,
                        call.channelId,
                        Settings.json.decodeFromJsonElement(
                            LaunchOptions.serializer(),
                            call.options
                        )
                    )
                    ""
                }

                is ResetStatisticsRequest -> {
                    // Collection is suspended with clearing, then the UI receives the same clear
                    // message that screen changes trigger.
                    statisticsReporter.suspendCollection(clear = true)
                    sendClearRequest()
                    ""
                }
            }
        } catch (e3: Throwable) {
            // Every failure is logged and turned into an empty answer, except CancellationSignal,
            // which is rethrown so cancellation still reaches the caller.
            Logger.d(e3)
            if (e3 is CancellationSignal) {
                throw e3
            }
            return ""
        }
    }

    /**
     * The clear message carries an empty value; it is sent on screen changes and after a
     * statistics reset.
     */
    suspend fun sendClearRequest() {
        messages.emit(
            InteropMessages.create(
                strings[43],
                strings[48],
                ""
            )
        )
    }

    fun payloadStream(): EventStream<Payload> {
        return payloads.stream()
    }

    fun messageStream(): EventStream<InteropMessage> {
        return messages.stream()
    }

    /**
     * Unlike messageStream, this returns the channel itself, so holders can also emit messages.
     */
    fun messageChannel(): EventChannel<InteropMessage> {
        return messages
    }

    /**
     * Double-checked: the unlocked read skips the mutex once ready, and the locked recheck covers
     * onReady finishing while this call waited. Before readiness, an older entry with the same
     * name is dropped and the new one is appended. For example, two session-state sends before
     * onReady leave one entry holding the second args.
     */
    internal suspend fun sendEvent(
        name: String,
        args: BuildFlags? = null,
    ) {
        if (!isReady) {
            mutex.withLock {
                if (!isReady) {
                    pendingPayloads.removeIf { it.name == name }
                    pendingPayloads.add(Payload(name, args))
                    return
                }
            }
        }
        // Reached once ready, either on the fast path or after the locked recheck found isReady
        // true.
        payloads.emit(Payload(name, args))
    }

    internal suspend fun setFavorite(
        projectPath: String,
        favorite: Boolean
    ) {
        // This helper, and the three that follow, turn one project change into a function on the
        // settings value applied through settingsManager.update.
        settingsManager.update {
            it.withFavorite(
                projectPath,
                favorite
            )
        }
    }

    internal suspend fun setHidden(
        projectPath: String,
        hidden: Boolean
    ) {
        settingsManager.update {
            it.withHidden(
                projectPath,
                hidden
            )
        }
    }

    internal suspend fun updateProjectItem(
        projectPath: String,
        item: JsonObject
    ) {
        settingsManager.update {
            it.withProjectItem(projectPath, item)
        }
    }

    internal suspend fun removeProject(
        projectPath: String
    ) {
        settingsManager.update {
            it.withoutProject(projectPath)
        }
    }

    /**
     * Consent is stored whatever the answer. The statistics choice reaches settings only on
     * acceptance, so a refusal leaves the earlier statistics setting as it was.
     */
    internal suspend fun acceptPolicy(
        accepted: Boolean,
        statistics: Boolean
    ) {
        consentStore.setAccepted(
            accepted
        )
        if (accepted) {
            settingsManager.update {
                it.withStatistics(statistics)
            }
        }
    }

    /**
     * Flushes pending statistics without forcing, then shows the export location. It uses a
     * located script when the environment supports scripts, and otherwise opens the path.
     */
    private fun openStatistics() {
        statisticsReporter.flush(false)
        val exportPath = statisticsReporter.exportPath()
        if (AppEnvironment.scriptsSupported()) {
            val scriptArguments =
                listOf(strings[53], exportPath)
            try {
                // A null from locate fails the non-null assertion and, like a failing script run,
                // falls into the catch, which logs and opens the export path instead.
                val script = AppHolder.locate(strings[9])!!
                ScriptRunner.run(
                    script,
                    scriptArguments
                )
                return
            } catch (e5: Throwable) {
                Logger.c(strings[47] + exportPath + strings[10])
                toolboxIntegration.openPath(exportPath)
                return
            }
        }
        toolboxIntegration.openPath(exportPath)
    }

    /**
     * The keys and two of the values come from the string table. The channel name is lowercased
     * with the default locale, and the last flag is true while the privacy policy is not yet
     * accepted.
     */
    private fun buildConfig(): JsonObject {
        return jsonObjectOf(
            strings[17] to AppEnvironment.channel().lowercase(Locale.getDefault()),
            strings[49] to this.productVersion(),
            strings[33] to this.toolboxIntegration.productName(),
            strings[21] to 90,
            strings[2] to 140,
            strings[14] to !AppEnvironment.isPolicyAccepted()
        )
    }

    /**
     * Example: with product name "P" and version "2.0", a non-custom or local host gives "P 2.0".
     * Otherwise the result is the host name, a space, the host version, a table entry, then "P
     * 2.0" and a closing parenthesis.
     */
    private fun productVersion(): String {
        val version = "${AppEnvironment.productName()} ${AppEnvironment.version()}"
        return if (!AppEnvironment.isCustomHost() || currentHost() == Host.local())
            version
        else
            "${currentHost().name()} ${currentHost().version()}${strings[23]}$version)"
    }

    companion object {

        /**
         * Filled once by the companion init with 57 entries; the indexes used across the class are
         * positions in this array.
         */
        private val strings: Array<String>

        /**
         * Copies the part into a mutable array. When it has fewer than two characters, its first
         * one is xored with 3 before decoding.
         */
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        /**
         * Changes the array in place: character i is xored with keyChar xor a value chosen by i
         * mod 7. For example, i = 9 gives 9 mod 7 = 2, so the mask is keyChar xor 17. The result
         * is interned.
         */
        private fun decryptString(keyChar: Int, str: CharArray): String {
            for (i in str.indices) {
                val myKeyChar = when (i % 7) {
                    0 -> 107
                    1 -> 58
                    2 -> 17
                    3 -> 91
                    4 -> 20
                    5 -> 60
                    else -> 3
                }
                str[i] = (str[i].code xor (keyChar xor myKeyChar)).toChar()
            }
            return String(str).intern()
        }

        // Decodes the string table: length-prefixed parts from two blocks, each with its own key.
        init {
            // One slot per decoded part; the unchecked cast at the end is sound only if every one
            // of the 57 slots was filled.
            val elements = arrayOfNulls<String>(57)
            var offset = 0
            var data = ""
            var dataLength = data.length
            // Only the first part of the first block uses this length; each later length is read
            // from the character just before its part.
            var length = 30
            var i = -1
            // The outer loop reads first-block parts with key 105, and the inner loop takes over
            // for the second block. After each part, i sits on the next length character, and the
            // increment before substring steps past it.
            outer@ while (true) {
                var key = 105
                i += 1
                var part = data.substring(i, i + length)
                var secondBlock = false
                while (true) {
                    val decrypted = decryptString(key, toKeyChars(part))
                    elements[offset++] = decrypted
                    i += length
                    if (secondBlock) {
                        if (i < dataLength) {
                            length = data[i].code
                        } else {
                            break@outer
                        }
                    } else {
                        // While the first block has data left, continue@outer restarts with key
                        // 105. Otherwise the data is swapped for the second block, the length is
                        // reset to 12 and i is set to -1, so the next increment lands on index 0.
                        if (i < dataLength) {
                            length = data[i].code
                            continue@outer
                        }
                        data = ""
                        dataLength = data.length
                        length = 12
                        i = -1
                    }
                    // From here the inner loop alone reads second-block parts with key 52 until i
                    // passes the end of the data.
                    key = 52
                    i += 1
                    part = data.substring(i, i + length)
                    secondBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = elements as Array<String>
        }
    }
}
