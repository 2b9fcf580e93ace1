/*
 * Builds the backend's service graph from a command line, checks a backend lock, and returns an
 * InteropSession whose channel carries FlatBuffers-encoded messages to the native GUI. After
 * building the services, start connects them through each other's change streams, sets up a Linux
 * tray icon and passes command-line arguments to the API. If the lock is already held, start
 * returns a session with no API. handleRequest dispatches each incoming Request on its type string
 * to API calls, argument handling, JSON calls or resource lookups, and textResponse and
 * binaryResponse encode the replies. All literal text comes from a table that is decoded once,
 * when the file's state is initialized.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AbTest
import com.jetbrains.toolbox.ActionLoggerFactory
import com.jetbrains.toolbox.ActionProvider
import com.jetbrains.toolbox.ActionRegistry
import com.jetbrains.toolbox.ApplicationCliApiProvider
import com.jetbrains.toolbox.ApplicationCommand
import com.jetbrains.toolbox.ApplicationUpdatesService
import com.jetbrains.toolbox.AppsActionProvider
import com.jetbrains.toolbox.AppsService
import com.jetbrains.toolbox.BackendLock
import com.jetbrains.toolbox.CliApiProvider
import com.jetbrains.toolbox.CliIntegration
import com.jetbrains.toolbox.CliSettingsCommand
import com.jetbrains.toolbox.CliSettingsProvider
import com.jetbrains.toolbox.ClientCertificateStorage
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CompositeLinkHandler
import com.jetbrains.toolbox.DefaultActionProvider
import com.jetbrains.toolbox.DefaultCommand
import com.jetbrains.toolbox.DefaultSystemEnvironment
import com.jetbrains.toolbox.DiagnosticsCommand
import com.jetbrains.toolbox.EnvironmentCliApiProvider
import com.jetbrains.toolbox.EnvironmentsStateService
import com.jetbrains.toolbox.EpsParamsProvider
import com.jetbrains.toolbox.EventLoggerService
import com.jetbrains.toolbox.InstallationOptions
import com.jetbrains.toolbox.JsonRequest
import com.jetbrains.toolbox.LocalAppsState
import com.jetbrains.toolbox.MarketPlaceUrlProvider
import com.jetbrains.toolbox.NotificationService
import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.PathsProvider
import com.jetbrains.toolbox.PeriodicTasks
import com.jetbrains.toolbox.PlugInsUrlProvider
import com.jetbrains.toolbox.PluginApiPipe
import com.jetbrains.toolbox.PluginCliApiProvider
import com.jetbrains.toolbox.PluginManagementService
import com.jetbrains.toolbox.PrimaryLinkHandler
import com.jetbrains.toolbox.RemoteApiService
import com.jetbrains.toolbox.ResourceRegistry
import com.jetbrains.toolbox.SecondaryLinkHandler
import com.jetbrains.toolbox.SettingsCliApiProvider
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StartupMetrics
import com.jetbrains.toolbox.SwitchTargetCommand
import com.jetbrains.toolbox.SwitchTargetProvider
import com.jetbrains.toolbox.TokenService
import com.jetbrains.toolbox.ToolboxApi
import com.jetbrains.toolbox.ToolboxApp
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.ToolboxSettings
import com.jetbrains.toolbox.ToolsService
import com.jetbrains.toolbox.ToolsUrlProvider
import com.jetbrains.toolbox.TrustManagerProvider
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.UiEvent
import com.jetbrains.toolbox.UpdatableService
import com.jetbrains.toolbox.WrapperPathAbsoluteProvider
import com.jetbrains.toolbox.diagnostics.DelayedArtificialError
import com.jetbrains.toolbox.i18n
import com.jetbrains.toolbox.json
import com.jetbrains.toolbox.resolveFile
import com.jetbrains.toolbox.runtimeDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.Wz
import org.tinylog.kotlin.Logger
import protocol.BinaryPayload
import protocol.Request
import protocol.TextPayload

/**
 * Every other member reads text by index from this table, so the index positions must match the
 * order in which decodeStrings fills its 66 slots.
 */
