/*
 * Boots the desktop application and carries its native-GUI message traffic. start builds the
 * services in dependency order, wraps them in a ToolboxSession, opens a DesktopConnection whose
 * bounded channel receives model updates and notifications, tries to show a Linux tray icon and
 * finally hands the launch arguments to the session. Incoming FlatBuffers Message objects go
 * through handleMessage, which picks a session action, a JSON call, a resource request or argument
 * parsing by the message type. Replies are built by createTextMessage (payload type 1) or
 * createBinaryMessage (payload type 2) and sent to the channel. Every literal key and label comes
 * from the strings table, decoded once when the file is initialized.
 */
@file:JvmName("TrayBootstrap")

package com.jetbrains.toolbox.interop.nativegui

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.ActionHandler
import com.jetbrains.toolbox.ApplicationEvents
import com.jetbrains.toolbox.BackgroundService
import com.jetbrains.toolbox.BackgroundServices
import com.jetbrains.toolbox.ChannelResolver
import com.jetbrains.toolbox.CompositeProductSource
import com.jetbrains.toolbox.ConnectivityMonitor
import com.jetbrains.toolbox.DefaultActionHandler
import com.jetbrains.toolbox.DefaultShortcutSource
import com.jetbrains.toolbox.DiagnosticsService
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.FeedCache
import com.jetbrains.toolbox.FeedService
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.HttpClientFactory
import com.jetbrains.toolbox.IconRegistry
import com.jetbrains.toolbox.IndexedToolProvider
import com.jetbrains.toolbox.InstallActionHandler
import com.jetbrains.toolbox.InstallDirectories
import com.jetbrains.toolbox.InstallationController
import com.jetbrains.toolbox.InstalledToolProvider
import com.jetbrains.toolbox.Installer
import com.jetbrains.toolbox.JsonRequests
import com.jetbrains.toolbox.JsonWriter
import com.jetbrains.toolbox.LaunchContext
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LocalProductSource
import com.jetbrains.toolbox.LookupActionHandler
import com.jetbrains.toolbox.MachineInfo
import com.jetbrains.toolbox.MainThread
import com.jetbrains.toolbox.ManagedToolProvider
import com.jetbrains.toolbox.ModelPublisher
import com.jetbrains.toolbox.NotificationSettings
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.PeriodicUpdater
import com.jetbrains.toolbox.RemoteProductSource
import com.jetbrains.toolbox.ReportSender
import com.jetbrains.toolbox.ScheduledToolProvider
import com.jetbrains.toolbox.Scheduler
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.ShortcutManager
import com.jetbrains.toolbox.ShortcutSource
import com.jetbrains.toolbox.ShortcutTemplates
import com.jetbrains.toolbox.StartupTracker
import com.jetbrains.toolbox.TaskActionHandler
import com.jetbrains.toolbox.TaskQueue
import com.jetbrains.toolbox.ToolIndex
import com.jetbrains.toolbox.ToolManager
import com.jetbrains.toolbox.ToolProvider
import com.jetbrains.toolbox.ToolRegistry
import com.jetbrains.toolbox.ToolSearch
import com.jetbrains.toolbox.ToolShortcutSource
import com.jetbrains.toolbox.ToolUpdater
import com.jetbrains.toolbox.ToolboxModel
import com.jetbrains.toolbox.ToolboxSession
import com.jetbrains.toolbox.UninstallWatcher
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.UpdateCoordinator
import com.jetbrains.toolbox.UpdateState
import com.jetbrains.toolbox.UsageStatistics
import com.jetbrains.toolbox.UserDirectories
import kotlinx.coroutines.channels.Channel
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.WX
import org.tinylog.a.W8
import protocol.BinaryPayload
import protocol.Message
import protocol.TextPayload

/**
 * Top-level properties initialize in text order, so this table must stay above every property that
 * indexes it, such as argumentSeparator; decodeStringTable fills its 65 slots.
 */
private val strings: Array<String> = decodeStringTable()

/**
 * One shared Jackson mapper, used only by handleJsonCall to parse request text into a tree.
 */
private val objectMapper = ObjectMapper()

/**
 * Compiled once; processArgumentString splits the argument line with it, so an argument that
 * contains a separator match is split into several arguments.
 */
private val argumentSeparator = Regex(strings[13])

/** Wraps a single resource or event into a serialized message for the given channel. */
internal fun createEventMessage(event: Pair<String, ObjectNode>): SerializedMessage =
    createTextMessage("", strings[60], JsonWriter.write(event.second.apply { put(strings[63], event.first) }))

