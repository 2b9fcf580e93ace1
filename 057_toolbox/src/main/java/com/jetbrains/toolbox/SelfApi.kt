/*
 * Connects the app's internal services to a native UI over two outgoing streams and one incoming
 * call. The init block subscribes to the services' event streams and turns each event into a named
 * Envelope on itemChannel. Settings, telemetry and heartbeat data go out as MessageBytes on
 * messageChannel. Envelopes produced before initialize() runs wait in queuedItems, with equal ones
 * collapsed, and are emitted in queue order once initialize() runs; after that, enqueue emits
 * directly. handleCall answers typed requests from the UI and turns any failure other than
 * MessageException into an empty reply.
 */
package com.jetbrains.toolbox

import c.a.g.Gc
import c.a.g.Ge
import c.b.e.JsonObject
import com.jetbrains.toolbox.interop.nativegui.MessageBytes
import com.jetbrains.toolbox.interop.nativegui.RequestHandler
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * The constructor only stores dependencies, and the init block registers every subscription during
 * construction. Several field names do not match their declared types (projectStore is an
 * UpdateManager, appUpdater an AccountManager), so follow the type when tracing a call.
 */
class SelfApi(
    private val projectStore: UpdateManager,
    private val accountStore: AccountStore,
    private val licenseStore: DownloadTaskManager,
    private val uriLauncher: ProtocolUrlHandler,
    private val appUpdater: AccountManager,
    private val analyticsReporter: LicenseAgreement,
    private val logCollector: DiagnosticsLogger,
    private val diagnosticsManager: AbstractInstaller,
    private val sessionManager: Dialogs,
    private val trialManager: SelfUpdateManager,
    private val deviceRegistry: ProtocolHandler,
    private val windowManager: Statistics,
    private val settingsManager: SettingsManager,
    private val rpcClient: Environment,
    private val connectionManager: ComponentProvider,
    private val networkStatus: ArgParser
) {
    /**
     * Stays false until initialize() has flushed the queue, sent the start-up settings and
     * possibly connected. It is set before initialize() reaches mutex.b, which enqueue's second
     * check relies on.
     */
    private var initialized = false
    private val mutex: Gc = Ge.a()
    /**
     * Holds envelopes waiting for initialize(). enqueue keeps at most one entry per equal name and
     * args pair, and initialize() empties the list right after emitting it.
     */
    private val queuedItems: MutableList<Envelope> = mutableListOf()

    /**
     * Publishes a snapshot of the current account together with a flag that is true only when
     * getPendingTask() returns non-null. The statusRefreshRequests subscription below calls it on
     * demand.
     */
    internal suspend fun reportStatus() {
        enqueue(strings[14], ValueMessage(
            Selection(
                accountStore.getAccount(),
                licenseStore.getPendingTask() != null
            )
        ))
    }

    init {
        // Most subscriptions below wrap the event in a message type and pass it to enqueue under a
        // fixed table name, so they are queued until initialize() runs. Environment and disconnect
        // events instead act on rpcClient and sessionManager at once. Null values are dropped only
        // for the environment, connection-status and disconnect streams.
        connectionManager.environmentChanges().subscribe { environment ->
            if (environment != null) {
                rpcClient.setEnvironment(environment)
            }
        }

        connectionManager.connectionStatusChanges().subscribe { status ->
            if (status != null) {
                enqueue(strings[2], StringValue(status.toString()))
            }
        }

        connectionManager.disconnectActions().subscribe { disconnectAction ->
            if (disconnectAction != null) {
                sessionManager.stop(disconnectAction)
            }
        }

        connectionManager.systemInfoMessages().subscribe { systemInfoMessage ->
            enqueue(strings[33], StringValue(systemInfoMessage))
        }

        connectionManager.updateStatusChanges().subscribe { updateStatus ->
            enqueue(strings[3], StringValue(updateStatus.getVersion()))
        }

        connectionManager.statusRefreshRequests().subscribe {
            reportStatus()
        }

        sessionManager.actions().subscribe { sessions ->
            enqueue(strings[7], AppActionPayload(sessions))
        }

        connectionManager.authRequests().subscribe { req ->
            enqueue(strings[42], ValueMessage(req.getUrl()))
        }

        settingsManager.blockedChannelsChanges().subscribe { blockedUrls ->
            enqueue(strings[48], BlockedUpdateChannelsReason(blockedUrls.getChannels()))
        }

        // The password provider is asked inside the subscriber itself, and its answer is enqueued
        // tagged with the same context id as the request.
        settingsManager.credentialRequests().subscribe { context ->
            val response = connectionManager.getPasswordProvider().handlePasswordRequest(
                context.id,
                context.userName
            )

            enqueue(strings[39], SshCredentialsType(context.id, response))
        }

        // Unlike the start-up call in initialize(), this leaves onStart false, so an appearance
        // with no error still emits a message (see sendSettings).
        settingsManager.emptySettingsEvents().subscribe {
            sendSettings(settingsManager.getMetadata())
        }

        // A null message is sent as an empty string, so PortsMessage always receives a non-null
        // value.
        trialManager.messages().subscribe { message ->
            enqueue(strings[47], PortsMessage(message ?: ""))
        }

        accountStore.accountChanges().subscribe {
            enqueue(strings[44], UnitValue(it))
        }

        licenseStore.taskChanges().subscribe {
            enqueue(strings[8], UnitValue(it))
        }

        deviceRegistry.activationRequests().subscribe { activationInfo ->
            enqueue(strings[18], FeedjetActivationRequestedReason(activationInfo))
        }

        projectStore.stateChanges().subscribe {
            enqueue(strings[51], UnitValue(it))
        }

        projectStore.debugWindowChanges().subscribe {
            enqueue(strings[4], HideToolboxWindowForDebugValue(it))
        }

        appUpdater.accountCountChanges().subscribe {
            enqueue(strings[16], IntValue(it))
        }

        // Only the first component of each forced removal is forwarded; the second is discarded
        // and RemoveSettingForced gets null in its place.
        settingsManager.forcedRemovals().subscribe { (name, _) ->
            enqueue(strings[40], RemoveSettingForced(name, null))
        }

        settingsManager.getUpdateNotifier().notifications().subscribe {
            enqueue(strings[9], ToolboxNotification(it.text))
        }
    }

    /**
     * These two channels are declared after the init block, so they are initialized only once that
     * block has finished. The mutex and queuedItems above already exist when the subscriptions are
     * registered. Keep this order when moving declarations.
     */
    private val itemChannel: Signal<Envelope> = Signal()
    private val messageChannel: Signal<MessageBytes> = Signal()

    /**
     * Queued envelopes go out first in insertion order, then the start-up settings and telemetry
     * state. Next the connection is opened unless networkStatus.isForce() is true, and only then
     * is initialized set. The finally block reaches mutex.b even if an emit or connect throws, in
     * which case initialized stays false.
     */
    suspend fun initialize() {
        mutex.a(null)
        try {
            Logger.info(strings[13])
            queuedItems.forEach {
                Logger.a("${strings[19]}${it.name}${strings[27]}")
                itemChannel.emit(it)
            }
            queuedItems.clear()

            sendSettings(settingsManager.getMetadata(), true)
            sendTelemetryState(settingsManager.getMetadata())

            if (networkStatus.isForce().not()) {
                connectionManager.connect()
            }

            initialized = true
        } finally {
            mutex.b(null)
        }
    }

    /**
     * Show, focus and the HideWindowRequest branch all pass the matching request stream of
     * connectionManager to DialogHelper.fire.
     */
    suspend fun requestShow() {
        DialogHelper.fire(connectionManager.showRequests())
    }

    suspend fun requestFocus() {
        DialogHelper.fire(connectionManager.focusRequests())
    }

    /**
     * The appearance error picks the branch. A non-empty error is logged and emitted as debugInfo
     * with strings[46]. An empty error emits strings[50] with empty debugInfo, unless onStart is
     * true, in which case it is only logged. For example, initialize() with no error emits nothing
     * here, while a later emptySettingsEvents call with no error emits one message.
     */
    internal suspend fun sendSettings(settings: ToolboxSettings, onStart: Boolean = false) {
        when (val error = settings.getAppearance().getError()) {
            "" -> {
                if (!onStart) {
                    Logger.info(strings[20])
                    messageChannel.emit(
                        RequestHandler.errorResponse(
                            strings[50],
                            category = strings[30],
                            debugInfo = ""
                        )
                    )
                } else {
                    Logger.info(strings[6])
                }
            }
            else -> {
                Logger.info("${strings[28]}$error")
                messageChannel.emit(
                    RequestHandler.errorResponse(
                        strings[46],
                        category = strings[30],
                        debugInfo = error
                    )
                )
            }
        }
    }

    /**
     * Maps the enabled flag to one of two table strings (true to strings[21], false to
     * strings[45]). The value is logged and sent as debugInfo of a strings[24] message, under the
     * same category sendSettings uses.
     */
    internal suspend fun sendTelemetryState(settings: ToolboxSettings) {
        val value = when (settings.getAppearance().isEnabled()) {
            true -> strings[21]
            false -> strings[45]
        }
        Logger.info("${strings[41]}$value")

        messageChannel.emit(
            RequestHandler.errorResponse(
                strings[24],
                category = strings[30],
                debugInfo = value
            )
        )
    }

    /**
     * Sends the appearance level as its toString() text, under category strings[43] instead of the
     * category used by the settings and telemetry messages.
     */
    internal suspend fun sendUserSettings(settings: ToolboxSettings) {
        messageChannel.emit(
            RequestHandler.errorResponse(
                strings[34],
                category = strings[43],
                debugInfo = settings.getAppearance().getLevel().toString()
            )
        )
    }

    /**
     * Only literal spaces are replaced, each with the strings[17] sequence; for example "a b c"
     * becomes "a", strings[17], "b", strings[17], "c" joined together.
     */
    suspend fun openUrl(url: String) {
        val sanitizedUrl = url.replace(" ", strings[17])
        uriLauncher.open(sanitizedUrl)
    }

    /**
     * Dispatches on the concrete request type and returns the reply text. Only ConfigRequest,
     * GetStorageRequest, SelfUpdateStateRequest, ApplicationStatusesRequest and BooleanPayload
     * return JSON; every other branch returns an empty string after its side effect. Since the
     * first matching is-case wins, branch order matters wherever one checked type is a subtype of
     * another.
     */
    suspend fun handleCall(call: Marker): String {
        try {
            return when (call) {
                is ConfigRequest -> {
                    val systemInfo = buildSystemInfo()
                    JsonValues.json().encodeToString(JsonObject.serializer(), systemInfo)
                }
                is GetStorageRequest -> {
                    JsonValues.json().encodeToString(
                        JsonObject.serializer(),
                        rpcClient.getStorage()
                    )
                }
                is ExtendedPayload -> {
                    // values takes precedence: when both values and a key/value pair are present,
                    // only putAll runs. When neither is complete, the request is only logged and
                    // answered with an empty string.
                    if (call.values != null) {
                        rpcClient.putAll(call.values)
                    } else if (call.key != null && call.value != null) {
                        rpcClient.put(call.key, call.value)
                    } else {
                        Logger.c("${strings[10]}${call}")
                    }
                    ""
                }
                is UpdateFeed -> {
                    projectStore.checkForUpdates(UpdateReason.USER_REQUEST)
                    ""
                }
                is UpdateSelf -> {
                    trialManager.checkForUpdates(false)
                    ""
                }
                is PurgeOldVersionsRequest -> {
                    projectStore.runUpdateCheck(false)
                    ""
                }
                is StopAction -> {
                    sessionManager.stop(call.actionId)
                    ""
                }
                is SelfUpdateStateRequest -> {
                    trialManager.getState().toJson()
                }
                is ApplicationStatusesRequest -> {
                    projectStore.getStatuses().toJson()
                }
                is NullableStringPayload -> {
                    // Pending statistics are flushed before the message is set and the dialog
                    // shown.
                    windowManager.flushPending()
                    diagnosticsManager.setMessage(call.value)
                    diagnosticsManager.show()
                    ""
                }
                is StringPayload -> {
                    diagnosticsManager.registerPath(call.value)
                    ""
                }
                is OpenLinkAction -> {
                    diagnosticsManager.openLink(call.url)
                    ""
                }
                is OpenDefaultLinkAction -> {
                    diagnosticsManager.openLink(strings[35])
                    ""
                }
                is RegisterUiFusGroupsRequest -> {
                    windowManager.sendCounters(call.uiGroups, call.fusGroups)
                    ""
                }
                is EventLogAction -> {
                    uploadLogs()
                    ""
                }
                is ForceSubmitStatisticsRequest -> {
                    windowManager.sendSession(true)
                    ""
                }
                is FusEventRequest -> {
                    windowManager.logEvent(call.group, call.eventId, call.data)
                    ""
                }
                is ConnectRequest -> {
                    connectionManager.connect()
                    ""
                }
                is HideWindowRequest -> {
                    DialogHelper.fire(connectionManager.hideRequests())
                    ""
                }
                is SaveSettingsRequest -> {
                    settingsManager.updateFrom(call.settings)
                    ""
                }
                is BooleanPayload -> {
                    // Accounts are saved only when none exist yet and the request's flag is true;
                    // in every case the current settings state is returned as JSON.
                    if (settingsManager.hasAccounts().not() && call.value) {
                        appUpdater.saveAccounts()
                    }
                    settingsManager.toState().toJson()
                }
                is SaveInstallLocationRequest -> {
                    val path = call.installPath
                    // The location checked is built from the resolved settings directory and
                    // strings[29], while call.installPath is only what gets stored. If the check
                    // throws, the settings stay unchanged and a TokenSetting carrying the
                    // requested path is enqueued instead.
                    val installationLocation = FileUtils.resolveFile(
                        File(settingsManager.getMetadata().getResolvedDirectory()), strings[29]
                    )
                    try {
                        UpdateInstaller.checkInstallLocation(installationLocation, true)
                        settingsManager.update(InstallLocationChange(path))
                    } catch (t: Throwable) {
                        enqueue(strings[26], TokenSetting(path))
                    }
                    ""
                }
                is StringBooleanValue -> {
                    settingsManager.getUpdateNotifier().setEnabled(call.key, call.value)
                    projectStore.checkForUpdates(UpdateReason.USER_REQUEST)
                    ""
                }
                is AccountLoginEvent -> {
                    appUpdater.notifyOsIntegration(diagnosticsManager)
                    ""
                }
                is AccountLogoutEvent -> {
                    appUpdater.clearAccounts()
                    ""
                }
                is AccountSwitchAction -> {
                    // switchAccount runs in a separately launched coroutine, so handleCall replies
                    // before it finishes and its failures never reach the catch below.
                    Background.launch {
                        appUpdater.switchAccount(call.accountId, call.userId)
                    }
                    ""
                }
                is PrivacyPolicyAcceptedEvent -> {
                    setTelemetryConsent(call.isAccepted, call.isAcknowledged)

                    ""
                }
                is RefreshProjectsRequest -> {
                    logCollector.refresh()
                    ""
                }
                is Payload -> {
                    projectStore.installTool(call.toolId, call.options)
                    ""
                }
                is MarkHiddenAction -> {
                    setProjectHidden(call.projectId, call.hidden)
                    ""
                }
                is MarkFavoriteAction -> {
                    setProjectFavorite(call.projectId, call.favorite)
                    ""
                }
                is SetDefaultOpenItemRequest -> {
                    saveProjectItem(call.itemId, call.options)
                    ""
                }
                is Status -> {
                    removeProject(call.projectPath)
                    ""
                }
                is InstallApplicationParams -> {
                    projectStore.showBusyDialog(call.appName, call.version)
                    ""
                }
                is UninstallApplication -> {
                    projectStore.updateItem(call.applicationId, call.version)
                    ""
                }
                is ActivateApplicationRequest -> {
                    projectStore.applyItem(call.applicationId, call.source, call.parameters)
                    ""
                }
                is UpdateApplication -> {
                    projectStore.installApplication(call.applicationId, call.version)
                    ""
                }
                is UpdateAllInstalledApplications -> {
                    projectStore.updateAll()
                    ""
                }
                is RollbackApplicationRequest -> {
                    projectStore.rollback(call.applicationId, call.buildNumber)
                    ""
                }
                is DowngradeApplicationRequest -> {
                    projectStore.showUpdateDialog(call.version, call.channel)
                    ""
                }
                is RenameApplicationRequest -> {
                    projectStore.rename(call.applicationName, call.newName, call.newTitle)
                    ""
                }
                is InstallChannelRequest -> {
                    projectStore.installChannel(call.applicationId, call.channelId)
                    ""
                }
                is InstallFeedjetParams -> {
                    deviceRegistry.handleTool(call.payload)
                    ""
                }
                is ReorderLocalToolsRequest -> {
                    // Both reorder requests call stopTools and differ only in the table string
                    // passed alongside the tool list.
                    projectStore.stopTools(call.tools, strings[23])
                    ""
                }
                is ReorderManuallyInstalledToolsRequest -> {
                    projectStore.stopTools(call.tools, strings[32])
                    ""
                }
                is UpdateLocalApplication -> {
                    projectStore.updateApplication(call.name, call.version)
                    ""
                }
                is ReorderSubitemsRequest -> {
                    projectStore.loadSubitems(call.projectId, call.sourceId, call.itemIds)
                    ""
                }
                is TripleStringValue -> {
                    // The selection on rpcClient is made before the busy dialog is shown.
                    rpcClient.select(call.third)
                    projectStore.showBusyDialog(call.first, call.second)
                    ""
                }
                is OpenUserVmOptionsFileAction -> {
                    projectStore.addOsIntegration(call.projectId, call.vmOptionsFile, diagnosticsManager)
                    ""
                }
                is ApplySettingsRequest -> {
                    projectStore.notifyModelChanged(call.modelId, call.modelVersion, call.settingsModel)
                    ""
                }
                is SaveChannelSettingsRequest -> {
                    // call.settings is decoded with the ToolboxSettings JSON configuration; a
                    // decode error falls into the catch and yields an empty reply.
                    projectStore.updateSettings(
                        call.channelId, call.channelName, ToolboxSettings.json().decodeFromJsonElement(ChannelSettings.serializer(), call.settings)
                    )
                    ""
                }
                is QuitApplicationRequest -> {
                    // Pending statistics are flushed with exiting set to true before the heartbeat
                    // message goes out.
                    windowManager.flushPending(exiting = true)
                    sendHeartbeat()
                    ""
                }
            }
        } catch (e: Throwable) {
            // Every Throwable is logged. MessageException is rethrown to the caller, and all
            // others become an empty reply, the same text a successful side-effect-only request
            // returns.
            Logger.d(e)
            if (e is MessageException) {
                throw e
            }
            return ""
        }
    }

    /**
     * Emits a message with a fixed name and category and empty debugInfo; QuitApplicationRequest
     * sends it right after flushing statistics.
     */
    suspend fun sendHeartbeat() {
        messageChannel.emit(
            RequestHandler.errorResponse(
                strings[22],
                category = strings[5],
                debugInfo = ""
            )
        )
    }

    /**
     * The two getters hand out subscribable forms of the private signals. getMessageSender returns
     * the message signal itself, so its holder can emit into the same stream that
     * getMessageChannel subscribers receive.
     */
    fun getItemChannel(): Subscribable<Envelope> = itemChannel.subscribable()
    fun getMessageChannel(): Subscribable<MessageBytes> = messageChannel.subscribable()

    fun getMessageSender(): Signal<MessageBytes> = messageChannel

    // Items are buffered until initialize() has flushed the queue; a newer equal item replaces the queued one
    internal suspend fun enqueue(name: String, args: Message? = null) {
        // The flag is read once before and once after mutex.a. The first read lets callers skip
        // the mutex once initialized is set. The second read catches an initialize() that finished
        // between the two reads, so the envelope is emitted rather than added to an already
        // flushed list.
        if (initialized.not()) {
            mutex.a(null)
            try {
                if (initialized.not()) {
                    // Removing an equal entry before appending moves it to the end. For example,
                    // queue [A(x), B(y)] plus A(x) becomes [B(y), A(x)], while A(z) with different
                    // args is added beside A(x).
                    queuedItems.removeIf { it.name == name && it.args == args }
                    queuedItems += Envelope(name, args)
                    return
                }
            } finally {
                mutex.b(null)
            }
        }
        itemChannel.emit(Envelope(name, args))
    }

    internal suspend fun setProjectFavorite(projectPath: String, favorite: Boolean) {
        settingsManager.update(FavoriteProjectChange(projectPath, favorite))
    }

    internal suspend fun setProjectHidden(projectPath: String, hidden: Boolean) {
        settingsManager.update(HiddenProjectChange(projectPath, hidden))
    }

    internal suspend fun saveProjectItem(projectPath: String, item: JsonObject) {
        settingsManager.update(ProjectItemChange(projectPath, item))
    }
    internal suspend fun removeProject(projectPath: String) {
        settingsManager.update(ProjectRemovalChange(projectPath))
    }

    /**
     * Acceptance is always recorded. The statistics consent setting changes only when accepted is
     * true, so a decline leaves the stored consent as it was.
     */
    internal suspend fun setTelemetryConsent(accepted: Boolean, statistics: Boolean) {
        analyticsReporter.recordAcceptance(accepted)
        if (accepted) {
            settingsManager.update(StatisticsConsentChange(statistics))
        }
    }

    /**
     * The session is sent and its id read first. On macOS the external executable is run with the
     * id and the method returns; if the lookup yields null (the !! throws) or execution throws,
     * the failure is logged and control falls through. In every path that does not return early,
     * the id is passed to registerPath.
     */
    private fun uploadLogs() {

        windowManager.sendSession(false)

        val sessionId = windowManager.getSessionId()

        if (PlatformInfo.isMac()) {
            val params = listOf(strings[37], sessionId)

            try {
                val script = ToolboxPaths.findExecutable(strings[1])!!
                ProcessManager.execute(script, params)
                return
            }
            catch (t: Throwable) {
                Logger.c("${strings[11]}${sessionId}${strings[31]}")
            }
        }

        diagnosticsManager.registerPath(sessionId)
    }

    /**
     * Builds the six-field object returned for ConfigRequest. The binary name is lower-cased with
     * the default locale, and the last field is the negation of PlatformInfo.hasFlag().
     */
    private fun buildSystemInfo(): JsonObject {
        return JsonValues.jsonObjectOf(
            strings[38] to PlatformInfo.getBinaryName().lowercase(Locale.getDefault()),
            strings[52] to getSystemDescription(),
            strings[0] to diagnosticsManager.getAppName(),
            strings[36] to 90,
            strings[12] to 140,
            strings[55] to !PlatformInfo.hasFlag()
        )
    }

    private fun getSystemDescription(): String {
        // Starts as the platform folder and property value joined by a space. On Linux with a
        // non-empty shared state, it becomes name, space, version, strings[15], the original text
        // and a closing parenthesis. For example, base "F P" with name N and version V gives "N
        // V", strings[15] and "F P)" joined together.
        var description = "${PlatformInfo.getPlatformFolder()} ${PlatformInfo.getSystemPropertyValue()}"

        if (PlatformInfo.isLinux() && FileUtils.getSharedState() != ParsedVersion.empty()) {
            description = "${FileUtils.getSharedState().getName()} ${FileUtils.getSharedState().getVersion()}${strings[15]}$description)"
        }

        return description
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from two length-prefixed blobs, each with its own key
        private fun decodeStrings(): Array<String> {
            // Has 57 slots. The second blob starts writing at the index where the first stopped,
            // so both fill one contiguous range from 0.
            val decoded = arrayOfNulls<String>(57)
            val count = decodeBlob("", 12, 12, decoded, 0)
            decodeBlob("", 23, 124, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Returns the index after the last slot written. position starts at -1, so the first
         * increment lands on 0; after each chunk it points at a length character, and the next
         * increment skips over it. For example, with firstLength 3 the first chunk is characters 0
         * to 2, character 3 gives the next length, and the next chunk starts at 4. The loop ends
         * once a chunk reaches the end of blob.
         */
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    return index
                }
                // The character after each chunk holds the length of the next one
                chunkLength = blob[position].code
            }
        }

        /**
         * A one-character chunk gets an extra XOR with 0x3a before decode applies the per-position
         * masks; longer chunks pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask chosen by its index modulo 7, so the mask
         * pattern repeats every seven characters. For example, index 8 gives 8 % 7 = 1 and uses
         * key xor 98. The result is interned, so equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 98
                    2 -> 18
                    3 -> 73
                    4 -> 58
                    5 -> 99
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