private val strings: Array<String> = decodeStrings()

/**
 * Each service receives only services built before it, so the construction order is a dependency
 * order. Everything after the lock check runs only when this process does not find the lock held.
 */
fun start(commandLine: CommandLine): InteropSession {

    val linkHandler = CompositeLinkHandler(PrimaryLinkHandler(), SecondaryLinkHandler())

    val pathsProvider = PathsProvider(resolveFile(ToolboxPaths.current.dataDir(), strings[31]), commandLine.pathsOverride())
    val settingsManager = SettingsManager(resolveFile(ToolboxPaths.current.dataDir(), strings[24]), pathsProvider)
    val systemEnvironment = DefaultSystemEnvironment()
    val epsParamsProvider = EpsParamsProvider(pathsProvider)
    val ui = UiApi()
    val notificationService = NotificationService.create(ui)
    val marketPlaceUrlProvider = MarketPlaceUrlProvider(
        settingsManager,
        notificationService
    )
    val eventLoggerService = EventLoggerService()
    val actionLoggerFactory = ActionLoggerFactory(eventLoggerService, settingsManager)
    val defaultTrustManagerProvider = TrustManagerProvider.getDefault()
    val clientCertificateStorage = ClientCertificateStorage()
    // load runs before TokenService, ToolsUrlProvider, ToolsService and PluginManagementService
    // receive the storage.
    clientCertificateStorage.load()
    val tokenService = TokenService(
        defaultTrustManagerProvider,
        clientCertificateStorage,
        epsParamsProvider.tokenServiceUrl(),
        actionLoggerFactory,
        eventLoggerService,
        settingsManager
    )
    val plugInsUrlProvider = PlugInsUrlProvider(
        epsParamsProvider.pluginsUrl(),
        settingsManager,
        eventLoggerService,
        pathsProvider
    )
    val localAppsState = LocalAppsState(tokenService)
    val remoteApiService = RemoteApiService(eventLoggerService)
    val appsService = AppsService(
        marketPlaceUrlProvider,
        localAppsState,
        settingsManager,
        systemEnvironment,
        actionLoggerFactory,
        plugInsUrlProvider
    )
    val delayedArtificialError = DelayedArtificialError(appsService, actionLoggerFactory, settingsManager)
    val toolsUrlProvider = ToolsUrlProvider(tokenService, settingsManager, clientCertificateStorage, strings[19])
    val toolsService = ToolsService(
        tokenService,
        appsService,
        marketPlaceUrlProvider,
        notificationService,
        eventLoggerService,
        remoteApiService,
        settingsManager,
        clientCertificateStorage,
        plugInsUrlProvider,
        toolsUrlProvider,
        ui
    )

    val backendLock =
        BackendLock.create(commandLine, resolveFile(runtimeDirectory(), strings[46]))

    // A held lock returns a session with a null API, so createSession adds no subscriptions to its
    // channel. If the check throws, the error is only logged and startup continues as if the lock
    // were free.
    try {
        if (backendLock.isLocked(settingsManager)) {
            Logger.info(strings[30])
            return createSession(null)
        }
    } catch (e: Throwable) {
        Logger.error(e, strings[4])
    }

    val singleInstanceChecker =
        backendLock.createInstanceChecker(systemEnvironment, settingsManager)

    val cliSettingsProvider = CliSettingsProvider()
    val switchTargetProvider = SwitchTargetProvider(cliSettingsProvider, systemEnvironment)
    val applicationCliApiProvider = ApplicationCliApiProvider(settingsManager, switchTargetProvider)
    val toolboxSettings = ToolboxSettings()
    // The single-instance checker built from the lock is the first module. The plugin provider's
    // callback brings the UI forward through ui.activate.
    val modules = listOf<CliApiProvider>(
        singleInstanceChecker,
        applicationCliApiProvider,
        SettingsCliApiProvider(
            toolboxSettings,
            appsService,
            delayedArtificialError
        ),
        EnvironmentCliApiProvider(systemEnvironment, appsService, eventLoggerService),
        PluginCliApiProvider(appsService) { ui.activate() }
    )
    val wrapperPathAbsoluteProvider = WrapperPathAbsoluteProvider(systemEnvironment, toolboxSettings)
    val applicationsCommands = listOf<ApplicationCommand>(
        DiagnosticsCommand(systemEnvironment, delayedArtificialError),
        DefaultCommand(),
        SwitchTargetCommand(settingsManager, switchTargetProvider),
        CliSettingsCommand(cliSettingsProvider)
    )

    val actionsPipe = DefaultActionProvider(ActionRegistry())
    // Without app-action support only the default provider is used. The same list goes to
    // PluginApiPipe now and to every later refresh, so both always see the same providers.
    val actions = if (OperatingSystem.current.supportsAppActions()) {
        listOf<ActionProvider>(
            actionsPipe,
            AppsActionProvider(appsService)
        )
    } else {
        listOf<ActionProvider>(actionsPipe)
    }

    val pluginApiPipe = PluginApiPipe(actions, settingsManager)
    val installationOptions =
        InstallationOptions(
            settingsManager,
            systemEnvironment,
            toolboxSettings,
            appsService,
            actionLoggerFactory
        )
    val abTest = AbTest()

    // This subscription is made before EnvironmentsStateService exists, so the pipe learns of
    // settings changes that happen while the rest of the graph is still being built.
    settingsManager.changes().subscribe { pluginApiPipe.onSettingsChanged(it) }
    val environmentsStateService = EnvironmentsStateService(
        actionLoggerFactory,
        installationOptions,
        linkHandler,
        appsService,
        tokenService,
        pluginApiPipe,
        cliSettingsProvider,
        notificationService,
        eventLoggerService,
        remoteApiService,
        systemEnvironment,
        settingsManager,
        pathsProvider,
        toolsService,
        singleInstanceChecker,
        modules,
        wrapperPathAbsoluteProvider,
        applicationsCommands,
        plugInsUrlProvider
    )

    // Every state change rebuilds the pipe's view from the same actions list, CLI settings and A/B
    // test object.
    environmentsStateService.stateChanges().subscribe { pluginApiPipe.refresh(actions, cliSettingsProvider, abTest) }

    CliIntegration(cliSettingsProvider, applicationCliApiProvider, systemEnvironment, settingsManager, environmentsStateService)

    environmentsStateService.stateChanges().subscribe { notificationService.onEnvironmentsChanged(environmentsStateService) }
    eventLoggerService.events().subscribe { notificationService.onEvent(it) }
    val pluginManagementService = PluginManagementService(defaultTrustManagerProvider, clientCertificateStorage, settingsManager, eventLoggerService,
        listOf<UpdatableService>(toolsService, environmentsStateService), notificationService)
    val applicationUpdatesService = ApplicationUpdatesService(environmentsStateService, pluginManagementService, settingsManager, actionLoggerFactory, notificationService)

    var api = ToolboxApi(
        environmentsStateService,
        abTest,
        remoteApiService,
        applicationUpdatesService, actionLoggerFactory, epsParamsProvider, pluginApiPipe, backendLock,
        eventLoggerService, toolsService, pluginManagementService, plugInsUrlProvider, settingsManager, pathsProvider,
        ui, commandLine
    )

    // The session is created before the tray, initialization and argument handling, so state
    // updates and notifications they emit reach the channel.
    val session = createSession(api)

    setUpTray(ui, api)
    // initialize is launched rather than awaited, so start can return before environments are
    // initialized.
    ToolboxApp.launch { environmentsStateService.initialize(tokenService, appsService, settingsManager, pathsProvider) }
    PeriodicTasks(
        toolsService, settingsManager, environmentsStateService, eventLoggerService, remoteApiService, cliSettingsProvider, DefaultClock
    )

    actionLoggerFactory.events().subscribe { notificationService.onAction(ui, tokenService, it) }
    settingsManager.changes().subscribe {
        backendLock.onSettingsChanged(settingsManager, plugInsUrlProvider, marketPlaceUrlProvider, appsService, environmentsStateService)
    }
    ui.windowEvents().subscribe { environmentsStateService.onWindowEvent(it, plugInsUrlProvider) }
    ui.trayEvents().subscribe { plugInsUrlProvider.onTrayEvent(it) }

    // runBlocking makes start wait until every argument has been handled. The startup mark is
    // therefore set only after that work finishes.
    if (commandLine.arguments().isNotEmpty()) {
        Logger.info(strings[60] + commandLine.arguments().joinToString())
        runBlocking { handleArgs(commandLine.arguments().toList(), api) }
    }
    StartupMetrics.markStarted()
    return session
}

