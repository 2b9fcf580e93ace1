/*
 * Builds the application's service graph and connects it to a native GUI through FlatBuffers
 * messages. startInterop wires the managers, flow subscriptions and tray icon, then returns the
 * pump made by createSession, whose bounded channel carries replies back. dispatch receives each
 * InteropRequest and routes it by its method string, either to the ItemReceiver or to helpers that
 * parse JSON settings, command-line text or resource paths. Those helpers reply by building text
 * or blob responses. Method names, ids and resource paths all come from the decoded string table,
 * so that table must be filled before any other top-level value here is read.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.DG
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AccountManager
import com.jetbrains.toolbox.ActionStateUpdater
import com.jetbrains.toolbox.ApplicationTypeFilter
import com.jetbrains.toolbox.ApplicationTypeFilter2
import com.jetbrains.toolbox.AppRelocator
import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.BuildHistoryManager
import com.jetbrains.toolbox.CapabilityChecker
import com.jetbrains.toolbox.CertificateChainVerifier
import com.jetbrains.toolbox.CompositeItemFilter
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.DataUrlDecoder
import com.jetbrains.toolbox.DeepLinkHandler
import com.jetbrains.toolbox.Dispatcher
import com.jetbrains.toolbox.EntryLoader
import com.jetbrains.toolbox.EntrySyncIndex
import com.jetbrains.toolbox.EventBus
import com.jetbrains.toolbox.FeedHolder
import com.jetbrains.toolbox.FeedStore
import com.jetbrains.toolbox.FileSettingsRepository
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ItemActionHandler
import com.jetbrains.toolbox.ItemFileWriter
import com.jetbrains.toolbox.ItemInstallAction
import com.jetbrains.toolbox.ItemInstallStep
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.ItemListManager
import com.jetbrains.toolbox.ItemModelPopulator
import com.jetbrains.toolbox.ItemModelPopulator2
import com.jetbrains.toolbox.ItemNameResolver
import com.jetbrains.toolbox.ItemReceiver
import com.jetbrains.toolbox.JsonHelpers
import com.jetbrains.toolbox.LaunchArguments
import com.jetbrains.toolbox.LicenseStore
import com.jetbrains.toolbox.ModelBuilder
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.PlatformEnvironment
import com.jetbrains.toolbox.Payload
import com.jetbrains.toolbox.ProcessUtils
import com.jetbrains.toolbox.ProjectsRepository
import com.jetbrains.toolbox.ProviderFactory
import com.jetbrains.toolbox.RegistryToolScanner
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.TaskManager
import com.jetbrains.toolbox.TaskRegistry
import com.jetbrains.toolbox.TelemetryIdentity
import com.jetbrains.toolbox.ToolboxIntegration
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdateManager2
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.UrlRouter
import com.jetbrains.toolbox.VmOptionsHandler
import com.jetbrains.toolbox.http.EntryManager
import com.jetbrains.toolbox.http.ItemCacheManager
import com.jetbrains.toolbox.i18n
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem.Category
import org.freedesktop.IconPixmap
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItem.MenuItem
import org.tinylog.kotlin.Logger
import protocol.BlobTable
import protocol.InteropRequest
import protocol.TextTable

// Strings are kept encrypted and decoded once when this file's class is loaded.
private val strings: Array<String> = decodeStrings()

/**
 * Kotlin runs top-level initializers in textual order, so this must stay below strings; placed
 * above it, the lookup would run against a table that is not yet set.
 */
private val argumentSeparator = Regex(strings[41])

/**
 * Wraps the payload's JSON in a text response with an empty id, so it carries no request id to
 * correlate with.
 */
private fun Payload.toResponse(): MessageBytes {
    return createTextResponse("", strings[49], toJson())
}

