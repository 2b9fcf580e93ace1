/*
 * Builds the application's object graph at startup and connects it to a native GUI through
 * FlatBuffers-encoded messages. initialize wires stores, managers and subscriptions together and
 * returns the NativeMessagePump made by createSession; if another running instance accepts the
 * launch, it returns a pump with no SelfApi instead. Incoming PumpRequests reach handleRequest,
 * which dispatches on the request type to window actions, resource loading, JSON commands or
 * argument lines. Replies are encoded by buildTextMessage or buildBinaryMessage and sent into the
 * channel. Every type tag and message text is read from a string table decoded once in the init
 * block, which therefore runs before any other member of the object is used.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.BF
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AppDirectories
import com.jetbrains.toolbox.AppDirectoryManager
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.AppStartup
import com.jetbrains.toolbox.BackgroundUpdater
import com.jetbrains.toolbox.CompositeApplicationFilter
import com.jetbrains.toolbox.CoroutineLauncher
import com.jetbrains.toolbox.DataDirLocator
import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.DeepLinkHandler
import com.jetbrains.toolbox.DesktopEntryWriter
import com.jetbrains.toolbox.DesktopShellIntegration
import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.ExcludeIdFilter
import com.jetbrains.toolbox.ExcludeTypeFilter
import com.jetbrains.toolbox.FeedEntry
import com.jetbrains.toolbox.FeedRepository2
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.HotnessRanker
import com.jetbrains.toolbox.IdeBindingStore
import com.jetbrains.toolbox.InstallLinkHandler
import com.jetbrains.toolbox.InstanceCoordinator
import com.jetbrains.toolbox.ItemSourceFactory
import com.jetbrains.toolbox.JsonHelper
import com.jetbrains.toolbox.LaunchCountRanker
import com.jetbrains.toolbox.LaunchHistory
import com.jetbrains.toolbox.LaunchHistoryRecorder
import com.jetbrains.toolbox.LaunchHistoryTracker
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LicenseManager
import com.jetbrains.toolbox.LicenseStorage
import com.jetbrains.toolbox.NameRanker
import com.jetbrains.toolbox.NetworkClient
import com.jetbrains.toolbox.NotificationCenter
import com.jetbrains.toolbox.PeriodicUpdateChecker
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.ProductHotnessStore
import com.jetbrains.toolbox.ProgressTaskManager
import com.jetbrains.toolbox.ProjectIndex
import com.jetbrains.toolbox.ProjectLinkHandler
import com.jetbrains.toolbox.ProjectListProvider
import com.jetbrains.toolbox.ProjectOpenHandler
import com.jetbrains.toolbox.ProjectRanker
import com.jetbrains.toolbox.ProjectsModel
import com.jetbrains.toolbox.RecentProjectRanker
import com.jetbrains.toolbox.RequestBase
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.SelfUpdater
import com.jetbrains.toolbox.ShellIntegration
import com.jetbrains.toolbox.ShellLaunchers
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.TaskManager
import com.jetbrains.toolbox.TokenManager
import com.jetbrains.toolbox.ToolLinkHandler
import com.jetbrains.toolbox.ToolShellIntegration
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.ToolboxModel
import com.jetbrains.toolbox.UiBridge
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdateTarget
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.VH
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.PumpRequest
import protocol.TextPayload

object TrayInterop {
    /**
     * Decoded table indexed by position throughout the object; entry 0 is the pattern compiled
     * into argumentSeparator.
     */
    private val strings: Array<String>
    /**
     * Splits the argument line in handleLines into separate arguments.
     */
    private val argumentSeparator: Regex

    init {
        // Decodes the string table: each chunk is prefixed by its length character.
        val decoded = arrayOfNulls<String>(66)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        // Only the first chunk has a fixed length of 28. After each chunk, the character at the
        // current offset gives the next length and the chunk starts one past it. Trace: offset
        // becomes 0, chunk is [0, 28); then offset 28, length = blob[28].code, chunk starts at 29.
        var chunkLength = 0x1c
        var offset = -1
        // Passed to decodeString as its key: 21 for the first blob and 25 for the second.
        var key = 21
        // When the first blob is used up, the loop switches to the second blob, resetting the
        // offset and using a chunk length of 10 and key 25. When the second blob is used up, the
        // loop ends.
        var secondBlob = false
        offset++
        var chunk = blob.substring(offset, offset + chunkLength)
        while (true) {
            decoded[count++] = decodeString(key, toCharArray(chunk))
            offset += chunkLength
            if (offset < blobLength) {
                chunkLength = blob[offset].code
            } else if (secondBlob) {
                break
            } else {
                blob = ""
                blobLength = blob.length
                chunkLength = 10
                offset = -1
                key = 25
                secondBlob = true
            }
            offset++
            chunk = blob.substring(offset, offset + chunkLength)
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table
        // Must follow the assignment of strings, because the pattern is read from its first entry.
        argumentSeparator = Regex(strings[0])
    }

    /**
     * Construction order follows the constructor dependencies. LicenseStorage comes before
     * IdeBindingStore, which takes it. FeedRepository2 and StatisticsReporter take the install id
     * and session key obtained from LicenseManager.
     */
    fun initialize(args: LaunchOptions): NativeMessagePump {
        val filterList = CompositeApplicationFilter(ExcludeTypeFilter(), ExcludeIdFilter())
        val licenseStore = LicenseStorage(FileUtils.resolveChild(AppPaths.roamingDir, strings[9]), args.hasVerbose())
        val idePresenceStore = IdeBindingStore(FileUtils.resolveChild(AppPaths.roamingDir, strings[23]), licenseStore)
        val hotness = ProductHotnessStore()
        val licensePermitItem = LicenseManager(licenseStore)
        val solarEventReporter = EventChannels()
        val trayInputForwarder = UiBridge.create(solarEventReporter)
        val hoverSummaryRequest = AppDirectoryManager(idePresenceStore, trayInputForwarder)
        val guildObjects = ProgressTaskManager()
        val trayItem = TokenManager(guildObjects, idePresenceStore)
        val networkClient = NetworkClient.create()
        val appDirs = AppDirectories()
        // Runs before appDirs is handed to FeedRepository2, UpdateChecker or any later consumer.
        appDirs.ensureCreated()
        val hoverInsetsEvent = FeedRepository2(networkClient, appDirs, licensePermitItem.getOrCreateInstallId(), trayItem, guildObjects, idePresenceStore)
        val tokenRefreshControl = StatisticsReporter(licensePermitItem.getOrCreateSessionKey(), idePresenceStore, guildObjects)
        val levelAttributeList = ItemSourceFactory(hoverInsetsEvent)
        val guildInviteData = TaskManager(guildObjects)
        val nodeMonitorManager = ToolboxItemManager(hoverSummaryRequest, levelAttributeList, idePresenceStore, hotness, trayItem, tokenRefreshControl)
        val guildDataVisor = UpdateChecker(hoverInsetsEvent, idePresenceStore, appDirs, strings[37])
        val idFindRequest = UpdateManager(hoverInsetsEvent, nodeMonitorManager, hoverSummaryRequest, trayInputForwarder, guildObjects, guildInviteData, idePresenceStore, appDirs, tokenRefreshControl, guildDataVisor, solarEventReporter)
        val updateDataFile = FileUtils.resolveChild(DataDirLocator.getDataDir(), strings[14])
        val toolboxHelper = InstanceCoordinator.create(args, updateDataFile)
        // A failure while contacting another instance is only logged, and startup continues as
        // though this were the only instance.
        try {
            // Another instance already handles this launch: run without a backing api.
            if (toolboxHelper.notifyRunningInstance(idePresenceStore)) {
                Logger.b(strings[33])
                // With a null api, createSession makes no subscriptions, so the returned pump's
                // queue is fed by nothing set up here.
                return createSession(null)
            }
        } catch (e: Throwable) {
            Logger.d(e, strings[19])
        }
        val deepLinkHandler = toolboxHelper.createLinkHandler(hotness, idePresenceStore)
        val launchHistory = LaunchHistory()
        val historyTracker = LaunchHistoryTracker(launchHistory, hotness)
        val projectLinkHandler = ProjectLinkHandler(idePresenceStore, historyTracker)
        val projectIndex = ProjectIndex()
        // Passed to ToolboxModel as one list, while deepLinkHandler is also passed to it on its
        // own. The install handler forwards each tool id and version to
        // EventChannels.requestInstall.
        val linkHandlers = listOf<DeepLinkHandler>(
            deepLinkHandler,
            projectLinkHandler,
            ProjectOpenHandler(projectIndex, nodeMonitorManager),
            ToolLinkHandler(hotness, nodeMonitorManager, guildObjects),
            InstallLinkHandler(nodeMonitorManager) { toolId, version -> solarEventReporter.requestInstall(toolId, version) }
        )
        val projectListProvider = ProjectListProvider(hotness, projectIndex)
        val rankers = listOf<ProjectRanker>(
            HotnessRanker(hotness),
            NameRanker(),
            RecentProjectRanker(idePresenceStore, historyTracker),
            LaunchCountRanker(launchHistory)
        )
        val desktopIntegration = DesktopShellIntegration(DesktopEntryWriter())
        // On macOS a ToolShellIntegration is added after the desktop one. Elsewhere only the
        // desktop integration is used. The same list is given to ShellLaunchers and to every later
        // update call.
        val integrations = if (PlatformInfo2.isMac()) {
            listOf<ShellIntegration>(desktopIntegration, ToolShellIntegration(nodeMonitorManager))
        } else {
            listOf(desktopIntegration)
        }
        val shellLaunchers = ShellLaunchers(integrations, idePresenceStore)
        val projectsModel = ProjectsModel(idePresenceStore, hotness, projectIndex, nodeMonitorManager, trayItem)
        val notifications = NotificationCenter()
        // Registered before the model exists, so a change to the binding store refreshes the
        // launchers without involving the model.
        idePresenceStore.changes.subscribe { shellLaunchers.refresh() }
        val model = ToolboxModel(trayItem, projectsModel, filterList, nodeMonitorManager, hoverInsetsEvent, shellLaunchers, launchHistory, trayInputForwarder, guildObjects, guildInviteData, hotness, idePresenceStore, licenseStore, idFindRequest, deepLinkHandler, linkHandlers, projectListProvider, rankers, tokenRefreshControl)
        // Each model state change pushes the current integrations, launch history and
        // notifications into ShellLaunchers. The later subscription then publishes the same state
        // to the UI bridge.
        model.state.subscribe { shellLaunchers.update(integrations, launchHistory, notifications) }
        LaunchHistoryRecorder(launchHistory, projectLinkHandler, hotness, idePresenceStore, model)
        model.state.subscribe { trayInputForwarder.publishState(model) }
        guildObjects.progress.subscribe { trayInputForwarder.publishProgress(it) }
        val backgroundUpdater = BackgroundUpdater(networkClient, appDirs, idePresenceStore, guildObjects, listOf<UpdateTarget>(idFindRequest, model), trayInputForwarder)
        val selfUpdater = SelfUpdater(model, backgroundUpdater, idePresenceStore, trayItem, trayInputForwarder)
        // Started asynchronously; initialize does not wait for the token refresh to finish.
        CoroutineLauncher.launch { trayItem.refresh() }
        var selfApi = SelfApi(model, notifications, guildInviteData, selfUpdater, trayItem, licensePermitItem, shellLaunchers, toolboxHelper, guildObjects, idFindRequest, backgroundUpdater, tokenRefreshControl, idePresenceStore, licenseStore, solarEventReporter, args)
        // The pump's queue is subscribed to selfApi's responses and notifications here. This
        // happens before the tray icon is set up, before the model restore is launched and before
        // any arguments are dispatched.
        val pump = createSession(selfApi)
        setupTrayIcon(solarEventReporter, selfApi)
        CoroutineLauncher.launch { model.restore(hoverInsetsEvent, nodeMonitorManager, idePresenceStore, licenseStore) }
        PeriodicUpdateChecker(idFindRequest, idePresenceStore, model, guildObjects, guildInviteData, launchHistory, System::currentTimeMillis)
        trayItem.changes.subscribe { trayInputForwarder.onAccountChanged(solarEventReporter, hoverInsetsEvent) }
        idePresenceStore.changes.subscribe { toolboxHelper.applySettings(idePresenceStore, tokenRefreshControl, hoverSummaryRequest, nodeMonitorManager, model) }
        solarEventReporter.navigationEvents.subscribe { tokenRefreshControl.reportNavigation(it, model) }
        solarEventReporter.usageEvents.subscribe { tokenRefreshControl.reportUsage(it) }
        // Extra launch arguments are dispatched synchronously, so AppStartup.complete runs only
        // after every argument has been handed to dispatchArgs.
        if (args.extraArguments.isNotEmpty()) {
            Logger.b("${strings[52]}${args.extraArguments.joinToString()}")
            runBlocking { dispatchArgs(args.extraArguments.toList(), selfApi) }
        }
        AppStartup.complete()
        return pump
    }


    /**
     * Does nothing off Linux. On Linux it registers a StatusNotifierItem with two menu items, one
     * routed to the event channels and one to the api, and icons at six sizes. The outer catch
     * only logs failures in building the menu or icons. The inner catch reports failures in
     * creating the item through uiApi.reportTrayError, blocking until that report returns.
     */
    private fun setupTrayIcon(uiApi: EventChannels, api: SelfApi) {
        if (PlatformInfo2.isLinux()) {
            try {
                val menuItem = arrayOf(
                    StatusNotifierItem.MenuItem(strings[32], TrayMenuItemListener(uiApi)),
                    StatusNotifierItem.MenuItem(strings[20], TrayMenuItemClickListener(api)),

                )

                val menu = menuItem.toList()

                // Each size produces one square image, whose resource path is table entry 36, then
                // the size, then entry 13. For size 22, for example, that is prefix + "22" +
                // suffix.
                val sizes = arrayOf(16, 22, 24, 32, 48, 64)

                val images: List<VH> = sizes.map { size ->
                    VH.a(
                        size,
                        size,
                        SelfApi::class.java.getResourceAsStream("${strings[36]}$size${strings[13]}")
                    )
                }

                try {
                    val snI = StatusNotifierItem(
                        strings[4],
                        strings[61],
                        IStatusNotifierItem.Category.ApplicationStatus,
                        images,
                        menu
                    )
                    snI.a(
                        TrayActivateListener(uiApi)
                    )
                    Logger.b("${strings[18]}$snI")
                } catch (t: Throwable) {
                    runBlocking { uiApi.reportTrayError(t) }
                }

            } catch (t: Throwable) {
                Logger.d(t, strings[6])
            }
        }

    }

    /**
     * The resource, command and line branches return early. The show, hide, shutdown and URL
     * branches, along with any unmatched type, fall through to the id check below. The command
     * branch runs handleCommand inside withContext, so this function resumes only after the
     * command reply has been sent.
     */
    suspend fun handleRequest(
        channel: Channel<NativeMessage>,
        req: PumpRequest,
        api: SelfApi
    ) {
        when (req.type()) {
            strings[58] -> api.showWindow()
            strings[17] -> api.hideWindow()
            strings[59] -> api.shutdown()
            strings[41] -> {
                channel.send(loadResource(req))
                return
            }
            strings[7] -> {
                withContext(BF.c()) {
                    handleCommand(channel, req, api)
                }
                return
            }
            strings[35] -> {
                val c = TextPayload()
                req.payload(c)
                val data = c.text()
                handleLines(data, api)
                return
            }
            strings[64] -> {
                val c = TextPayload()
                req.payload(c)
                val data = c.text()
                api.handleUrl(data)
            }
            else -> {}
        }


        // error() always throws, so getOrElse always runs for an id with this suffix. The request
        // is logged and answered with a text message carrying the same id, table entry 28 as its
        // type, and the exception message or entry 12 if there is none.
        val url = req.id()

        if (url.endsWith(strings[29])) {
            runCatching { error("${strings[39]}$req") }.getOrElse { t ->
                Logger.c(t, "${strings[15]}$req${strings[45]}${t.message}")
                channel.send(buildTextMessage(req.id(), strings[28], t.message ?: strings[12]))

            }
        }
    }

    /**
     * Every path returns exactly one binary message with the request's id, so the requester gets
     * an answer even when nothing is found. A text prefixed by table entry 47 is looked up in
     * DataUrlCache, and a miss falls back to entry 24 as the mime type with no bytes. Any other
     * text is read as a class resource; if it is missing, the mime type is empty and there are no
     * bytes.
     */
    private fun loadResource(req: PumpRequest): NativeMessage {
        val c = TextPayload()
        req.payload(c)
        val data = c.text()
        if (data.startsWith(strings[47])) {

            return DataUrlCache.getDecoded(data)?.let {
                buildBinaryMessage(req.id(), it.mimeType, it.bytes)
            } ?: buildBinaryMessage(req.id(), strings[24], byteArrayOf())
        } else {
            // Class.getResourceAsStream resolves a name without a leading slash against the
            // package of CoroutineLauncher; use closes the stream after reading.
            val bytes = CoroutineLauncher::class.java.getResourceAsStream(data)?.use { it.readAllBytes() }
            if (bytes != null) {
                return buildBinaryMessage(req.id(), guessMimeType(data), bytes)
            } else {
                return buildBinaryMessage(req.id(), "", byteArrayOf())
            }
        }
    }

    /**
     * Takes the text after the last dot; with no dot, substringAfterLast returns the whole string.
     * For "img/a.b.c", for example, the extension is "c". Two extensions map to their own table
     * entries, and everything else maps to entry 60.
     */
    private fun guessMimeType(url: String): String {
        val ext = url.substringAfterLast('.')
        return when (ext) {
            strings[65] -> strings[63]
            strings[42] -> strings[3]
            else -> strings[60]
        }
    }


    /**
     * The assert runs only when JVM assertions are enabled. JSON that fails to parse is logged and
     * dropped without a reply, and so is a null result. Otherwise api.execute's response goes back
     * with the request id under table entry 55. Any exception from execute or from sending is
     * answered with entry 26 and the message, or entry 22 if there is none.
     */
    internal suspend fun handleCommand(
        channel: Channel<NativeMessage>,
        req: PumpRequest,
        api: SelfApi
    ) {
        val c = TextPayload()
        assert(req.payloadType().toInt() == 1) { strings[21] }
        req.payload(c)
        val jsonString = c.text()

        val request: RequestBase? = runCatching {
            JsonHelper.lenientJson.decodeFromString(RequestBase.serializer(), jsonString)
        }.getOrElse {
            Logger.d(it, "${strings[44]}$jsonString")
            return
        }

        request ?: return


        runCatching {
            val response = api.execute(request)
            channel.send(
                buildTextMessage(
                    req.id(), strings[55], response
                )
            )
        }.getOrElse { t ->
            Logger.c(t, "${strings[49]}$req${strings[25]}${t.message}")
            channel.send(
                buildTextMessage(req.id(), strings[26], t.message ?: strings[22])
            )
        }
    }

    /**
     * The destructuring needs at least two lines and throws if the message has none. Only the
     * second line is used; the first and any later ones are ignored. For "a\nx y", for example, "x
     * y" is split by argumentSeparator.
     */
    internal suspend fun handleLines(msg: String, api: SelfApi) {
        val (_, argumentLine) = msg.split("\n")
        dispatchArgs(argumentSeparator.split(argumentLine), api)
    }

    /**
     * When at most one filtered value remains and the raw arguments lack table entry 2, a text
     * message with id entry 31, type entry 43 and empty text is sent to api.outgoing, and nothing
     * else happens. Otherwise the first filtered value is skipped and each remaining one goes to
     * handleUrl in order. The entry-2 check reads the unfiltered list.
     */
    internal suspend fun dispatchArgs(args: List<String>, api: SelfApi) {
        val values = args.filter {
            it.isNotEmpty() && it != strings[51] && !it.startsWith("")
        }
        if (values.size <= 1) {
            if (!args.contains(strings[2])) {
                api.outgoing.send(buildTextMessage(strings[31], strings[43], ""))
                return
            }
        }

        for (value in values.drop(1)) {
            api.handleUrl(value.replace("", ""))
        }
    }

    /**
     * The buffer holds 100 messages; once it is full, send suspends the subscriber until the pump
     * drains the queue.
     */
    fun createSession(api: SelfApi?): NativeMessagePump {
        val queue = Channel<NativeMessage>(100)
        api?.let {
            it.responses.subscribe { message ->
                queue.send(message)
            }
            it.notifications.subscribe { entry ->
                queue.send(dataResponse(entry))
            }
        }

        return NativeMessagePump(api, queue)
    }

    /**
     * Feed notifications carry an empty id and table entry 34 as their type, with the entry's
     * content as text.
     */
    private fun dataResponse(feed: FeedEntry): NativeMessage {
        return buildTextMessage("", strings[34], feed.content)
    }

    /**
     * FlatBuffers requires strings to be created before a table is started, so all three strings
     * come first. The text payload table is then closed before the PumpRequest table is opened.
     * Payload type 1 marks a text payload, which is the value handleCommand asserts on.
     */
    fun buildTextMessage(
        id: String,
        type: String,
        s: String
    ): NativeMessage {
        val builder = FlatBufferBuilder()
        return builder.run {

            val rId = builder.createString(id)
            val rTp = builder.createString(type)
            val rMt = builder.createString(s)
            TextPayload.startTextPayload(builder)
            TextPayload.addText(builder, rMt)
            val r = TextPayload.endTextPayload(builder)
            PumpRequest.startPumpRequest(builder)
            PumpRequest.addId(builder, rId)
            PumpRequest.addType(builder, rTp)
            PumpRequest.addPayloadType(builder, 1)
            PumpRequest.addPayload(builder, r)
            g(PumpRequest.endPumpRequest(builder))
            NativeMessage(sizedByteArray())
        }
    }

    /**
     * The payload table is closed before the id and type strings are created, so no table is open
     * while they are built. The type is always table entry 53, and payload type 2 marks a binary
     * payload. An empty data array still produces a valid vector.
     */
    fun buildBinaryMessage(id: String, mimeType: String, data: ByteArray): NativeMessage {
        val builder = FlatBufferBuilder()
        return builder.run {

            val rMTp = builder.createString(mimeType)
            val rData = builder.createByteVector(data)
            BinaryPayload.startBinaryPayload(builder)
            BinaryPayload.addMimeType(builder, rMTp)
            BinaryPayload.addData(builder, rData)
            val r = BinaryPayload.endBinaryPayload(builder)
            val rId = builder.createString(id)
            val rTp = builder.createString(strings[53])
            PumpRequest.startPumpRequest(builder)
            PumpRequest.addId(builder, rId)
            PumpRequest.addType(builder, rTp)
            PumpRequest.addPayloadType(builder, 2)
            PumpRequest.addPayload(builder, r)
            g(PumpRequest.endPumpRequest(builder))
            NativeMessage(sizedByteArray())
        }
    }


    /**
     * Only for a single-character chunk, the character is first XORed with 0x5a and then goes
     * through decodeString like every other character.
     */
    private fun toCharArray(s: String) = s.toCharArray().also {
        if (it.size < 2) {
            it[0] = (it[0].code xor 0x5a).toChar()
        }
    }

    /**
     * Each character is XORed with the key XORed with a constant chosen by position modulo 7. At
     * position 9 with key 21, for example, 9 % 7 = 2 selects 0x56, and 21 xor 0x56 = 0x43 is the
     * mask. Interning makes equal decoded strings share one instance.
     */
    private fun decodeString(i: Int, chars: CharArray) = String(chars.apply {
        for (id in indices) {
            val chInt = get(id).code
            val inv = i xor when (id % 7) {
                0 -> 0x0a
                1 -> 0x0b
                2 -> 0x56
                3 -> 0x67
                4 -> 0x28
                5 -> 0x3f
                else -> 0x5a
            }
            this[id] = (chInt xor inv).toChar()
        }
    }).intern()
}