/** Dispatches one incoming message by its type. */
suspend fun handleMessage(channel: Channel<SerializedMessage>, message: Message, session: ToolboxSession) {
    // Branches that end with return skip the reply check below; the session-action and argument
    // branches fall through to it, and an unmatched type does nothing except that check.
    when (message.type()) {
        strings[9] -> session.shutdown()
        strings[16] -> {
            // handleJsonCall sends its own result or error reply, so the trailing check must not
            // run for this message.
            handleJsonCall(channel, message, session)
            return
        }
        strings[26] -> {
            // The payload union is read into a fresh TextPayload table, which assumes the sender
            // used a text payload for this type.
            val payload = TextPayload()
            message.payload(payload)
            session.handleArgument(payload.text())
        }
        strings[41] -> {
            val payload = TextPayload()
            message.payload(payload)
            processArgumentString(payload.text(), session)
            return
        }
        strings[5] -> session.activate()
        strings[20] -> {
            // Resource lookups are handed to MainThread as a task instead of running in this
            // coroutine; the task receives the channel so it can post its own reply.
            MainThread.run(ResourceRequestTask(channel, message))
            return
        }
        strings[34] -> session.deactivate()
    }

    // Requests whose name carries this suffix expect an answer even when no branch above produced
    // one.
    if (message.name().endsWith(strings[27])) {
        // Any throw while building or sending the binary reply is answered instead by a text reply
        // under the same name, carrying the exception text, or a fallback entry when that text is
        // null.
        try {
            channel.send(createBinaryMessage(message.name(), strings[57], error(strings[22] + message)))
        } catch (e: Throwable) {
            W8.i.c(e, strings[18] + message + strings[43] + e.message)
            channel.send(createTextMessage(message.name(), strings[49], e.message ?: strings[36]))
        }
    }
}

fun createBinaryMessage(name: String, mimeType: String, data: ByteArray): SerializedMessage {
    // FlatBuffers builds back to front and does not allow strings or vectors to be created while a
    // table is open, so every string and the byte vector are created before the matching start
    // call.
    val builder = FlatBufferBuilder()
    val mimeTypeOffset = builder.createString(mimeType)
    val dataOffset = builder.createByteVector(data)
    BinaryPayload.startBinaryPayload(builder)
    BinaryPayload.addMimeType(builder, mimeTypeOffset)
    BinaryPayload.addData(builder, dataOffset)
    // The payload table must be ended before Message starts, because its offset is stored inside
    // the message.
    val payloadOffset = BinaryPayload.endBinaryPayload(builder)
    val nameOffset = builder.createString(name)
    val typeOffset = builder.createString(strings[57])
    Message.startMessage(builder)
    Message.addName(builder, nameOffset)
    Message.addType(builder, typeOffset)
    // Payload type 2 tags the union as a BinaryPayload; readers such as handleJsonCall compare
    // this tag before reading the union.
    Message.addPayloadType(builder, 2)
    Message.addPayload(builder, payloadOffset)
    builder.finish(Message.endMessage(builder))
    // sizedByteArray copies only the finished bytes out of the builder's buffer, so the builder
    // can be dropped afterwards.
    return SerializedMessage(builder.sizedByteArray())
}

/** Answers a resource request either from the icon registry or from the bundled class-path resources. */
internal fun serveResource(message: Message): SerializedMessage {
    // The request text is the resource path; its prefix decides between the icon registry and a
    // class-path lookup.
    val payload = TextPayload()
    message.payload(payload)
    val path = payload.text()
    return if (path.startsWith(strings[32])) {
        val icon = IconRegistry.find(path)
        if (icon != null) {
            createBinaryMessage(message.name(), icon.mimeType(), icon.data())
        } else {
            // A missing icon is still answered under the request name, with zero data bytes, so
            // the requester always gets a reply.
            createBinaryMessage(message.name(), strings[28], ByteArray(0))
        }
    } else {
        // Class.getResourceAsStream resolves a path with a leading slash from the class-path root
        // and any other path relative to MainThread's package; use closes the stream after reading
        // all bytes, and a null stream yields null.
        val bytes = MainThread::class.java.getResourceAsStream(path)?.use { it.readAllBytes() }
        if (bytes != null) {
            createBinaryMessage(message.name(), mimeTypeOf(path), bytes)
        } else {
            // Unknown resources also get a reply under the request name, with an empty byte array.
            createBinaryMessage(message.name(), "", ByteArray(0))
        }
    }
}

/**
 * Chooses the mime type from the text after the last dot; for "a/b.ext" that is "ext". A path with
 * no dot yields the whole path, which falls to the default entry unless it equals a mapped
 * extension.
 */
