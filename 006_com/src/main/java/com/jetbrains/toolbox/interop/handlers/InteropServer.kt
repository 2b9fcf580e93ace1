/*
 * Routes requests that arrive on a native message channel, builds the binary replies sent back on
 * that channel, and assembles the application's object graph at startup. getGest reads the method
 * of each incoming ChannelHandle and either acts on the ApiClient, answers with a JSON-handled
 * record (getGestAsync) or answers with resource bytes (resourceReply). Replies are built either
 * as text (buildReplyFor, payload type 1) or as bytes with a MIME type (buildByteReply, payload
 * type 2). init wires the controllers and returns a NativeMessagePump from createSession, whose
 * 100-slot channel carries both these replies and events pushed by the ApiClient. Every literal
 * comes from STRINGS, which is decoded when the file loads and indexed by fixed positions.
 */
package com.jetbrains.toolbox.interop.handlers

import com.a.b.bx
import com.jetbrains.toolbox.ActivityTracker
import com.jetbrains.toolbox.ApiClient
import com.jetbrains.toolbox.AppActions
import com.jetbrains.toolbox.AppEnvironment
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.AppStorage
import com.jetbrains.toolbox.AppearanceController
import com.jetbrains.toolbox.AutoUpdater
import com.jetbrains.toolbox.BaseRequest
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.Clock
import com.jetbrains.toolbox.CompositeProductLocator
import com.jetbrains.toolbox.DefaultAppLauncher
import com.jetbrains.toolbox.DefaultProductLocator
import com.jetbrains.toolbox.DefaultProtocolHandler
import com.jetbrains.toolbox.DefaultRouter
import com.jetbrains.toolbox.DefaultStartupExtension
import com.jetbrains.toolbox.DownloadService
import com.jetbrains.toolbox.EmptyJson
import com.jetbrains.toolbox.EventBus
import com.jetbrains.toolbox.FallbackProductLocator
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.handlers.GuiHost
import com.jetbrains.toolbox.ItemFormats
import com.jetbrains.toolbox.LauncherAdapter
import com.jetbrains.toolbox.MainController
import com.jetbrains.toolbox.NavigationHandler
import com.jetbrains.toolbox.NetworkSettings
import com.jetbrains.toolbox.NotificationRequestHandler
import com.jetbrains.toolbox.Platform
import com.jetbrains.toolbox.ProcessWatcher
import com.jetbrains.toolbox.ProjectLauncher
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.ProtocolHandlers
import com.jetbrains.toolbox.ProtocolParser
import com.jetbrains.toolbox.ReleaseMetadata
import com.jetbrains.toolbox.RequestHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SettingsRequestHandler
import com.jetbrains.toolbox.SettingsStartupExtension
import com.jetbrains.toolbox.SettingsSynchronizer
import com.jetbrains.toolbox.ShutdownManager
import com.jetbrains.toolbox.StartupExtension
import com.jetbrains.toolbox.StartupMetrics
import com.jetbrains.toolbox.StateHolder
import com.jetbrains.toolbox.StateNotifier
import com.jetbrains.toolbox.StateStartupExtension
import com.jetbrains.toolbox.StatusController
import com.jetbrains.toolbox.Stoppable
import com.jetbrains.toolbox.ToolManager
import com.jetbrains.toolbox.ToolProtocolHandler
import com.jetbrains.toolbox.ToolRequestHandler
import com.jetbrains.toolbox.ToolStartupExtension
import com.jetbrains.toolbox.ToolboxApp
import com.jetbrains.toolbox.ToolsController
import com.jetbrains.toolbox.UiRequestHandler
import com.jetbrains.toolbox.UiScheduler
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.UpdateTask
import com.jetbrains.toolbox.WindowState
import com.jetbrains.toolbox.Wrapper
import com.jetbrains.toolbox.actions.DefaultToolActions
import com.jetbrains.toolbox.i18n

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.freedesktop.IStatusNotifierItem
import org.freedesktop.Pixmap
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger

import protocol.ChannelHandle
import protocol.PayloadCollector
import protocol.ReplyBuilder

// String table used by this file, decoded once when the file is loaded.
private val STRINGS: Array<String> = decodeStrings()

/**
 * Splits the argument part of a message in handleMessage; the pattern is a table entry, so it is
 * taken as given here.
 */
private val ARGS_SEPARATOR = Regex(STRINGS[20])

/**
 * Wraps an event's content as a text reply with an empty id, so pushed events are not tied to any
 * request.
 */
private fun Wrapper.getCmdName(): NativeMessagePayload = buildReplyFor("", STRINGS[26], content())

