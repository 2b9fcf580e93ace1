/*
 * Bridges native messages to the Toolbox backend. Replies are encoded as NativeMessage envelopes
 * that carry TextContent or BinaryContent, and incoming requests are routed by their type string
 * to a CommandDispatcher. createTrayService builds the whole service graph and returns a
 * dispatcher-less session early if another instance is detected; otherwise it creates the
 * dispatcher, tray icon and subscriptions. Replies go into the channel that createSession creates,
 * and the same channel receives forwarded entry and message updates. Type names, keys and log
 * texts are looked up by index in the strings table, which is the first property initialized in
 * this object.
 */
package com.jetbrains.toolbox.interop.bridge

import b.a.a.DT
import b.a.a.DW
import com.a.a.c.dv
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.ActionHandler
import com.jetbrains.toolbox.AnalyticsActionHandler
import com.jetbrains.toolbox.AnalyticsCollector
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.AppScope
import com.jetbrains.toolbox.BuiltinActionHandler
import com.jetbrains.toolbox.BundledFeedProvider
import com.jetbrains.toolbox.ClientIdentity
import com.jetbrains.toolbox.CommandDispatcher
import com.jetbrains.toolbox.ComponentSupervisor
import com.jetbrains.toolbox.CompositeFeedProvider
import com.jetbrains.toolbox.ConnectivityMonitor
import com.jetbrains.toolbox.DefaultToolLocator
import com.jetbrains.toolbox.DesktopIntegration
import com.jetbrains.toolbox.Diagnostics
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Environment
import com.jetbrains.toolbox.ExternalToolSource
import com.jetbrains.toolbox.Features
import com.jetbrains.toolbox.FeedClient
import com.jetbrains.toolbox.FeedUpdateCheck
import com.jetbrains.toolbox.Heartbeat
import com.jetbrains.toolbox.HttpClients
import com.jetbrains.toolbox.InstallLocations
import com.jetbrains.toolbox.InstallationRegistry
import com.jetbrains.toolbox.InstalledUpdateCheck
import com.jetbrains.toolbox.IntegrationService
import com.jetbrains.toolbox.JsonEncoding
import com.jetbrains.toolbox.JsonNodes
import com.jetbrains.toolbox.LaunchContext
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LocalToolStore
import com.jetbrains.toolbox.ManagedComponent
import com.jetbrains.toolbox.ManualToolSource
import com.jetbrains.toolbox.NotificationService
import com.jetbrains.toolbox.OsIntegration
import com.jetbrains.toolbox.PathUtil
import com.jetbrains.toolbox.PluginActionHandler
import com.jetbrains.toolbox.PluginCatalog
import com.jetbrains.toolbox.PluginInstaller
import com.jetbrains.toolbox.PluginToolSource
import com.jetbrains.toolbox.PluginWatcher
import com.jetbrains.toolbox.ProgressTracker
import com.jetbrains.toolbox.ProjectIndex
import com.jetbrains.toolbox.ProjectToolSource
import com.jetbrains.toolbox.ReleaseRepository
import com.jetbrains.toolbox.ReleaseService
import com.jetbrains.toolbox.RemoteFeedProvider
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.StartupState
import com.jetbrains.toolbox.ToolActivator
import com.jetbrains.toolbox.ToolManager
import com.jetbrains.toolbox.ToolSource
import com.jetbrains.toolbox.ToolStoreActionHandler
import com.jetbrains.toolbox.ToolUsageReporter
import com.jetbrains.toolbox.ToolboxController
import com.jetbrains.toolbox.UiEvents
import com.jetbrains.toolbox.UpdateCheck
import com.jetbrains.toolbox.UpdateNotifier
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.UpdateService

import java.io.InputStream

import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.WW
import org.tinylog.a.W7

import protocol.BinaryContent
import protocol.NativeMessage
import protocol.TextContent

object TrayService {