private fun mimeTypeOf(path: String): String =
    when (path.substringAfterLast('.')) {
        strings[0] -> strings[40]
        strings[29] -> strings[14]
        else -> strings[33]
    }

/** Runs a JSON request carried in a text payload and replies with its result or the error. */
internal suspend fun handleJsonCall(channel: Channel<SerializedMessage>, message: Message, session: ToolboxSession) {
    val payload = TextPayload()
    // Kotlin assert is evaluated only when JVM assertions are enabled; otherwise a payload with
    // another tag is read as text without this check.
    assert(message.payloadType() == 1.toByte()) { strings[55] }
    message.payload(payload)
    // readTree throws on malformed JSON before the try, so such errors propagate to
    // handleMessage's caller instead of being sent back as a reply.
    val node = objectMapper.readTree(payload.text())
    try {
        // The reply reuses the request's name so the sender can match answer to request; failures
        // in JsonRequests.parse and in session.execute both land in the catch.
        channel.send(createTextMessage(message.name(), strings[11], session.execute(JsonRequests.parse(node))))
    } catch (e: Throwable) {
        W8.i.c(e, strings[37] + message + strings[58] + e.message)
        // The error reply keeps the same name but uses a different type, carrying the exception
        // text, or a fallback entry when that text is null.
        channel.send(createTextMessage(message.name(), strings[62], e.message ?: strings[35]))
    }
}

/** The first line is a header; the second one holds the arguments. */
private fun processArgumentString(text: String, session: ToolboxSession) {
    // Destructuring takes only the first two lines and ignores any further ones; text without a
    // newline has a single part, so component2 throws IndexOutOfBoundsException.
    val (header, body) = text.split("\n")
    processArguments(argumentSeparator.split(body), session)
}

/**
 * Same layout as createBinaryMessage, but the payload is a TextPayload and the caller chooses the
 * message type.
 */
fun createTextMessage(name: String, type: String, text: String): SerializedMessage {
    val builder = FlatBufferBuilder()
    val nameOffset = builder.createString(name)
    val typeOffset = builder.createString(type)
    val textOffset = builder.createString(text)
    TextPayload.startTextPayload(builder)
    TextPayload.addText(builder, textOffset)
    val payloadOffset = TextPayload.endTextPayload(builder)
    Message.startMessage(builder)
    Message.addName(builder, nameOffset)
    Message.addType(builder, typeOffset)
    // Payload type 1 tags the union as a TextPayload, the tag that handleJsonCall asserts.
    Message.addPayloadType(builder, 1)
    Message.addPayload(builder, payloadOffset)
    builder.finish(Message.endMessage(builder))
    return SerializedMessage(builder.sizedByteArray())
}

private fun processArguments(args: List<String>, session: ToolboxSession) {
    val filtered = args.filter { it.isNotEmpty() && it != strings[54] && !it.startsWith("") }
    // When at most one argument survives filtering and the raw list lacks one specific marker
    // entry, a fixed text message is fired on the session's outgoing stream and no argument is
    // handled.
    if (filtered.size <= 1 && !args.contains(strings[39])) {
        session.outgoing().fire(createTextMessage(strings[53], strings[15], ""))
        return
    }
    // The first kept argument is skipped and each later one goes to session.handleArgument in
    // order; with three filtered arguments, the last two are handled.
    for (argument in filtered.drop(1)) {
        session.handleArgument(argument.replace("", ""))
    }
}