/**
 * Does nothing on platforms other than Linux. The menu has two items: the first uses a UI listener
 * and the second an API listener. Icons are loaded at six sizes from resource paths built as
 * prefix, size and suffix. If creating the notifier item fails, the error is shown to the user.
 * Any other failure during setup, such as loading icons or building the menu, is only logged.
 */
private fun setUpTray(uiApi: UiApi, api: ToolboxApi) {
    if (OperatingSystem.current.isLinux()) {
        try {

            // The lambda's index picks both the label and the listener, so the label and action of
            // each menu item stay paired by position.
            val systemTray = Array(2) {
                val text = when (it) {
                    0 -> i18n.tr(strings[20])
                    else -> i18n.tr(strings[58])
                }
                val actionListener = when (it) {
                    0 -> UiMenuItemListener(uiApi)
                    else -> ApiMenuItemListener(api)
                }

                StatusNotifierItem.MenuItem(text, actionListener)
            }

            val menu = listOf(*systemTray)
            // Each size is used for both the width and the height, giving square icons from 16 to
            // 64 pixels.
            val sizes = arrayOf(16, 22, 24, 32, 48, 64)
            val icons = sizes.map { size ->
                Wz.a(
                    size,
                    size,
                    ToolboxApi::class.java.getResourceAsStream(strings[32] + size + strings[35])
                )
            }

            try {
                val notifierItem = StatusNotifierItem(
                    strings[23],
                    strings[62],
                    IStatusNotifierItem.Category.ApplicationStatus,
                    icons,
                    menu
                )
                notifierItem.a(TrayIconListener(uiApi))
                Logger.info(strings[42] + notifierItem)
            } catch (e: Throwable) {
                runBlocking { uiApi.showError(e) }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[64])
        }
    }
}