    // Decodes the packed string table: two data blocks of length-prefixed chunks, each with its own key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // Holds 65 slots; the unchecked cast on the last line of this block does not check that
        // every slot was filled.
        val result = arrayOfNulls<String>(65)
        var count = 0
        var data = ""
        var length = data.length
        // Only the first chunk's length is fixed here; each later length is read from the
        // character that follows the previous chunk.
        var chunkLength = '\n'.code
        var index = -1
        var key = 31
        var secondBlock = false

        // Each pass decodes one chunk and then reads the next length character. At the end of the
        // first block it switches to the second block's data and key; it stops once the second
        // block is used up.
        while (true) {
            // Steps over the length character that comes before each chunk; starting the index at
            // -1 makes the first chunk begin at position 0.
            index++
            val chunk = data.substring(index, index + chunkLength)
            result[count++] = decodeChars(key, prepareChars(chunk))
            index += chunkLength

            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (secondBlock) {
                break
            }
            // The second block starts again with a fixed first length of 3 and key 8, and
            // secondBlock makes the next end of data leave the loop.
            data = ""
            length = data.length
            chunkLength = 3
            index = -1
            key = 8
            secondBlock = true
        }

        result as Array<String>
    }

    /**
     * Shared instance whose a method turns the request text into the value that sendRequest passes
     * to JsonNodes.toRequest.
     */
    private val parser = dv()

    /**
     * Builds a text reply. All three offsets and the TextContent table are finished before
     * startNativeMessage, following the start/add/end call pattern of the generated protocol
     * types, where nested values are completed before their parent table begins.
     */
    fun buildTextMessage(listenerId: String, type: String, value: String): EncodedMessage {
        val builder = mg()
        val idOffset = builder.a(listenerId)
        val typeOffset = builder.a(type)
        val valueOffset = builder.a(value)

        TextContent.startTextContent(builder)
        TextContent.addText(builder, valueOffset)

        val messageOffset = TextContent.endTextContent(builder)

        NativeMessage.startNativeMessage(builder)
        NativeMessage.addId(builder, idOffset)
        NativeMessage.addType(builder, typeOffset)
        // Message type 1 marks a TextContent payload; sendRequest asserts this value before
        // reading the text.
        NativeMessage.addMessageType(builder, 1.toByte())
        NativeMessage.addMessage(builder, messageOffset)

        val root = NativeMessage.endNativeMessage(builder)
        // The root offset is given to the builder before f's result is wrapped in EncodedMessage.
        builder.g(root)

        return EncodedMessage(builder.f())
    }

    /**
     * Builds a binary reply with message type 2. Its type string is always strings[38], the same
     * type sendRequest uses for successful text replies.
     */
    fun buildBinaryMessage(listenerId: String, mimeType: String, data: ByteArray): EncodedMessage {
        val builder = mg()
        val mimeTypeOffset = builder.a(mimeType)
        val dataOffset = builder.a(data)

        BinaryContent.startBinaryContent(builder)
        BinaryContent.addMimeType(builder, mimeTypeOffset)
        BinaryContent.addData(builder, dataOffset)

        val contentOffset = BinaryContent.endBinaryContent(builder)
        // Unlike buildTextMessage, the id and type offsets are made after the content table is
        // closed, but still before startNativeMessage.
        val idOffset = builder.a(listenerId)
        val typeOffset = builder.a(strings[38])

        NativeMessage.startNativeMessage(builder)
        NativeMessage.addId(builder, idOffset)
        NativeMessage.addType(builder, typeOffset)
        NativeMessage.addMessageType(builder, 2.toByte())
        NativeMessage.addMessage(builder, contentOffset)

        val root = NativeMessage.endNativeMessage(builder)
        builder.g(root)

        return EncodedMessage(builder.f())
    }


    /**
     * Treats the request text as a resource path. Text starting with strings[21] goes through
     * ResourceLoader, and any other text is read from the classpath relative to AppScope. A
     * missing resource still yields a binary reply with empty bytes, so every request id gets an
     * answer.
     */
    private fun parseMessage(request: NativeMessage): EncodedMessage {
        val msg = TextContent().also { request.message(it) }
        val content = msg.text()

        return when {
            content.startsWith(strings[21]) -> {
                val resource = ResourceLoader.load(content)
                if (resource != null) {
                    buildBinaryMessage(request.id(), resource.mimeType(), resource.bytes())
                } else {
                    // Not found through ResourceLoader: replies with strings[0] as the MIME type
                    // and zero bytes.
                    buildBinaryMessage(request.id(), strings[0], ByteArray(0))
                }
            }

            else -> {
                // getResourceAsStream returns null when no resource exists at that path, so buffer
                // is null and the empty reply below is sent.
                val stream: InputStream? = AppScope::class.java.getResourceAsStream(content)
                val buffer = stream?.readAllBytes()
                if (buffer != null) {
                    // The MIME type is chosen from the file extension by guessType.
                    buildBinaryMessage(request.id(), guessType(content), buffer)
                } else {
                    // Classpath miss: replies with an empty MIME type and zero bytes.
                    buildBinaryMessage(request.id(), "", ByteArray(0))
                }
            }
        }
    }

    /**
     * Public entry point; delegates unchanged to parseMessage.
     */
    fun readMessage(request: NativeMessage): EncodedMessage {
        return parseMessage(request)
    }

    /**
     * Passes strings[50] and the entry's key to the value's a method, encodes the value with
     * JsonEncoding and sends it as a text message. The message has an empty listener id and type
     * strings[17].
     */
    private fun fromEntry(entry: Pair<String, fR>): EncodedMessage {
        val type = strings[17]
        val contentKey = strings[50]

        val encoding = JsonEncoding

        val value = entry.second.apply {
            a(contentKey, entry.first)
        }

        return buildTextMessage("", type, encoding.encode(value))
    }

    /**
     * Public entry point; delegates unchanged to fromEntry.
     */
    fun readEntry(entry: Pair<String, fR>): EncodedMessage {
        return fromEntry(entry)
    }

    /**
     * Compares only the text after the last dot; a path without a dot is compared whole. Two
     * extensions map to specific types, and any other value falls back to strings[31].
     */
    private fun guessType(content: String): String {
        return when (content.substringAfterLast('.')) {
            strings[49] -> strings[9]
            strings[32] -> strings[3]
            else -> strings[31]
        }
    }

    /**
     * Handles request-response calls by parsing the text payload and handing it to the dispatcher.
     * Once parsing succeeds, exactly one reply is posted under the request's id: the dispatcher
     * result with type strings[38], or the error text with type strings[6].
     */
    private suspend fun sendRequest(
        channel: DT<EncodedMessage>,
        request: NativeMessage,
        dispatcher: CommandDispatcher
    ) {
        // assert is checked only when JVM assertions are enabled; otherwise a payload of another
        // type is still read as TextContent.
        assert(request.messageType() == 1.toByte()) { strings[54] }
        val msg = TextContent().also { request.message(it) }

        val requestJson = parser.a(msg.text())
        // Parsing happens before this try, so a parse failure propagates to handleCommand's caller
        // instead of becoming an error reply.
        try {
            val lines = dispatcher.handleRequest(JsonNodes.toRequest(requestJson))

            channel.a(buildTextMessage(request.id(), strings[38], lines))
        } catch (e: Throwable) {
            W7.i.c(e, "${strings[8]}$request${strings[15]}${e.message}")
            // A null exception message falls back to strings[59].
            channel.a(buildTextMessage(request.id(), strings[6], e.message ?: strings[59]))
        }
    }

    /**
     * Takes the second newline-separated part of the text; with no newline, component2 throws
     * IndexOutOfBoundsException, and parts after the second are ignored. That part is split by
     * pattern and passed to handleLines.
     */
    private fun handleText(s: String, dispatcher: CommandDispatcher) {
        val (_, text) = s.split("\n")

        val matches = pattern.split(text)

        handleLines(matches, dispatcher)
    }

    /**
     * Routes by request.type(). Resource requests, text batches and request calls return right
     * away. Hide, exit, show, execute and unmatched types fall through to the id check below.
     */
    suspend fun handleCommand(channel: DT<EncodedMessage>, request: NativeMessage, dispatcher: CommandDispatcher) {
        when (request.type()) {
            strings[16] -> {
                // Resource loading runs as a separate AppScope task that holds the channel, so
                // this call returns without waiting for the reply.
                AppScope.launch(MessageResourceTask(channel, request))
                return
            }

            strings[27] -> {
                val msg = TextContent().also { request.message(it) }
                val text = msg.text()

                handleText(text, dispatcher)
                return
            }

            strings[23] -> dispatcher.hide()
            strings[18] -> dispatcher.exit()
            strings[62] -> dispatcher.show()
            strings[58] -> {
                sendRequest(channel, request, dispatcher)
                return
            }
            strings[57] -> {
                val msg = TextContent().also { request.message(it) }
                dispatcher.execute(msg.text())
            }
        }

        val id = request.id()

        // For cases that fall through, an id ending in strings[42] gets an error reply. error()
        // throws IllegalStateException, runCatching captures it, and its message is logged and
        // sent under type strings[51].
        if (id.endsWith(strings[42])) {
            runCatching {
                error("${strings[36]}$request")
            }.onFailure { e ->
                W7.i.c(e, "${strings[20]}$request${strings[5]}${e.message}")
                val errorMessage = buildTextMessage(
                    request.id(),
                    strings[51],
                    e.message ?: strings[12]
                )

                channel.a(errorMessage)
            }
        }
    }

    /**
     * Properties initialize in declaration order, so this runs after strings exists; it is used
     * only by handleText.
     */
    private val pattern = Regex(strings[30])

    /**
     * Filters the split parts, then either posts a notice or runs commands. If at most one part
     * survives and strings[26] is absent, a text message with id strings[13] and type strings[64]
     * is posted to the dispatcher's responses; otherwise the surviving parts after the first are
     * executed in order.
     */
    private fun handleLines(list: List<String>, dispatcher: CommandDispatcher) {
        val lines = list.filterNot { it.isEmpty() || it == strings[11] || it.startsWith("") }


        // strings[26] is looked for in the unfiltered list, so it counts even when the filter
        // removed it.
        if ((lines.size <= 1 && strings[26] !in list)) {
            dispatcher.responses().post(
                buildTextMessage(
                    strings[13],
                    strings[64],
                    ""
                )
            )
        } else {
            // drop(1) skips the first surviving part, so with two survivors only the second is
            // executed.
            lines.drop(1).map { it.replace("", "") }
                .forEach {
                    dispatcher.execute(it)
                }
        }
    }

    /**
     * Services are built in dependency order; each constructor receives services created above it,
     * for example settings before locations, desktop, releases and downloads.
     */
    fun createTrayService(options: LaunchOptions): BridgeSession {
        val feeds = CompositeFeedProvider(RemoteFeedProvider(), BundledFeedProvider())
        // The settings file is resolved in the environment's config directory under the name
        // strings[34].
        val settings = SettingsStore(PathUtil.resolve(Environment.current.configDirectory(), strings[34]))
        val analytics = AnalyticsCollector()
        val locations = InstallLocations(settings)
        val uiEvents = UiEvents()
        val osIntegration = OsIntegration.create(uiEvents)
        val desktop = DesktopIntegration(settings, osIntegration)
        val heartbeat = Heartbeat()
        val progress = ProgressTracker(heartbeat, settings)
        val httpClient = HttpClients.shared()
        val releases = ReleaseRepository(httpClient, locations.installDirectory(), heartbeat, settings)
        val downloads = DownloadManager(locations.cacheDirectory(), settings, heartbeat)
        val releaseService = ReleaseService(releases)
        val connectivity = ConnectivityMonitor(heartbeat)
        val installations = InstallationRegistry(desktop, releaseService, settings, analytics, downloads)
        val identity = ClientIdentity()
        // identity is initialized before NotificationService and IntegrationService receive it.
        identity.initialize()
        val notifications = NotificationService(releases, settings, identity, strings[44])
        val integrations = IntegrationService(
            releases,
            installations,
            desktop,
            osIntegration,
            heartbeat,
            connectivity,
            settings,
            identity,
            downloads,
            notifications,
            uiEvents
        )
        val file = PathUtil.resolve(AppPaths.dataDirectory(), strings[7])
        val launchContext = LaunchContext.create(options, file)

        // Single-instance check. If another instance is detected, the return exits
        // createTrayService with a session that has no dispatcher, and nothing below runs. A
        // failure during the check is only logged, and startup continues as if no instance were
        // running.
        runCatching {
            if (launchContext.isAlreadyRunning(settings)) {
                W7.i.b(strings[33])
                return createSession(null)
            }
        }.onFailure { error ->
            W7.i.d(error, strings[25])
        }

        val toolSource = launchContext.toolSource(analytics)

        val toolStore = LocalToolStore()
        val plugins = PluginCatalog(analytics)
        val pluginInstaller = PluginInstaller(toolStore, plugins)
        val pluginTools = PluginToolSource(settings, plugins, pluginInstaller)
        val locator = DefaultToolLocator()
        // This list is passed to ToolboxController in this order.
        val sources = listOf<ToolSource>(
            toolSource,
            pluginTools,
            ManualToolSource(locator, installations),
            ProjectToolSource(analytics, installations, heartbeat),
            ExternalToolSource(installations, ExternalToolCallback(uiEvents))
        )
        val usageReporter = ToolUsageReporter(analytics, locator)
        val actionHandlers = listOf<ActionHandler>(
            AnalyticsActionHandler(analytics),
            BuiltinActionHandler(),
            PluginActionHandler(settings, plugins, pluginInstaller),
            ToolStoreActionHandler(toolStore)
        )
        val feedCheck = FeedUpdateCheck(FeedClient())
        // InstalledUpdateCheck joins the checks only when the feature flag is on; feedCheck is
        // always present. The same list goes to UpdateService and ToolChangeHandler.
        val updateChecks = if (Features.installedUpdateChecksEnabled()) {
            listOf<UpdateCheck>(feedCheck, InstalledUpdateCheck(installations))
        } else {
            listOf<UpdateCheck>(feedCheck)
        }
        val updates = UpdateService(updateChecks, settings)
        val activator = ToolActivator(settings, analytics, locator, progress)
        val toolManager = ToolManager(toolStore, installations, releases, activator, feeds, updates, actionHandlers)
        val startupState = StartupState()

        toolManager.changes().subscribe(ToolChangeHandler(updateChecks, toolStore, updates, startupState))
        settings.changes().subscribe(SettingsUpdateHandler(updates))
        val projects = ProjectIndex(installations, releases, toolManager, updates, analytics, progress)
        val controller = ToolboxController(
            projects,
            feeds,
            installations,
            releases,
            updates,
            toolStore,
            osIntegration,
            heartbeat,
            connectivity,
            analytics,
            settings,
            integrations,
            toolSource,
            sources,
            usageReporter,
            actionHandlers,
            downloads
        )

        PluginWatcher(toolStore, pluginTools, analytics, settings, projects)

        projects.changes().subscribe(ProjectChangeHandler(osIntegration, controller))
        heartbeat.ticks().subscribe(HeartbeatHandler(osIntegration))

        val supervisor = ComponentSupervisor(
            httpClient,
            settings,
            heartbeat,
            listOf<ManagedComponent>(integrations, controller),
            osIntegration
        )
        val notifier = UpdateNotifier(controller, supervisor, settings, progress, osIntegration)

        // Starts the progress handling in AppScope before the dispatcher is built.
        ScopeLauncher(AppScope).invoke(ProgressHandler(progress))

        val dispatcher = CommandDispatcher(
            controller,
            startupState,
            connectivity,
            notifier,
            progress,
            locations,
            updates,
            launchContext,
            heartbeat,
            integrations,
            supervisor,
            downloads,
            settings,
            uiEvents,
            options
        )
        // The session's channel and forwarders exist before the tray icon and StartupTask are
        // started.
        val session = createSession(dispatcher)

        setupTrayIcon(uiEvents, dispatcher)
        AppScope.launch(StartupTask(releases, installations, toolManager, controller, settings))
        UpdateScheduler(
            integrations,
            settings,
            controller,
            heartbeat,
            connectivity,
            toolManager,
            projects,
            UpdateCallback.INSTANCE
        )

        progress.events().subscribe(ProgressEventHandler(osIntegration, uiEvents))
        settings.changes().subscribe(SettingsApplier(launchContext, settings, downloads, desktop, installations, controller))

        uiEvents.windowEvents().subscribe(WindowEventHandler(controller, downloads))

        uiEvents.downloadEvents().subscribe(DownloadEventHandler(downloads))

        val arguments = options.arguments()

        // Launch arguments are logged and go through the same handleLines path as text batches, so
        // the same filtering and first-item skip apply.
        if (arguments.isNotEmpty()) {
            W7.i.b("${strings[29]}${options.arguments().joinToString()}")
            handleLines(options.arguments().toList(), dispatcher)
        }

        // Diagnostics starts last, after every subscription is in place.
        Diagnostics.start()

        return session
    }

    /**
     * Does nothing unless Features.trayIconEnabled(). The two try levels separate failures. A
     * failure while building the menu items or icons is logged with d. A failure while
     * constructing or registering the StatusNotifierItem is logged with b and also emits on
     * uiEvents.trayUnavailable.
     */
    private fun setupTrayIcon(uiEvents: UiEvents, dispatcher: CommandDispatcher) {
        if (Features.trayIconEnabled()) {
            val sniLogger: W7 = W7.i
            try {
                val menuItems = listOf(
                    StatusNotifierItem.MenuItem(strings[55], WindowMenuItemListener(uiEvents)),
                    StatusNotifierItem.MenuItem(strings[47], DispatcherMenuItemListener(dispatcher))
                )

                // One icon is made per size, each read from a classpath path of strings[61], the
                // size and strings[39]; for size 24 that is strings[61] + "24" + strings[39].
                val iconSizes = arrayOf(16, 22, 24, 32, 48, 64)

                val iconList = iconSizes.map { size ->
                    WW.a(
                        size, size,
                        CommandDispatcher::class.java.getResourceAsStream(
                            "${strings[61]}$size${strings[39]}"
                        )
                    )
                }

                try {
                    val item = StatusNotifierItem(
                        strings[14],
                        strings[35],
                        IStatusNotifierItem.Category.ApplicationStatus,
                        iconList,
                        menuItems
                    )

                    // The listener is attached after construction; a failure here also takes the
                    // trayUnavailable path.
                    item.a(TrayIconListener(uiEvents))

                    sniLogger.b("${strings[10]}$item")
                } catch (e: Throwable) {
                    sniLogger.b(e, strings[22])
                    uiEvents.trayUnavailable().emit(Unit)
                }
            } catch (e: Throwable) {
                W7.i.d(e, strings[40])
            }
        }
    }

    /**
     * The channel comes from DW.a with argument 100. When dispatcher is null, as on the
     * already-running path, nothing forwards entry or message updates into it.
     */
    fun createSession(dispatcher: CommandDispatcher?): BridgeSession {
        val channel: DT<EncodedMessage> = DW.a(100)
        dispatcher?.entryUpdates()?.subscribe(EntryForwarder(channel))
        dispatcher?.messageUpdates()?.subscribe(MessageForwarder(channel))

        return BridgeSession(dispatcher, channel)
    }

    /**
     * A chunk shorter than two characters gets an extra XOR of its first character with 0x19
     * before decodeChars runs.
     */
    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        return chars
    }

    /**
     * XORs each character with key xor a mask chosen by index mod 7; for example, index 8 gives 8
     * % 7 = 1, mask 45, and with key 31 the combined value 31 xor 45 = 50. intern makes equal
     * results share one String instance.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 119
                1 -> 45
                2 -> 49
                3 -> 108
                4 -> 126
                5 -> 62
                else -> 25
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