fun createBlobResponse(
    id: String,
    mimeType: String,
    data: ByteArray,
): MessageBytes {
    // FlatBuffers forbids building nested objects while a table is open, so the mime string and
    // byte vector are written before BlobTable.start.
    val builder = FlatBufferBuilder()
    val mimeTypeOffset = builder.createString(mimeType)
    val dataOffset = builder.createByteVector(data)
    BlobTable.start(builder)
    BlobTable.addMimeType(builder, mimeTypeOffset)
    BlobTable.addData(builder, dataOffset)
    val blobOffset = BlobTable.end(builder)
    // The id and method strings are created only after BlobTable.end closes the blob table, for
    // the same no-nesting reason, and before InteropRequest.start opens the outer table.
    val idOffset = builder.createString(id)
    val methodOffset = builder.createString(strings[50])
    InteropRequest.start(builder)
    InteropRequest.addId(builder, idOffset)
    InteropRequest.addMethod(builder, methodOffset)
    // kind 2 marks a binary payload
    InteropRequest.addKind(builder, 2.toByte())
    InteropRequest.addPayload(builder, blobOffset)
    // finish marks the InteropRequest as the buffer root, and sizedByteArray returns a copy of
    // just the used bytes, because the builder fills its buffer from the back.
    builder.finish(InteropRequest.end(builder))
    val bytes = builder.sizedByteArray()
    return MessageBytes(bytes)
}

/**
 * Reads the request's text payload as a path and always answers with a blob, which is empty when
 * nothing is found, so the caller is never left waiting.
 */
private fun resolveResource(req: InteropRequest): MessageBytes {
    val textTable = TextTable()
    req.readInto(textTable)
    val path = textTable.text()
    // Paths with this prefix are served from DataUrlDecoder's icon cache, with the decoded entry's
    // name used as the mime type.
    if (path.startsWith(strings[29])) {
        val decoded = DataUrlDecoder.instance.getCachedIcon(path)
        if (decoded != null) {
            return createBlobResponse(req.id(), decoded.name, decoded.data)
        }
        // On a cache miss the reply still goes out, with a fixed mime string and zero bytes.
        return createBlobResponse(req.id(), strings[52], byteArrayOf())
    } else {
        // Class.getResourceAsStream resolves a path without a leading slash relative to
        // Dispatcher's package. A null stream falls through the elvis to an empty mime type and
        // empty data.
        return ((Dispatcher::class.java.getResourceAsStream(path))?.readAllBytes()
            ?.let { createBlobResponse(req.id(), mimeTypeOf(path), it) } ?: createBlobResponse(
            req.id(),
            "",
            byteArrayOf()
        ))
    }
}

private fun mimeTypeOf(url: String): String {
    // Takes the text after the last dot, so "a/b.c.d" gives "d". A URL with no dot yields the
    // whole string, which then falls to the default.
    val extension = url.substringAfterLast('.')
    when (extension) {
        strings[39] -> return strings[30]
        strings[61] -> return strings[0]
    }
    // Any extension other than the two matched above gets this default type.
    return strings[48]
}

private suspend fun handleJsonRequest(
    channel: Channel<MessageBytes>,
    req: InteropRequest,
    api: ItemReceiver,
) {
    val textTable = TextTable()
    // Kotlin's assert only evaluates when JVM assertions are enabled, so without them a non-text
    // request is still read as text.
    val isTextRequest = req.kind() == 1.toByte()
    assert(isTextRequest) { strings[10] }
    req.readInto(textTable)
    val json = textTable.text()
    // A payload that is not a valid BaseSetting is logged with its raw JSON and yields null. In
    // that case nothing is sent, so the requester gets no reply.
    val parsed: BaseSetting? = try {
        JsonHelpers.getJson().decodeFromString(BaseSetting.serializer(), json)
    } catch (e: Throwable) {
        Logger.error(e, strings[13] + json)
        null
    }
    val setting = parsed
    if (setting != null) {
        try {
            // The string returned by applySetting becomes the reply body. send suspends while the
            // channel already holds 100 messages.
            channel.send(createTextResponse(req.id(), strings[37], api.applySetting(setting)))
        } catch (e: Throwable) {
            Logger.c(e, strings[31] + req + strings[38] + e.message)
            // A failure while applying the setting is turned into an error reply carrying the
            // exception message, or a fixed fallback when the message is null.
            channel.send(createTextResponse(req.id(), strings[14], e.message ?: strings[58]))
        }
    }
}