/** Builds all services of the desktop application and connects them to a new session. */
fun start(options: LaunchOptions): DesktopConnection {
    // The product source merges the local and remote sources; settings are read from a file under
    // the user configuration directory and are passed to most of the services below.
    val productSource = CompositeProductSource(LocalProductSource(), RemoteProductSource())
    val settings = SettingsStore(FileUtils.resolve(UserDirectories.configDirectory(), strings[4]))
    val registry = ToolRegistry()
    val clients = HttpClientFactory(settings)
    val events = ApplicationEvents()
    val notifications = Notifications.create(events)
    val notificationSettings = NotificationSettings(settings, notifications)
    val scheduler = Scheduler()
    val connectivity = ConnectivityMonitor(scheduler, settings)
    val machine = MachineInfo.current()
    val feedService = FeedService(machine, clients.feedClient(), scheduler, settings)
    val downloads = DownloadManager(clients.downloadClient(), settings, scheduler)
    val feedCache = FeedCache(feedService)
    val updateChecker = UpdateChecker(scheduler)
    val toolManager = ToolManager(notificationSettings, feedCache, settings, registry, downloads)
    val statistics = UsageStatistics()
    // Statistics collection is started before ReportSender and DiagnosticsService receive the
    // instance.
    statistics.start()
    val reportSender = ReportSender(feedService, settings, statistics, strings[12])
    val diagnostics = DiagnosticsService(
        feedService, toolManager, notificationSettings, notifications, scheduler,
        updateChecker, settings, statistics, downloads, reportSender, events
    )
    // The state file lives under the installation root and, together with the launch options,
    // builds the LaunchContext.
    val stateFile = FileUtils.resolve(InstallDirectories.root(), strings[48])
    val launchContext = LaunchContext.create(options, stateFile)
    // If the launch context reports the setup as unsupported, start returns a connection with no
    // session, so its channel gets no forwarders.
    try {
        if (launchContext.isUnsupported(settings)) {
            W8.i.b(strings[44])
            return createConnection(null)
        }
    } catch (e: Throwable) {
        // A failure inside the support check does not stop startup; building continues as if the
        // setup were supported.
        W8.i.d(e, strings[25])
    }
    // launchProvider is also passed to ToolboxModel on its own, apart from its place at the head
    // of the provider list.
    val launchProvider = launchContext.createToolProvider(registry)
    val taskQueue = TaskQueue()
    val channelResolver = ChannelResolver(registry)
    val installer = Installer(taskQueue, channelResolver)
    val installedProvider = InstalledToolProvider(settings, channelResolver, installer)
    val toolIndex = ToolIndex()
    val toolProviders = listOf<ToolProvider>(
        launchProvider,
        installedProvider,
        IndexedToolProvider(toolIndex, toolManager),
        ScheduledToolProvider(registry, toolManager, scheduler),
        ManagedToolProvider(toolManager, ToolChangeListener(events))
    )
    val toolSearch = ToolSearch(registry, toolIndex)
    val actionHandlers = listOf<ActionHandler>(
        LookupActionHandler(registry),
        DefaultActionHandler(),
        InstallActionHandler(settings, channelResolver, installer),
        TaskActionHandler(taskQueue)
    )
    val defaultShortcuts = DefaultShortcutSource(ShortcutTemplates())
    // Tool-specific shortcuts are added only where the operating system supports them; the default
    // source is always present, and the same list goes to ShortcutManager and ShortcutRefresher.
    val shortcutSources = if (OperatingSystem.hasToolShortcuts()) {
        listOf<ShortcutSource>(defaultShortcuts, ToolShortcutSource(toolManager))
    } else {
        listOf(defaultShortcuts)
    }
    val shortcutManager = ShortcutManager(shortcutSources, settings)
    val toolUpdater = ToolUpdater(settings, registry, toolIndex, connectivity)
    val updateCoordinator = UpdateCoordinator(
        taskQueue, toolManager, feedService, toolUpdater, productSource, shortcutManager, actionHandlers
    )
    val updateState = UpdateState()
    // Update events refresh shortcuts through the same task queue and record into updateState,
    // which the session also receives.
    updateCoordinator.updates().subscribe(ShortcutRefresher(shortcutSources, taskQueue, shortcutManager, updateState))
    settings.changes().subscribe(ShortcutSettingsListener(shortcutManager))
    val installation = InstallationController(
        toolManager, feedService, updateCoordinator, shortcutManager, registry, connectivity
    )
    val model = ToolboxModel(
        installation, productSource, toolManager, feedService, shortcutManager, taskQueue,
        notifications, scheduler, updateChecker, registry, settings, diagnostics,
        launchProvider, toolProviders, toolSearch, actionHandlers, downloads
    )
    UninstallWatcher(taskQueue, installedProvider, registry, settings, installation)
    installation.changes().subscribe(ModelChangeNotifier(notifications, model))
    scheduler.ticks().subscribe(SchedulerTickListener(notifications))
    val backgroundServices = BackgroundServices(
        machine, settings, scheduler, listOf<BackgroundService>(diagnostics, model), notifications
    )
    val publisher = ModelPublisher(model, backgroundServices, settings, connectivity, notifications)
    (MainThread::run)(ConnectivityStart(connectivity))
    // The session receives the same instances that were passed to the model and the publisher.
    val session = ToolboxSession(
        model, updateState, updateChecker, publisher, connectivity, clients, shortcutManager,
        launchContext, scheduler, diagnostics, backgroundServices, downloads, settings, events, options
    )
    // The forwarders are subscribed here, before the startup task is queued and before the
    // listeners below are registered.
    val connection = createConnection(session)
    installTrayIcon(events, session)
    MainThread.run(StartupTask(feedService, toolManager, updateCoordinator, model, settings))
    PeriodicUpdater(
        diagnostics, settings, model, scheduler, updateChecker, updateCoordinator, installation,
        PeriodicUpdateCallback
    )
    connectivity.stateChanges().subscribe(ConnectivityListener(notifications, events))
    settings.changes().subscribe(
        SettingsChangeListener(launchContext, settings, downloads, notificationSettings, toolManager, model)
    )
    events.windowRequests().subscribe(WindowRequestListener(model, downloads))
    events.settingsRequests().subscribe(SettingsRequestListener(downloads))
    // Launch arguments are handled last, after every subscription, through the same
    // processArguments path used for arguments that arrive later in a message.
    if (options.arguments().isNotEmpty()) {
        W8.i.b(strings[24] + options.arguments().joinToString())
        processArguments(options.arguments().toList(), session)
    }
    // Reached only on the full startup path; the unsupported early return skips it.
    StartupTracker.finish()
    return connection
}