/**
 * The empty id means the message answers no request, so the GUI receives it as an unsolicited
 * push.
 */
private fun UiEvent.toResponse(): OutgoingMessage {
    return textResponse("", strings[33], toJson())
}

/**
 * Branches that return skip the trailing id check. Quit, argument, show, hide and any unmatched
 * type fall through to it. When the request id ends with a particular suffix, the check throws on
 * purpose through error and sends the caught message back as a text reply with the same id. As a
 * result, a request with that suffix always gets an error-typed reply after its action runs.
 */
suspend fun handleRequest(channel: Channel<OutgoingMessage>, req: Request, api: ToolboxApi) {
    when (req.type()) {
        strings[12] -> api.quit()
        strings[63] -> {
            // JSON calls run in handleWithErrors under a different coroutine context, which sends
            // its own reply.
            withContext(Dispatchers.c()) { handleWithErrors(channel, req, api) }
            return
        }
        strings[59] -> {
            // req.data fills the given table object from the request's union field, so this branch
            // reads the payload as text without checking dataType.
            val payload = TextPayload()
            req.data(payload)
            val text = payload.text()
            api.handleArgument(text)
        }

        strings[39] -> {
            val payload = TextPayload()
            req.data(payload)
            val text = payload.text()
            handleLines(text, api)
            return
        }
        strings[5] -> api.show()
        strings[43] -> {
            // The resource reply goes straight to the channel and reuses the request id, so the
            // GUI can match it to the request.
            channel.send(resolveResource(req))
            return
        }
        strings[16] -> api.hide()
    }
    if (req.id().endsWith(strings[9])) {
        try {
            error(strings[18] + req)
        } catch (e: Throwable) {
            Logger.c(e, strings[53] + req + strings[41] + e.message)
            channel.send(textResponse(req.id(), strings[40], e.message ?: strings[44]))
        }
    }
}