/**
 * Methods whose branch returns handle their own reply. The other branches fall through to the
 * id-prefix check below, so they produce no reply unless the id carries that prefix. A method
 * matching no branch also goes only to that check.
 */
suspend fun getGest(channel: Channel<NativeMessagePayload>, req: ChannelHandle, api: ApiClient) {
    when (req.method()) {
        STRINGS[7] -> api.dispatchHeartbeat()
        STRINGS[53] -> {
            // The record path runs on the IO dispatcher, and the caller resumes only once its
            // reply has been sent.
            withContext(Dispatchers.IO) {
                getGestAsync(channel, req, api)
            }
            return
        }
        STRINGS[60] -> {
            val payload = PayloadCollector()
            req.payload(payload)
            api.handleArgument(payload.text())
        }
        STRINGS[46] -> {
            val payload = PayloadCollector()
            req.payload(payload)
            handleMessage(payload.text(), api)
            return
        }
        STRINGS[27] -> api.ping()
        STRINGS[28] -> {
            channel.send(resourceReply(req))
            return
        }
        STRINGS[2] -> api.dispatchEvent()
    }

    // Requests whose id carries this prefix are always answered with an error reply.
    if (req.id().startsWith(STRINGS[25])) {
        try {
            // If building or sending this error reply throws, the catch logs it and sends a second
            // reply with a different type. That reply carries the exception message, or a fixed
            // text when the message is null.
            channel.send(buildReplyFor(req.id(), STRINGS[33], error(STRINGS[37] + req)))
        } catch (e: Throwable) {
            Logger.c(e, STRINGS[18] + req + STRINGS[56] + e.message)

            val err = e.message ?: STRINGS[54]

            val text = buildReplyFor(req.id(), STRINGS[50], err)

            channel.send(text)
        }
    }
}

/**
 * The request's text payload is the resource path. Paths with the special suffix are served from
 * ItemFormats. All others are read from the class path relative to ToolboxApp. A missing resource
 * still gets a reply with the same id and empty data, so the caller is never left without an
 * answer.
 */
private fun resourceReply(req: ChannelHandle): NativeMessagePayload {
    val payload = PayloadCollector()
    req.payload(payload)
    val url = payload.text()

    if (url.endsWith(STRINGS[35])) {
        val resource = ItemFormats.lookup(url)

        if (resource != null) {
            val mime = resource.mimeType()
            val bytes = resource.data()

            return buildByteReply(req.id(), mime, bytes)
        } else {
            // Lookup miss: a fixed MIME type with zero bytes. The class-path miss below uses an
            // empty MIME type instead.
            return buildByteReply(req.id(), STRINGS[23], byteArrayOf())
        }
    }

    val resourceAs = ToolboxApp::class.java.getResourceAsStream(url)
    val resource = resourceAs?.readAllBytes()

    if (resource == null) {
        return buildByteReply(req.id(), "", byteArrayOf())
    }

    val mimeType = mimeType(url)
    return buildByteReply(req.id(), mimeType, resource)
}

/**
 * Takes the text after the last dot, e.g. "img/icon.x" gives "x". A path with no dot yields the
 * whole path, which then falls to the default type.
 */
private fun mimeType(url: String): String {
    val ext = url.substringAfterLast('.')
    return when (ext) {
        STRINGS[44] -> STRINGS[55]
        STRINGS[41] -> STRINGS[64]
        else -> STRINGS[10]
    }
}

/**
 * The mime string, the data vector and the ReplyBuilder table are all written and ended before
 * ChannelHandle.start, because the handle only stores their offsets. Payload type 2 marks the
 * payload as this byte reply, as opposed to type 1 for text replies. builder.g is given the
 * handle's end offset, and builder.f supplies the bytes wrapped in the packet.
 */
fun buildByteReply(id: String, mimeType: String, data: ByteArray): NativeMessagePayload {
    val builder = bx()
    val mimeTypeOffset = builder.a(mimeType)
    val dataOffset = builder.a(data)
    ReplyBuilder.start(builder)
    ReplyBuilder.addMimeType(builder, mimeTypeOffset)
    ReplyBuilder.addData(builder, dataOffset)
    val replyOffset = ReplyBuilder.end(builder)

    val idOffset = builder.a(id)
    val typeOffset = builder.a(STRINGS[6])
    ChannelHandle.start(builder)
    ChannelHandle.addId(builder, idOffset)
    ChannelHandle.addType(builder, typeOffset)
    ChannelHandle.addPayloadType(builder, 2.toByte())
    ChannelHandle.addPayload(builder, replyOffset)
    builder.g(ChannelHandle.end(builder))

    val packet = NativeMessagePayload(builder.f())

    if (BaseRequest.fallbackCode() != 0) {
        NativeMessagePump.setCachedValue("")
    }

    return packet
}