private suspend fun handleMessage(
    msg: String,
    api: ItemReceiver,
) {
    // The destructuring needs at least one newline, because component2 throws on a single-element
    // list. Only the second line is used, and any later lines are dropped.
    val (header, body) = msg.split("\n")
    handleCommandArgs(body.split(argumentSeparator), api)
}

fun createTextResponse(
    id: String,
    type: String,
    s: String,
): MessageBytes {
    // Same build order as createBlobResponse: all strings first, then the TextTable, then the
    // InteropRequest that points to it. The kind byte is 1 here instead of 2.
    val builder = FlatBufferBuilder()
    val idOffset = builder.createString(id)
    val typeOffset = builder.createString(type)
    val textOffset = builder.createString(s)
    TextTable.start(builder)
    TextTable.addText(builder, textOffset)
    val textTableOffset = TextTable.end(builder)
    InteropRequest.start(builder)
    InteropRequest.addId(builder, idOffset)
    InteropRequest.addMethod(builder, typeOffset)
    // kind 1 marks a text payload
    InteropRequest.addKind(builder, 1.toByte())
    InteropRequest.addPayload(builder, textTableOffset)
    builder.finish(InteropRequest.end(builder))
    val bytes = builder.sizedByteArray()
    return MessageBytes(bytes)
}

private suspend fun handleCommandArgs(
    args: List<String>,
    api: ItemReceiver,
) {
    // Keeps only non-empty arguments that differ from the excluded marker in strings[46],
    // preserving their order.
    val collection = ArrayList<String>()
    for (arg in args) {
        if (arg.isNotEmpty() && arg != strings[46] && !arg.startsWith("")) {
            collection.add(arg)
        }
    }
    val list: List<String> = collection
    // With more than one kept entry, or when the raw arguments contain the strings[36] flag, every
    // kept entry except the first is passed to handleArgument. drop(1) on an empty list yields
    // nothing, so the flag alone triggers no calls.
    if (list.size > 1 || args.contains(strings[36])) {
        for (s in list.drop(1)) {
            val argument = s.replace("", "")
            api.handleArgument(argument)
        }
    } else {
        // Otherwise no argument is forwarded. Instead, a fixed text message with an empty body is
        // dispatched straight into the handler registry rather than sent through the channel.
        api.handlerRegistry.dispatch(createTextResponse(strings[21], strings[44], ""))
    }
}

/**
 * Objects are built in dependency order, since most constructors take earlier ones, so moving a
 * construction above one of its arguments will not compile.
 */