/**
 * Text that starts with the registry prefix is looked up in ResourceRegistry. Any other text is
 * read as a classpath resource. Every path returns a binary reply with the request id. A registry
 * miss gets a fixed MIME type and no bytes, and a classpath miss gets an empty MIME type and no
 * bytes.
 */
private fun resolveResource(req: Request): OutgoingMessage {

    val payload = TextPayload()
    req.data(payload)
    val text = payload.text()

    if (text.startsWith(strings[55])) {

        val resource = ResourceRegistry.resolve(text)

        return if (resource != null) {
            binaryResponse(
                req.id(), resource.mimeType, resource.data
            )
        } else {
            binaryResponse(
                req.id(), strings[11], byteArrayOf()
            )
        }
    }

    // getResourceAsStream returns null for a missing path, and the safe call turns that into null
    // bytes instead of an exception.
    val bytes = ToolboxApp::class.java.getResourceAsStream(text)?.readAllBytes()

    return if (bytes != null) {
        binaryResponse(
            req.id(), mimeTypeOf(text), bytes
        )
    } else {
        binaryResponse(req.id(), "", byteArrayOf())
    }
}

/**
 * Matches on the text after the last dot, so a path ending in file.ext compares ext. A name with
 * no dot is compared whole and usually falls to the default type.
 */
private fun mimeTypeOf(url: String): String {
    return when (url.substringAfterLast('.')) {
        strings[21] -> strings[50]
        strings[48] -> strings[61]
        else -> strings[34]
    }
}

/**
 * The channel holds up to 100 unread messages, and send suspends once that many are queued. With a
 * null API no streams are connected, so only other senders can write to the channel.
 */
fun createSession(api: ToolboxApi?): InteropSession {

    val channel = Channel<OutgoingMessage>(100)

    if (api != null) {
        api.stateUpdates().subscribe { channel.send(it.toResponse()) }
        api.notifications().subscribe { channel.send(it.toResponse()) }
    }
    return InteropSession(api, channel)
}

/**
 * The assert runs only when JVM assertions are enabled. With assertions off, a non-text payload is
 * still read as text. Malformed JSON is logged and gets no reply. A failure inside api.call gets
 * an error-typed reply with the exception message, or a fixed fallback text when the message is
 * null.
 */
private suspend fun handleWithErrors(channel: Channel<OutgoingMessage>, req: Request, api: ToolboxApi) {
    val payload = TextPayload()
    assert(req.dataType() == 1.toByte()) { strings[22] }
    req.data(payload)
    val text = payload.text()
    val request = try {
        json.decodeFromString(JsonRequest.serializer(), text)
    } catch (e: Throwable) {
        Logger.error(e, strings[38] + text)
        null
    }
    if (request != null) {
        try {
            val id = req.id()
            val type = strings[52]
            // The call's result string becomes the reply content, and the request id is kept so
            // the GUI can correlate the reply.
            channel.send(textResponse(id, type, api.call(request)))
        } catch (e: Throwable) {
            Logger.c(e, strings[28] + req + strings[25] + e.message)
            channel.send(textResponse(req.id(), strings[7], e.message ?: strings[49]))
        }
    }
}

/**
 * The pattern is compiled once from the table and reused for every argument line.
 */
private val lineSplitter = Regex(strings[54])

/**
 * Only the second line, at index 1, is split into arguments. For example, "header\nargs here"
 * passes the pieces of "args here". A message without a newline leaves one element, so the index 1
 * access throws IndexOutOfBoundsException.
 */
private suspend fun handleLines(msg: String, api: ToolboxApi) {
    val lines = msg.split("\n")
    handleArgs(lines[1].split(lineSplitter), api)
}

/**
 * When at most one entry survives filtering and a particular flag is absent from the raw list, a
 * fixed id/type message with empty content goes to the UI channel. Otherwise the first surviving
 * entry is dropped and each remaining entry is passed on. For example, filtered [p, a, b] handles
 * a, then b, in order.
 */