/**
 * The message must contain at least one newline, since the destructuring reads two parts; a
 * message with no newline throws. The text before the first newline is bound but not used. Only
 * the text after it is split into arguments.
 */
private suspend fun handleMessage(msg: String, api: ApiClient) {
    val (command, arguments) = msg.split("\n")

    val args = arguments.split(ARGS_SEPARATOR)

    processArgs(args, api)
}

private suspend fun processArgs(args: List<String>, api: ApiClient) {
    val filtered = args.filter { it.isNotEmpty() && it != STRINGS[40] && !it.endsWith("") }

    // With filtered = [a, b, c], handleArgument gets b and then c; the first filtered entry is
    // always skipped. If there is at most one entry and the marker argument is absent, a fixed
    // reply goes to api.replies() instead.
    if (filtered.size > 1 || args.contains(STRINGS[15])) {
        for (arg in filtered.drop(1)) {
            val replaced = arg.replace("", "")
            api.handleArgument(replaced)
        }
    } else {
        val reply = buildReplyFor(STRINGS[0], STRINGS[21], "")
        api.replies().send(reply)
    }
}

/**
 * Same layout as buildByteReply, but the payload is a PayloadCollector holding one text. All three
 * strings are written before any table is started, and the payload is ended before the handle that
 * refers to it.
 */
fun buildReplyFor(id: String, type: String, message: String): NativeMessagePayload {
    val builder = bx()
    val idOffset = builder.a(id)
    val typeOffset = builder.a(type)
    val messageOffset = builder.a(message)

    PayloadCollector.start(builder)
    PayloadCollector.addText(builder, messageOffset)

    val payloadOffset = PayloadCollector.end(builder)

    ChannelHandle.start(builder)
    ChannelHandle.addId(builder, idOffset)
    ChannelHandle.addType(builder, typeOffset)
    ChannelHandle.addPayloadType(builder, 1.toByte())
    ChannelHandle.addPayload(builder, payloadOffset)
    builder.g(ChannelHandle.end(builder))

    val buf = builder.f()
    return NativeMessagePayload(buf)
}

private suspend fun getGestAsync(channel: Channel<NativeMessagePayload>, req: ChannelHandle, api: ApiClient) {
    val before = NativeMessagePump.getCachedValue()

    val payload = PayloadCollector()
    // Kotlin's assert only runs when JVM assertions are enabled, so in normal runs a non-text
    // payload is not rejected here.
    assert(req.payloadType() == 1.toByte()) { STRINGS[17] }

    req.payload(payload)
    val value = payload.text()

    // A payload that fails to parse as a BaseRequest is logged and dropped, and no reply of any
    // kind is sent for that request id.
    val request = try {
        EmptyJson.json().decodeFromString(BaseRequest.serializer(), value)
    } catch (e: Throwable) {
        Logger.error(e, STRINGS[62] + value)
        null
    }

    if (request != null) {
        try {
            // The reply type is the same one buildByteReply uses. An exception from handleRecord
            // or from send turns into an error reply, with the exception message or a fixed
            // fallback text.
            channel.send(buildReplyFor(req.id(), STRINGS[6], api.handleRecord(request)))
        } catch (e: Throwable) {
            Logger.c(e, STRINGS[14] + req + STRINGS[51] + e.message)

            val err = e.message ?: STRINGS[42]

            val text = buildReplyFor(req.id(), STRINGS[4], err)

            channel.send(text)
        }
    }
}

/**
 * Construction order follows the constructor dependencies. The process watcher is started before
 * any launcher or controller receives it. The update check below runs before most handlers and
 * controllers are built, so an early exit skips them entirely.
 */