/** Shows a freedesktop status notifier item where the platform supports it. */
private fun installTrayIcon(events: ApplicationEvents, session: ToolboxSession) {
    // On any other operating system no tray icon is created and no event is fired.
    if (OperatingSystem.isLinux()) {
        try {
            val menu = listOf(
                StatusNotifierItem.MenuItem(strings[56], ShowWindowMenuListener(events)),
                StatusNotifierItem.MenuItem(strings[38], QuitMenuListener(session))
            )
            // One icon per listed size in pixels, each read from a class-path resource whose name
            // embeds the size.
            val icons = arrayOf(16, 22, 24, 32, 48, 64).map { size ->
                WX.a(
                    size,
                    size,
                    ToolboxSession::class.java.getResourceAsStream(strings[10] + size + strings[23])
                )
            }
            // The inner try separates a failure to create the item, which fires trayUnavailable,
            // from earlier failures while building the menu or icons, which the outer catch
            // handles without that event.
            try {
                val item = StatusNotifierItem(
                    strings[45],
                    strings[1],
                    IStatusNotifierItem.Category.ApplicationStatus,
                    icons,
                    menu
                )
                item.a(TrayActivationListener(events))
                W8.i.b(strings[31] + item)
                return
            } catch (e: Throwable) {
                W8.i.b(e, strings[47])
                events.trayUnavailable().fire(Unit)
                return
            }
        } catch (e: Throwable) {
            W8.i.d(e, strings[6])
        }
    }
}

/** Creates the outgoing message channel and forwards the session's updates into it. */
fun createConnection(session: ToolboxSession?): DesktopConnection {
    // With capacity 100, send suspends once a hundred messages wait unread.
    val channel = Channel<SerializedMessage>(100)
    // With a null session the channel is returned without forwarders, as on start's unsupported
    // path.
    if (session != null) {
        session.modelUpdates().subscribe(ModelUpdateForwarder(channel))
        session.notifications().subscribe(NotificationForwarder(channel))
    }
    return DesktopConnection(session, channel)
}

// Entries are XOR-masked chunks; every chunk after the first of a block is preceded by its length.
private fun decodeStringTable(): Array<String> {
    // Both blocks write into one 65-slot array; the second block starts at the index where the
    // first stopped, and the cast assumes every slot ends up filled.
    val table = arrayOfNulls<String>(65)
    var count = 0
    count = decodeBlock(table, count, "", 2, 107)
    decodeBlock(table, count, "", 6, 40)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Returns the next free index after the block's last entry. Trace: with a first length of 2,
 * position goes from -1 to 0, the chunk is characters 0 to 1 and position becomes 2; if text
 * remains, the character at 2 gives the next length n, and the loop steps past it and takes
 * characters 3 to 2+n.
 */
private fun decodeBlock(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    while (true) {
        // The increment skips the length character before every chunk except the first, where it
        // only moves position from -1 to 0.
        position++
        table[count++] = unmask(key, toMaskedChars(data.substring(position, position + length)))
        position += length
        if (position >= data.length) {
            return count
        }
        // The length is the character's code, so each chunk after the first has at most 65535
        // characters.
        length = data[position].code
    }
}

private fun toMaskedChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Chunks of one character get an extra XOR with 0x2d on top of the positional mask applied in
    // unmask.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles every seven characters; index 8 gives 8 % 7 = 1 and so mask 40.
        val mask = when (index % 7) {
            0 -> 19
            1 -> 40
            2 -> 64
            3 -> 21
            4 -> 106
            5 -> 39
            else -> 45
        }
        // Each character is XORed with the block key combined with its positional mask, so at
        // index 8 the effective value is key xor 40.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled canonical instance, so equal decoded strings share one object.
    return String(chars).intern()
}