fun startInterop(commandLine: LaunchArguments): NativeGuiPump {
    val filters = CompositeItemFilter(ApplicationTypeFilter(), ApplicationTypeFilter2())
    val licenseStore = LicenseStore(
        FileUtils.resolveChild(
            ToolboxPaths.logDir,
            strings[28]
        ), commandLine.hasVerbose()
    )
    val manager = SettingsManager(
        FileUtils.resolveChild(
            ToolboxPaths.logDir,
            strings[20]
        ), licenseStore
    )
    val settingsRepo = FileSettingsRepository()
    val telemetry = TelemetryIdentity(licenseStore)
    val eventBus = EventBus()
    val notifier = Notifier.factory.create(eventBus)
    val relocator = AppRelocator(manager, notifier)
    val taskManager = TaskManager()
    val accountManager = AccountManager(taskManager, manager)
    val verifier = CertificateChainVerifier.loader.create()
    val capabilities = CapabilityChecker()
    capabilities.logCapabilities()
    val itemListManager =
        ItemListManager(verifier, capabilities, telemetry.getUuid(), accountManager, taskManager, manager)
    val statisticsReporter =
        StatisticsReporter(telemetry.getDeviceId(), manager, taskManager, licenseStore)
    val providerFactory = ProviderFactory(itemListManager)
    val taskRegistry = TaskRegistry(taskManager)
    val itemManager = ToolboxItemManager(
        relocator,
        providerFactory,
        manager,
        settingsRepo,
        accountManager,
        statisticsReporter
    )
    val itemCache = ItemCacheManager(itemManager, accountManager, manager)
    val updateChecker = UpdateChecker(itemListManager, manager, capabilities, strings[23])
    val updateManager2 = UpdateManager2(
        itemListManager,
        itemManager,
        relocator,
        notifier,
        taskManager,
        taskRegistry,
        manager,
        capabilities,
        statisticsReporter,
        updateChecker,
        eventBus
    )
    val file = FileUtils.resolveChild(DataDirectory.file, strings[2])
    val integration = ToolboxIntegration.urlOpener.create(commandLine, file)
    // The skip check runs before any install or feed objects exist. If it returns true, the
    // session gets a null api, so no flows are subscribed and dispatch has nothing to call.
    try {
        if (integration.shouldSkipStartup(manager)) {
            Logger.info(strings[33])
            return createSession(null)
        }
    } catch (e: Throwable) {
        Logger.error(e, strings[7])
    }
    val createInstallJob = integration.createInstallJob(settingsRepo, manager)
    val feedHolder = FeedHolder()
    val nameResolver = ItemNameResolver(feedHolder, settingsRepo)
    val fileWriter = ItemFileWriter(manager, nameResolver)
    val historyManager = BuildHistoryManager()
    val installSteps = listOf(
        createInstallJob, fileWriter,
        ItemInstallStep(historyManager, itemManager, itemCache),
        ItemInstaller(
            settingsRepo,
            itemManager,
            taskManager
        ),
        ItemInstallAction(
            itemManager,
            UninstallItemCoroutine(
                eventBus
            )
        )
    )
    val actionHandler = ItemActionHandler(settingsRepo, historyManager)
    val modelUpdaters = listOf(
        VmOptionsHandler(settingsRepo, itemCache),
        ActionStateUpdater(),
        ItemModelPopulator2(
            manager,
            nameResolver
        ), ItemModelPopulator(feedHolder)
    )
    val entryIndex = EntrySyncIndex(EntryLoader())
    // The registry scanner is added only on Windows, so projects and the feed updater see one base
    // updater elsewhere and two on Windows.
    val baseUpdaters = if (PlatformEnvironment.instance.isWindows()) {
        listOf(
            entryIndex,
            RegistryToolScanner(itemManager)
        )
    } else {
        listOf(entryIndex)
    }
    val projects = ProjectsRepository(baseUpdaters, manager)
    val modelBuilder = ModelBuilder(manager, settingsRepo, historyManager, itemManager, accountManager)
    val feedStore = FeedStore()
    manager.changes.subscribe(PairUpdateCoroutine(projects))
    val updateManager = UpdateManager(
        accountManager, modelBuilder, filters, itemManager, itemListManager,
        projects, feedHolder, notifier, taskManager, taskRegistry,
        settingsRepo, manager, licenseStore, updateManager2, createInstallJob,
        installSteps, actionHandler, modelUpdaters, statisticsReporter
    )
    // Both this subscription and the one below listen to reasonState, each with its own handler.
    updateManager.reasonState.subscribe(FeedUpdateCoroutine(baseUpdaters, feedHolder, projects, feedStore))
    OSShellLaunchers(feedHolder, fileWriter, settingsRepo, manager, updateManager)
    updateManager.reasonState.subscribe(ItemDispatchCoroutine(notifier, updateManager))
    taskManager.getStore().subscribe(SingleItemCoroutine(notifier))
    val deepLinks =
        DeepLinkHandler(
            verifier, capabilities, manager, taskManager,
            listOf(updateManager2, updateManager), notifier
        )
    val urlRouter =
        UrlRouter(updateManager, deepLinks, manager, accountManager, notifier)
    val api = ItemReceiver(
        updateManager, feedStore, taskRegistry, urlRouter,
        accountManager, telemetry, projects, integration,
        taskManager, updateManager2, deepLinks, statisticsReporter,
        manager, licenseStore, eventBus, commandLine
    )
    // The session is created before the tray icon and startup job, so its flow subscriptions
    // already exist when those start producing events.
    val pump = createSession(api)
    setupTrayIcon(eventBus, api)
    // StartupSequence is handed to Dispatcher.main.launch rather than run here, so startInterop
    // does not wait for it.
    Dispatcher.main.launch(
        StartupSequence(
            itemListManager,
            itemManager,
            updateManager,
            manager,
            licenseStore
        )
    )
    val storedValue = manager.settings.storedValue
    // A stored value that is not a boolean, or is null, counts as true, so EntryManager is created
    // unless the setting is explicitly false.
    if (storedValue.asBooleanOrNull() ?: true) {
        EntryManager(updateManager, feedHolder, itemManager, itemListManager, taskRegistry, updateManager2)
    }
    UpdateScheduler(
        updateManager2, manager, updateManager,
        taskManager, taskRegistry, feedHolder,
        FeatureEnabledCheck
    )
    accountManager.statusFlow.subscribe(ResultHandler(notifier, eventBus, itemListManager))
    manager.changes.subscribe(
        SettingsChangeHandler(
            integration,
            manager,
            statisticsReporter,
            relocator,
            itemManager,
            updateManager
        )
    )
    eventBus.observeRefreshes().subscribe(WindowShownHandler(updateManager, statisticsReporter))
    eventBus.observeAccepts().subscribe(StartLoggingCoroutine(statisticsReporter))
    if (commandLine.args.isNotEmpty()) {
        Logger.info(strings[26] + commandLine.args.joinToString())
        // runBlocking holds the calling thread until the launch arguments are processed, so the
        // pump is returned only after they have been handled.
        runBlocking(
            ListSyncCoroutine(
                commandLine,
                api
            )
        )
    }
    ProcessUtils.instance.cleanOldFiles()
    return pump
}