private suspend fun handleArgs(args: List<String>, api: ToolboxApi) {
    val filtered = args.filter { it.isNotEmpty() && it != strings[57] && !it.startsWith("") }
    if (filtered.size <= 1 && !args.contains(strings[1])) {
        api.uiChannel().send(textResponse(strings[3], strings[10], ""))
    } else {
        filtered.drop(1).forEach {
            api.handleArgument(it.replace("", ""))
        }
    }
}

/**
 * FlatBuffers cannot nest object construction, so all strings and the payload table are finished
 * before startRequest. Data type 1 marks the union as a TextPayload, the same value
 * handleWithErrors asserts. sizedByteArray copies only the finished part of the buffer.
 */
fun textResponse(id: String, type: String, content: String): OutgoingMessage {
    val builder = FlatBufferBuilder()
    val idOffset = builder.createString(id)
    val typeOffset = builder.createString(type)
    val contentOffset = builder.createString(content)
    TextPayload.startTextPayload(builder)
    TextPayload.addText(builder, contentOffset)
    val payloadOffset = TextPayload.endTextPayload(builder)
    Request.startRequest(builder)
    Request.addId(builder, idOffset)
    Request.addType(builder, typeOffset)
    Request.addDataType(builder, 1.toByte())
    Request.addData(builder, payloadOffset)
    builder.finish(Request.endRequest(builder))
    return OutgoingMessage(builder.sizedByteArray())
}

/**
 * Data type 2 marks the union as a BinaryPayload, and the message type comes from a fixed table
 * entry. The id string is created after the payload, which is allowed because it still precedes
 * startRequest.
 */
fun binaryResponse(id: String, mimeType: String, data: ByteArray): OutgoingMessage {
    val builder = FlatBufferBuilder()
    val mimeTypeOffset = builder.createString(mimeType)
    val dataOffset = builder.createByteVector(data)
    BinaryPayload.startBinaryPayload(builder)
    BinaryPayload.addMimeType(builder, mimeTypeOffset)
    BinaryPayload.addData(builder, dataOffset)
    val payloadOffset = BinaryPayload.endBinaryPayload(builder)
    val idOffset = builder.createString(id)
    val typeOffset = builder.createString(strings[15])
    Request.startRequest(builder)
    Request.addId(builder, idOffset)
    Request.addType(builder, typeOffset)
    Request.addDataType(builder, 2.toByte())
    Request.addData(builder, payloadOffset)
    builder.finish(Request.endRequest(builder))
    return OutgoingMessage(builder.sizedByteArray())
}

// The string table is stored XOR-encoded in two blocks; after the first entry of a
// block, each entry is preceded by a char holding its length.
private fun decodeStrings(): Array<String> {
    // The first block fills slots from 0 and returns the next free index, and the second block
    // continues from there. The unchecked cast relies on the two blocks filling all 66 slots.
    val decoded = arrayOfNulls<String>(66)
    val index = decodeBlock("", 7, 73, decoded, 0)
    decodeBlock("", 26, 52, decoded, index)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

/**
 * pos starts at -1 and is incremented before each read, which steps over the length character
 * ahead of every entry after the first. For firstLength 3, the first entry covers positions 0 to
 * 2, the character at 3 gives the next length n, and the next entry covers positions 4 to 3+n. The
 * return value is one past the last slot written.
 */
private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        out[index++] = decode(key, toChars(block.substring(pos, pos + length)))
        pos += length
        if (pos >= block.length) {
            return index
        }
        length = block[pos].code
    }
}

/**
 * Entries shorter than two characters get an extra XOR with a fixed constant before the general
 * decode.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
    }
    return chars
}

/**
 * Each character is XORed with the key combined with a mask chosen by its position modulo 7, so
 * the mask pattern repeats every seven characters. The result is interned, so equal table entries
 * share one instance.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 41
            1 -> 17
            2 -> 74
            3 -> 20
            4 -> 59
            5 -> 72
            else -> 83
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