fun init(commandLine: ReleaseMetadata): NativeMessagePump {
    val locator = CompositeProductLocator(DefaultProductLocator(), FallbackProductLocator())
    val storage = AppStorage(FileUtils.resolve(AppPaths.dataDir(), STRINGS[34]), commandLine.storageMode)
    val manager = SettingsManager(FileUtils.resolve(AppPaths.dataDir(), STRINGS[31]), storage)
    val eventBus = EventBus()
    val network = NetworkSettings(storage)
    val gui = GuiHost()
    val uiScheduler = UiScheduler.create(gui)
    val appearance = AppearanceController(manager, uiScheduler)
    val clock = Clock()
    val updateScheduler = UpdateScheduler(clock, manager)
    val platform = Platform.current()
    val processWatcher = ProcessWatcher()
    processWatcher.start()
    val flag = NativeMessagePump.getCachedValue()
    val launcher = DefaultAppLauncher(platform, processWatcher, network.proxyConfig(), updateScheduler, clock, manager)
    val downloads = DownloadService(network.connectionConfig(), manager, clock, storage)
    val launcherAdapter = LauncherAdapter(launcher)
    val activity = ActivityTracker(clock)
    val tools = ToolManager(appearance, launcherAdapter, manager, eventBus, updateScheduler, downloads)
    val toolActions = DefaultToolActions(tools, updateScheduler, manager)
    val projectLauncher = ProjectLauncher(launcher, manager, processWatcher, STRINGS[43])
    val toolsController = ToolsController(
        launcher, tools, appearance, uiScheduler, clock, activity, manager, processWatcher, downloads,
        projectLauncher, gui
    )

    val file = FileUtils.resolve(AppEnvironment.homeDir(), STRINGS[57])
    val updateTask = UpdateTask.create(commandLine, file)

    try {
        // When the update task asks to exit, a session without an ApiClient is returned, and its
        // channel gets no event subscriptions. If the check itself throws, the error is only
        // logged and startup continues as if no exit was requested.
        if (updateTask.shouldExit(manager)) {
            Logger.info(STRINGS[52])
            return createSession(null)
        }
    } catch (e: Throwable) {
        Logger.error(e, STRINGS[49])
    }

    val updateHandler = updateTask.createHandler(eventBus, manager)
    val stateHolder = StateHolder()
    val stateNotifier = StateNotifier(stateHolder, eventBus)
    val settingsHandler = SettingsRequestHandler(manager, stateNotifier)
    val router = DefaultRouter()
    val requestHandlers = listOf<RequestHandler>(
        updateHandler,
        settingsHandler,
        ToolRequestHandler(router, tools, toolActions),
        NotificationRequestHandler(eventBus, tools, clock),
        UiRequestHandler(tools) { gui.show() }
    )
    val navigationHandler = NavigationHandler(eventBus, router)
    val startupExtensions = listOf<StartupExtension>(
        ToolStartupExtension(eventBus, toolActions),
        DefaultStartupExtension(),
        SettingsStartupExtension(manager, stateNotifier),
        StateStartupExtension(stateHolder)
    )
    val defaultProtocolHandler = DefaultProtocolHandler(ProtocolParser())
    // Tool URLs are handled only when the capability is present; the default handler is always
    // first in the list.
    val protocolHandlerList = if (Capabilities.supportsToolUrls()) {
        listOf<ProtocolHandler>(defaultProtocolHandler, ToolProtocolHandler(tools))
    } else {
        listOf(defaultProtocolHandler)
    }
    val protocolHandlers = ProtocolHandlers(protocolHandlerList, manager)
    val statusController = StatusController(manager, eventBus, router, tools, updateScheduler)
    val windowState = WindowState()
    // Each settings change reloads the protocol handlers.
    manager.changes().subscribe { protocolHandlers.reload() }
    val controller = MainController(
        updateScheduler, statusController, locator, tools, launcher, protocolHandlers, stateHolder, uiScheduler,
        clock, activity, eventBus, manager, storage, toolsController, updateHandler, requestHandlers,
        navigationHandler, startupExtensions, downloads
    )
    // Each controller event registers the chosen handler list again and copies the current state
    // into the window state.
    controller.events().subscribe {
        protocolHandlers.register(protocolHandlerList)
        windowState.sync(stateHolder)
    }
    SettingsSynchronizer(stateHolder, settingsHandler, eventBus, manager, controller)
    controller.events().subscribe { uiScheduler.refresh(controller) }
    clock.ticks().subscribe { uiScheduler.tick() }
    val shutdownManager = ShutdownManager(
        platform, processWatcher, manager, clock, listOf<Stoppable>(toolsController, controller), uiScheduler
    )
    val appActions = AppActions(controller, shutdownManager, manager, updateScheduler, uiScheduler)
    var api = ApiClient(
        controller, windowState, activity, appActions, updateScheduler, network, protocolHandlers, updateTask,
        clock, toolsController, shutdownManager, downloads, manager, storage, gui, commandLine
    )
    // The session is created before the tray icon and the remaining subscriptions. Any events
    // emitted by the ApiClient from here on are forwarded to its channel.
    val session = createSession(api)
    setupTrayIcon(gui, api)
    ToolboxApp.onShutdown { controller.shutdown(launcher, tools, manager, storage) }
    AutoUpdater(toolsController, manager, controller, clock, activity, stateHolder, { System.currentTimeMillis() })
    updateScheduler.events().subscribe { uiScheduler.notify(gui, launcher) }
    manager.changes().subscribe { updateTask.apply(manager, downloads, appearance, tools, controller) }
    gui.windowEvents().subscribe { controller.refresh(downloads) }
    gui.focusEvents().subscribe { downloads.resume() }

    if (commandLine.options.isNotEmpty()) {
        Logger.info(STRINGS[30] + commandLine.options.joinToString())
        // Command-line options are passed through the same argument handling as incoming messages.
        // runBlocking holds init until they are handled, so the session is returned only
        // afterwards.
        runBlocking {
            processArgs(commandLine.options.toList(), api)
        }
    }

    StartupMetrics.report()

    if (flag != null) {
        BaseRequest.setCounter(BaseRequest.counter() + 1)
    }

    return session
}