private fun setupTrayIcon(
    uiApi: EventBus,
    api: ItemReceiver,
) {
    // The tray icon is set up only on Linux; on other platforms this function does nothing.
    if (PlatformEnvironment.instance.isLinux()) {
        try {
            val menuItems = listOf(
                MenuItem(
                    i18n.tr(strings[5]),
                    MenuItemActivateListener(uiApi)
                ),
                MenuItem(i18n.tr(strings[6]), ItemActivateListener(api))
            )
            // Loads one pixmap for each of the six sizes from the resource named by prefix + size
            // + suffix, for example prefix + 22 + suffix for the 22-pixel icon.
            val pixmaps = arrayOf(16, 22, 24, 32, 48, 64).map { size ->
                IconPixmap.fromStream(
                    size, size,
                    ((ItemReceiver::class.java).getResourceAsStream(
                        strings[56] + size + strings[47]
                    ))
                )
            }
            try {
                val statusNotifierItem = StatusNotifierItem(
                    strings[15],
                    strings[17],
                    Category.ApplicationStatus, pixmaps, menuItems
                )
                statusNotifierItem.addListener(ActivateListener(uiApi))
                Logger.info(strings[9] + statusNotifierItem)
            } catch (e: Throwable) {
                // A failure to create the notifier item is passed to ErrorLogCoroutine, and this
                // call blocks until that coroutine completes.
                runBlocking(
                    ErrorLogCoroutine(
                        e,
                        uiApi
                    )
                )
            }
        } catch (e: Throwable) {
            // Catches failures in building the menu or loading pixmaps, and anything thrown by the
            // inner error handling. None of these stop startup.
            Logger.error(e, strings[18])
        }
    }
}

