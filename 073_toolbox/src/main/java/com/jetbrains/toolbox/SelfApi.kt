/*
 * SelfApi connects the app's services to a UI front end over two channels. Its init block
 * subscribes to many service change streams and turns most of them into named Message values on
 * requestChannel through enqueue. Language, theme, scale and quit go straight out as
 * InteropMessage values on eventChannel. Incoming RequestBase calls go through handleCall, which
 * passes each one to the matching service and returns a string result or "". Messages raised
 * before start sit in pendingRequests, which keeps only the latest one per name. start, holding
 * the mutex, sends that backlog, pushes the current language and theme, may show the window, and
 * only then sets started.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.model.InteropMessage
import com.jetbrains.toolbox.interop.model.interopMessage
import com.jetbrains.toolbox.model.LaunchSettings
import com.jetbrains.toolbox.Settings
import java.io.File
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.tinylog.b.VX

/**
 * Parameter names often differ from their types, so go by the calls: for example, downloader is
 * the SettingsRepository that every settings read and update below goes through, and logger is the
 * ProcessManager whose stop and stopped are used.
 */
internal class SelfApi(
    private val applicationManager: ApplicationManager,
    private val sizeTracker: SizeTracker,
    private val errorReporter: ErrorReporter,
    private val protocolUrlHandler: ProtocolUrlHandler,
    private val settingsStore: AccountService,
    private val licenseManager: ConsentManager,
    private val channelRegistry: ProjectScanner,
    private val toolboxInstaller: ShellActions,
    private val logger: ProcessManager,
    private val productStore: SelfUpdater,
    private val deepLinkHandler: SettingsModelHandler,
    private val authenticator: StatisticsService,
    private val downloader: SettingsRepository,
    private val scheduler: KeyValueStorage,
    private val eventChannels: WindowEvents,
    private val launchOptions: LaunchOptions
) {
    /**
     * Guarded by mutex and filled only while started is false; enqueue keeps at most one entry per
     * message name.
     */
    private val pendingRequests: MutableList<Message> = mutableListOf()
    /**
     * Carries named messages to whoever reads requests(); before start, messages are held in
     * pendingRequests instead of being sent here.
     */
    private val requestChannel = EventChannel<Message>()

    /**
     * Used both as a stream through events() and as a writable channel through eventSink(), so
     * code outside this class can send on it too.
     */
    private val eventChannel = EventChannel<InteropMessage>()

    /**
     * Written only inside the mutex in start; enqueue reads it without the lock first and checks
     * it again under the lock.
     */
    private var started = false
    private val mutex = Mutex()

    /**
     * Subscriptions are made at construction, so changes that fire before start are caught and
     * queued by enqueue rather than lost.
     */
    init {
        eventChannels.opened().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.closed().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.focused().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.minimized().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.restored().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.reloaded().subscribe {
            enqueue(it.name, it.args)
        }

        logger.stopped().subscribe {
            enqueue(it.name, it.args)
        }

        eventChannels.themeChanged().subscribe {
            enqueue(it.name, it.args)
        }

        // Language, theme and scale changes skip the queue and go straight to eventChannel, even
        // before start.
        downloader.languageChanges().subscribe {
            applyLanguage(it)
        }

        downloader.themeChanges().subscribe {
            syncSettings(it)
        }

        downloader.scaleChanges().subscribe {
            applyScale(it)
        }

        productStore.updateStatusChanges().subscribe {
            enqueue(it.name, it.args)
        }

        // Size and error changes do not forward their own payload; both rebuild a full SessionInfo
        // from the current size and whether lastError is non-null.
        sizeTracker.sizeChanges().subscribe {
            sendSessionInfo()
        }

        errorReporter.errorChanges().subscribe {
            sendSessionInfo()
        }

        deepLinkHandler.modelChanges().subscribe {
            enqueue(it.name, it.args)
        }

        applicationManager.toolsChanges().subscribe {
            enqueue(it.name, it.args)
        }

        applicationManager.statusChanges().subscribe {
            enqueue(it.name, it.args)
        }

        settingsStore.accountChanges().subscribe {
            enqueue(it.name, it.args)
        }

        downloader.changes().subscribe {
            enqueue(it.name, it.args)
        }

        downloader.feeds().changes().subscribe {
            enqueue(it.name, it.args)
        }
    }

    /**
     * The backlog is sent under the same lock that enqueue takes before start, so an enqueue
     * arriving during start waits, then finds started true and sends after all queued messages.
     */
    suspend fun start() {
        mutex.withLock {
            VX.b(strings[4])
            for (request in pendingRequests) {
                VX.a(strings[33] + request.name + strings[52])
                requestChannel.send(request)
            }
            pendingRequests.clear()
            // onStart is true here, so an empty language at startup sends nothing instead of a
            // reset message.
            applyLanguage(downloader.current(), true)
            syncSettings(downloader.current())
            if (!launchOptions.startMinimized()) {
                eventChannels.show()
            }
            // Set last and still inside the lock, so no message can be queued after the backlog
            // has been sent.
            started = true
        }
    }

    /**
     * Goes through enqueue under one fixed name, so before start only the latest session info
     * survives in the queue.
     */
    internal suspend fun sendSessionInfo() {
        enqueue(strings[12], SessionInfoArgs(SessionInfo(sizeTracker.currentSize(), errorReporter.lastError() != null)))
    }

    suspend fun requestReload() {
        fire(eventChannels.reloadRequests())
    }

    suspend fun requestFocus() {
        fire(eventChannels.focusRequests())
    }

    /**
     * Three cases. A non-empty language is sent as the value. An empty language outside startup
     * sends a different message with an empty value. An empty language at startup sends nothing.
     * For example, a user clearing the language later sends the strings[28] message with "".
     */
    internal suspend fun applyLanguage(settings: Settings, onStart: Boolean = false) {
        val language = settings.ui().language()
        if (language.isNotEmpty()) {
            VX.b(strings[50] + language)
            eventChannel.send(interopMessage(strings[3], strings[42], language))
        } else if (!onStart) {
            VX.b(strings[40])
            eventChannel.send(interopMessage(strings[28], strings[42], ""))
        } else {
            VX.b(strings[17])
        }
    }

    internal suspend fun syncSettings(settings: Settings) {
        // One of two fixed action strings is picked by darkTheme; the message is sent on every
        // call, even if the theme has not changed.
        val action = if (settings.ui().darkTheme()) strings[45] else strings[1]

        VX.b(strings[6] + action)
        eventChannel.send(interopMessage(strings[43], strings[54], action))
    }

    internal suspend fun applyScale(settings: Settings) {
        // The scale travels as its toString text.
        eventChannel.send(interopMessage(strings[44], strings[42], settings.ui().scale().toString()))
    }

    /**
     * Consent is always recorded, but the statistics preference is written only when accepted is
     * true; declining leaves the stored statistics setting as it was.
     */
    internal suspend fun setTelemetryConsent(accepted: Boolean, statistics: Boolean) {
        licenseManager.setAccepted(accepted)
        if (accepted) {
            downloader.update { it.withStatistics(statistics) }
        }
    }

    suspend fun openUrl(url: String) {
        // Only spaces are replaced; every other character reaches protocolUrlHandler unchanged.
        protocolUrlHandler.open(url.replace(" ", strings[2]))
    }

    /**
     * Query requests return a string: config, settings, storage, self-update status and
     * application statuses. Every other branch falls through to return "". Any Throwable is passed
     * to VX.c, and only MessageException is rethrown, so other failures also give the caller "".
     */
    @Suppress("CyclomaticComplexMethod")
    suspend fun handleCall(call: RequestBase): String {
        try {
            when (call) {
                is ConfigAction -> {
                    return toolboxJson.encodeToString(JsonObject.serializer(), configJson())
                }

                is ShowLogFile -> {
                    authenticator.flush()
                    toolboxInstaller.selectLogFile(call.logName)
                    toolboxInstaller.openLogDirectory()
                }

                is ShowDirectory -> {
                    toolboxInstaller.showDirectory(call.path)
                }

                is OpenLinkAction -> {
                    toolboxInstaller.openLink(call.url)
                }

                is SendFeedback -> {
                    toolboxInstaller.openLink(strings[24])
                }

                is RegisterUiFusGroups -> {
                    authenticator.registerGroups(call.groups, call.recorderId)
                }

                is OpenEventLogAction -> {
                    openEventLog()
                }

                is ForceSubmitStatistics -> {
                    authenticator.sendStatistics(true)
                }

                is FusEvent -> {
                    authenticator.logEvent(call.group, call.eventId, call.data)
                }

                is ShowWindow -> {
                    eventChannels.show()
                }

                is HideWindow -> {
                    fire(eventChannels.hideRequests())
                }

                is ApplyBooleanFlag -> {
                    downloader.setFlag(call.flag)
                }

                is GetSettingsRequest -> {
                    return downloader.serializedSettings().get()
                }

                is SetSettingsRequest -> {
                    val settingsJson = call.settingsJson
                    // The backup goes into a fixed child of the directory named by the current
                    // configPath and is written before the merge.
                    val backupFile = File(downloader.current().configPath()).resolveChild(strings[39])
                    try {
                        FileBackup.save(backupFile, true)
                        // If either the backup or the merge throws, the caller still gets "", and
                        // the rejected JSON comes back as a queued error message instead.
                        downloader.update { it.mergedWith(settingsJson) }
                    } catch (e: Throwable) {
                        enqueue(strings[31], SettingsErrorArgs(settingsJson))
                    }
                }

                is SetFeedOptionRequest -> {
                    // The option is stored first, then a feed refresh is started tagged as a user
                    // request.
                    downloader.feeds().set(call.key, call.value)
                    applicationManager.refreshFeed(ChannelInfo.USER_REQUEST)
                }

                is AccountLoginRequest -> {
                    settingsStore.logIn(toolboxInstaller)
                }

                is AccountLogoutRequest -> {
                    settingsStore.logOut()
                }

                is AccountSwitchRequest -> {
                    // Launched in the background, so handleCall returns before the switch
                    // finishes, and failures there never reach the catch below.
                    BackgroundTasks.launch { settingsStore.switchAccount(call) }
                }

                is GetStorage -> {
                    return toolboxJson.encodeToString(scheduler.snapshot())
                }

                is SaveStorageRequest -> {
                    // A whole data map takes precedence and replaces the storage. Otherwise both
                    // key and value must be present. For example, key "a" with a null value stores
                    // nothing and only reaches VX.d.
                    if (call.data != null) {
                        this.scheduler.replace(call.data)
                    } else if (call.key != null && call.value != null) {
                        this.scheduler.put(call.key, call.value)
                    } else {
                        VX.d(strings[10] + call)
                    }
                }

                is PrivacyPolicyAccepted -> {
                    setTelemetryConsent(call.accepted, call.statistics)
                }

                is RefreshProjectsAction -> {
                    channelRegistry.refresh()
                }

                is OpenProjectAction -> {
                    // The project actions below, apart from open, go through the helpers further
                    // down, each of which rewrites settings via downloader.update.
                    applicationManager.open(call.projectPath, call.item)
                }

                is MarkHiddenAction -> {
                    setHidden(call.projectPath, call.hidden)
                }

                is MarkFavoriteAction -> {
                    setFavorite(call.projectPath, call.favorite)
                }

                is SetDefaultOpenItemRequest -> {
                    updateProject(call.projectPath, call.item)
                }

                is ProjectIdRequest -> {
                    removeProject(call.projectPath)
                }

                is InstallApplication -> {
                    applicationManager.install(call.toolId, call.channelId)
                }

                is UninstallApplication -> {
                    applicationManager.uninstall(call.toolId, call.channelId)
                }

                is ActivateApplicationRequest -> {
                    applicationManager.activate(call.toolId, call.channelId, call.options)
                }

                is UpdateAllInstalledApplications -> {
                    applicationManager.updateAll()
                }

                is RollbackApplication -> {
                    applicationManager.rollback(call.toolId, call.channelId)
                }

                is DowngradeApplication -> {
                    applicationManager.downgrade(call.toolId, call.channelId)
                }

                is RenameApplication -> {
                    applicationManager.rename(call.toolId, call.channelId, call.name)
                }

                is SkipUpdate -> {
                    applicationManager.skipUpdate(call.toolId, call.channelId)
                }

                is ApplySettingsModel -> {
                    deepLinkHandler.apply(call.model)
                }

                is UpdateLocalApplication -> {
                    applicationManager.updateLocal(call.toolId, call.channelId)
                }

                is UpdateApplication -> {
                    applicationManager.update(call.toolId, call.channelId)
                }

                is ReorderLocalTools -> {
                    // Both reorder requests call the same method and differ only in the fixed
                    // string passed as the second argument.
                    applicationManager.reorder(call.order, strings[25])
                }

                is ReorderManuallyInstalledTools -> {
                    applicationManager.reorder(call.order, strings[36])
                }

                is ReorderSubitems -> {
                    applicationManager.reorderSubitems(call.toolId, call.channelId, call.order)
                }

                is StopAction -> {
                    logger.stop(call.id)
                }

                is UpdateFeed -> {
                    applicationManager.refreshFeed(ChannelInfo.USER_REQUEST)
                }

                is AcceptLAAndInstallRequest -> {
                    // The agreement is recorded before the install call starts.
                    scheduler.markAccepted(call.agreement)
                    applicationManager.install(call.toolId, call.channelId)
                }

                is OpenApplicationRequest -> {
                    applicationManager.launch(call.toolId, call.channelId, toolboxInstaller)
                }

                is ApplyToolSettingsRequest -> {
                    applicationManager.applyToolSettings(call.toolId, call.channelId, call.settings)
                }

                is ApplyLaunchSettingsRequest -> {
                    // Launch settings arrive as a raw JSON element and are decoded with
                    // Settings.json; a decode failure lands in the outer catch and yields "".
                    applicationManager.applyLaunchSettings(
                        call.toolId,
                        call.channelId,
                        Settings.json.decodeFromJsonElement(LaunchSettings.serializer(), call.settings)
                    )
                }

                is UpdateToolbox -> {
                    productStore.update(false)
                }

                is PurgeOldVersionsRequest -> {
                    applicationManager.purgeOldVersions(false)
                }

                is GetSelfUpdateStatus -> return productStore.selfUpdateStatus().get()

                is GetApplicationStatusesRequest -> return applicationManager.statuses().get()

                is QuitApplicationRequest -> {
                    // The blocking flush finishes before the quit message is sent.
                    authenticator.flush(blocking = true)
                    requestQuit()
                }
            }
        } catch (th: Throwable) {
            VX.c(th)
            if (th is MessageException) {
                throw th
            }
        }
        return ""
    }

    suspend fun requestQuit() {
        // Sent on eventChannel, not through enqueue, so it is never held back by the pre-start
        // queue.
        this.eventChannel.send(interopMessage(strings[11], strings[8], ""))
    }

    fun requests(): EventStream<Message> {
        return this.requestChannel.stream()
    }

    fun events(): EventStream<InteropMessage> {
        return this.eventChannel.stream()
    }

    fun eventSink(): EventChannel<InteropMessage> {
        return this.eventChannel
    }

    // Requests made before start are queued, keeping only the latest one per name
    internal suspend fun enqueue(name: String, args: MessageArgs? = null) {
        // The unlocked check avoids taking the mutex once started. The locked recheck covers start
        // finishing while this call waited. For example, enqueue("x", a) then enqueue("x", b)
        // before start leaves a single "x" entry holding b, moved to the end of the queue.
        if (!started) {
            mutex.withLock {
                if (!started) {
                    this.pendingRequests.removeIf { it.name == name }
                    this.pendingRequests.add(Message(name, args))
                    return
                }
            }
        }
        // After start, each message is sent at once, with no lock and no de-duplication by name.
        this.requestChannel.send(Message(name, args))
    }

    internal suspend fun setFavorite(projectPath: String, favorite: Boolean) {
        // Each of these helpers hands downloader.update a transform of the current settings for
        // one project path.
        downloader.update { it.withFavorite(projectPath, favorite) }
    }

    internal suspend fun setHidden(projectPath: String, hidden: Boolean) {
        downloader.update { it.withHidden(projectPath, hidden) }
    }

    internal suspend fun updateProject(projectPath: String, item: JsonObject) {
        downloader.update { it.withDefaultOpenItem(projectPath, item) }
    }

    internal suspend fun removeProject(projectPath: String) {
        downloader.update { it.withoutProject(projectPath) }
    }

    private fun openEventLog() {
        // Statistics are sent with false before the path is read.
        authenticator.sendStatistics(false)
        val path = authenticator.eventLogPath()
        // On Windows a located executable is started with a fixed first argument and the path. If
        // find returns null, the !! throws, and that or any launch failure falls through to
        // showing the path's directory. Other systems go straight to showDirectory.
        if (SystemInfo.isWindows) {
            val command = listOf(strings[46], path)
            try {
                val executable = Executables.find(strings[35])!!
                ProcessLauncher.start(executable, command)
                return
            } catch (e: Throwable) {
                VX.d(strings[37] + path + strings[55])
            }
        }
        // Otherwise show the file in its directory
        toolboxInstaller.showDirectory(path)
    }

    private fun configJson(): JsonObject {
        // Six entries; the two numbers are fixed at 90 and 140, and the last flag is true on every
        // system except Linux. The OS family is lowercased with the default locale.
        return jsonObjectOf(
            strings[49] to SystemInfo.osFamily.lowercase(Locale.getDefault()),
            strings[53] to osDescription(),
            strings[41] to toolboxInstaller.version(),
            strings[26] to 90,
            strings[30] to 140,
            strings[38] to !SystemInfo.isLinux
        )
    }

    private fun osDescription(): String {
        val osVersion = "${SystemInfo.osName} ${SystemInfo.osVersion}"
        // Only on a Mac whose process platform differs from the host does the text gain the
        // process platform's name and version in front of the OS name and version, closed by ")";
        // otherwise it is just "osName osVersion".
        return if (SystemInfo.isMac && processPlatform() != Platform.host()) {
            "${processPlatform().displayName} ${processPlatform().version}${strings[16]}$osVersion)"
        } else {
            osVersion
        }
    }

    private companion object {
        /**
         * Built once when the companion is first used; every strings[n] in the class indexes this
         * table.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its encoded chunks
        private fun decodeStrings(): Array<String> {
            // 57 slots, filled in order by count across both passes.
            val table = arrayOfNulls<String>(57)
            var count = 0
            var data = ""
            var key = 30
            // The first chunk's length is given here as the code of '/', which is 47. Each later
            // length is read from the character just before its chunk.
            var chunkLength = '/'.code
            // Starting at -1 lets the offset++ at the loop top land on 0 for the first chunk, and
            // skip the length character for every later chunk.
            var offset = -1
            var lastPart = false
            while (true) {
                offset++
                table[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < data.length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // The second pass restarts with key 61 and a first chunk length of 7; after it
                // ends, the loop stops.
                lastPart = true
                data = ""
                key = 61
                chunkLength = 7
                offset = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character chunk gets an extra xor with 0x46 before decode applies its own
            // masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, and each character is xored with key xor
                // mask. For example, with key 30 at index 8: 8 % 7 = 1, so the mask is 103, and 30
                // xor 103 = 121.
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 103
                    2 -> 38
                    3 -> 98
                    4 -> 41
                    5 -> 27
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