/**
 * The channel holds up to 100 payloads. Once it is full, send suspends the event and notification
 * forwarders until the pump takes items out.
 */
fun createSession(api: ApiClient?): NativeMessagePump {
    val channel = Channel<NativeMessagePayload>(100)

    if (api != null) {
        api.events().subscribe { channel.send(it.getCmdName()) }
        api.notifications().subscribe { channel.send(it.getCmdName()) }
    }

    return NativeMessagePump(api, channel)
}

private fun setupTrayIcon(uiApi: GuiHost, api: ApiClient) {
    // Only Linux gets a status notifier icon; on other platforms this does nothing.
    if (Capabilities.isLinux()) {
        try {
            val notifierItems = listOf(
                StatusNotifierItem.MenuItem(i18n.tr(STRINGS[32]), TrayOpenListener(uiApi)),
                StatusNotifierItem.MenuItem(i18n.tr(STRINGS[19]), NativeProcessHolder(api))
            )

            // One pixmap per size. Each is loaded from a resource path built from a prefix, the
            // size and a suffix.
            val iconSizes = arrayOf(16, 22, 24, 32, 48, 64)

            val pixmaps = iconSizes.map { size ->
                Pixmap.create(
                    size,
                    size,
                    ApiClient::class.java.getResourceAsStream(STRINGS[24] + size + STRINGS[36])
                )
            }

            try {
                val statusNotifier = StatusNotifierItem(
                    STRINGS[5],
                    STRINGS[13],
                    IStatusNotifierItem.Category.ApplicationStatus,
                    pixmaps,
                    notifierItems
                )
                statusNotifier.setListener(TrayIconListener(uiApi))

                Logger.info(STRINGS[59] + statusNotifier)
            } catch (e: Throwable) {
                // A failure creating the notifier is passed to the GUI host and is not logged
                // here. Failures building the menu items or pixmaps are caught by the outer
                // handler and only logged.
                runBlocking {
                    uiApi.reportTrayError(e)
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, STRINGS[12])
        }
    }
}

// Each table chunk is prefixed by its length; the two blobs use different keys.
private fun decodeStrings(): Array<String> {
    // Holds 66 entries, filled in order from the first blob and then the second. The first chunk
    // of each blob has a fixed length, 13 for the first and 16 for the second. After that, the
    // character following each chunk gives the length of the next chunk.
    val result = arrayOfNulls<String>(66)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var chunkLength = 13
    var index = -1
    var key = 82
    var secondBlob = false
    while (true) {
        index++
        result[count++] = decodeChunk(key, toChunkChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < blobLength) {
            chunkLength = blob[index].code
            continue
        }
        // When the first blob runs out, the state resets for the second blob with its own key and
        // first length. Running out of the second blob ends the loop.
        if (secondBlob) {
            break
        }
        secondBlob = true
        blob = ""
        blobLength = blob.length
        chunkLength = 16
        index = -1
        key = 111
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Only a one-character chunk gets this extra XOR with 0x55 on its single character; longer chunks
 * are returned unchanged.
 */
private fun toChunkChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

/**
 * Each character is XORed with the key combined with a mask that cycles every 7 positions. For
 * example, with key 82 the character at position 9 uses mask 89 (9 % 7 = 2), so it is XORed with
 * 82 xor 89 = 11. The result is interned, so equal table entries share one String instance.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 79
            1 -> 69
            2 -> 89
            3 -> 23
            4 -> 22
            5 -> 37
            else -> 85
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