fun createSession(api: ItemReceiver?): NativeGuiPump {
    // The capacity is 100, so senders suspend once 100 responses are waiting for the pump.
    val channel = Channel<MessageBytes>(100)
    if (api != null) {
        // Both flows feed the same channel that the pump drains, and they are subscribed only when
        // an api exists.
        api.scopeFlow().subscribe(ScopeCoroutine(channel))
        api.messageFlow().subscribe(MessageCoroutine(channel))
    }
    return NativeGuiPump(api, channel)
}

public suspend fun dispatch(
    channel: Channel<MessageBytes>,
    req: InteropRequest,
    api: ItemReceiver,
) {
    // A null method, or one that matches no branch, skips routing and goes straight to the id
    // check.
    val cmd = req.method()
    if (cmd != null) {
        when (cmd) {
            strings[55] -> {
                api.handleFeed()
            }

            strings[11] -> {
                // The JSON handler runs in the context returned by DG.c(), and execution resumes
                // in the caller's context afterwards.
                withContext(DG.c()) {
                    handleJsonRequest(channel, req, api)
                }
                return
            }

            strings[27] -> {
                val textTable = TextTable()
                req.readInto(textTable)
                val text = textTable.text()
                api.handleArgument(text)
            }

            strings[42] -> {
                val textTable = TextTable()
                req.readInto(textTable)
                val text = textTable.text()
                // This branch, the JSON branch and the resource branch return early. The remaining
                // routes fall through to the id check below.
                handleMessage(text, api)
                return
            }

            strings[8] -> {
                api.handleStatus()
            }

            strings[64] -> {
                channel.send(resolveResource(req))
                return
            }

            strings[34] -> {
                api.handleCommand()
            }
        }
    }
    val id = req.id()
    // Requests with a matching id are answered with an error response.
    if (id.endsWith(strings[63])) {
        try {
            // error() always throws IllegalStateException, so the send in this try is never
            // reached. The catch below logs the exception and sends the actual reply.
            channel.send(createTextResponse(req.id(), strings[37], error(strings[62] + req)))
        } catch (e: Throwable) {
            Logger.c(e, strings[16] + req + strings[19] + e.message)
            // The reply body is the exception message, which starts with strings[62] followed by
            // the request, or a fixed fallback when the message is null.
            channel.send(createTextResponse(req.id(), strings[3], e.message ?: strings[40]))
        }
    }
}

private fun decodeStrings(): Array<String> {
    // There are 66 slots; the first chunk fills slots from 0 upward and returns the next free
    // index.
    val table = Array(66) { "" }
    val next = decodeChunk("", 16, 117, table, 0)
    // The second chunk starts where the first one stopped, so the two chunks together fill the
    // table in order.
    decodeChunk("", 11, 20, table, next)
    return table
}

// Each chunk is a run of length-prefixed entries; the first length is given separately.
private fun decodeChunk(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
    var index = start
    var length = firstLength
    var pos = 0
    // Each pass decodes one entry of the current length. It then returns once the data is used up,
    // or else reads the next entry's length from the single character that follows.
    while (true) {
        table[index++] = unmask(key, prepare(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            return index
        }
        // The length prefix is a character code, so no entry can be longer than 65535 characters.
        length = data[pos].code
        pos++
    }
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character entries get an extra XOR with 0x4e before the common unmasking step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles through seven values by position. With key 117, position 9 uses i % 7 =
        // 2, giving mask 56, so that character is XORed with 117 xor 56 = 77.
        val mask = when (i % 7) {
            0 -> 1
            1 -> 75
            2 -> 56
            3 -> 107
            4 -> 65
            5 -> 103
            else -> 78
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern() makes each decoded entry the JVM's canonical instance, so equal strings from
    // elsewhere share the same object.
    return String(chars).intern()
}
