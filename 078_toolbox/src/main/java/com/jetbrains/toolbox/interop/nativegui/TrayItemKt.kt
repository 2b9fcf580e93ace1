/*
 * Connects a message protocol to the application. handleRequest reads each incoming Message by its
 * type string and either calls the AppController or sends a reply. Replies are built either as
 * binary content or as text content, and each reply carries the id of the request it answers.
 * startTray builds every service in dependency order and links their change streams. It then
 * creates the tray service and the status-notifier icon, and finally dispatches the startup
 * arguments. The strings used throughout come from one table decoded when the file is first
 * loaded.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DT
import b.a.a.DW
import com.a.a.c.dv
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.AppDirectories
import com.jetbrains.toolbox.ApplicationTabs
import com.jetbrains.toolbox.CatalogSync
import com.jetbrains.toolbox.CatalogValueFilter
import com.jetbrains.toolbox.ClientReader
import com.jetbrains.toolbox.ColumnarView
import com.jetbrains.toolbox.CompositeHandler
import com.jetbrains.toolbox.CoreService
import com.jetbrains.toolbox.DefaultValueFilter
import com.jetbrains.toolbox.Directories
import com.jetbrains.toolbox.DisplayManager
import com.jetbrains.toolbox.EnumMappings
import com.jetbrains.toolbox.Fallbacks
import com.jetbrains.toolbox.Features
import com.jetbrains.toolbox.FilterManager
import com.jetbrains.toolbox.FilterSet
import com.jetbrains.toolbox.IconRegistry
import com.jetbrains.toolbox.JsonEncoder
import com.jetbrains.toolbox.JsonNodes
import com.jetbrains.toolbox.KnownDirectories
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LinkBuilder
import com.jetbrains.toolbox.ListViews
import com.jetbrains.toolbox.LocationResolver
import com.jetbrains.toolbox.LocationSource
import com.jetbrains.toolbox.MenuModel
import com.jetbrains.toolbox.NetworkFilter
import com.jetbrains.toolbox.OverlayBuilder
import com.jetbrains.toolbox.OverrideLinkBuilder
import com.jetbrains.toolbox.OverrideLoader
import com.jetbrains.toolbox.Overrides
import com.jetbrains.toolbox.OverviewWindow
import com.jetbrains.toolbox.Packager
import com.jetbrains.toolbox.PathStream
import com.jetbrains.toolbox.PathUtils
import com.jetbrains.toolbox.PrimaryHandler
import com.jetbrains.toolbox.ProcessTarget
import com.jetbrains.toolbox.ProcessTriggers
import com.jetbrains.toolbox.RemoteData
import com.jetbrains.toolbox.RemoteFiles
import com.jetbrains.toolbox.SearchLinkBuilder
import com.jetbrains.toolbox.SearchNetworkFilter
import com.jetbrains.toolbox.SearchStrategy
import com.jetbrains.toolbox.SecondaryHandler
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.StartupTracker
import com.jetbrains.toolbox.StateLinkBuilder
import com.jetbrains.toolbox.StateStore
import com.jetbrains.toolbox.StateValueFilter
import com.jetbrains.toolbox.ThemeBridge
import com.jetbrains.toolbox.ToolCatalog
import com.jetbrains.toolbox.UiDispatcher
import com.jetbrains.toolbox.UiEvents
import com.jetbrains.toolbox.UpdatePath
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.UrlTransformer
import com.jetbrains.toolbox.UrlValueFilter
import com.jetbrains.toolbox.ValueFilter
import com.jetbrains.toolbox.WatchChannels
import com.jetbrains.toolbox.WatchEvents
import com.jetbrains.toolbox.WatcherClock
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItemMenuItemListener
import org.freedesktop.StatusNotifierListener
import org.freedesktop.WW
import org.tinylog.a.W7
import protocol.BinaryContent
import protocol.Message
import protocol.TextContent

/**
 * Initialized first among the top-level values, because property initializers run in textual order
 * and pattern below already indexes into this table.
 */
private val strings: Array<String> = decodeStringTable()

private val registry = dv()

/**
 * Compiled once and used only by handleLines to split the argument line into separate parts.
 */
private val pattern = Regex(strings[58])

// Decodes the packed string table; every entry after the first of a block is prefixed by its length.
private fun decodeStringTable(): Array<String> {
    // Sized for 65 entries, which matches the highest index read in this file, strings[64].
    val table = arrayOfNulls<String>(65)
    var count = 0
    var data = ""
    var dataLength = data.length
    // The first block starts with a 30-character chunk and key 98; the second block starts with a
    // 12-character chunk and key 95.
    var chunkLength = 30
    // Starts at -1 so that the increment at the top of the loop makes the first chunk begin at
    // index 0.
    var offset = -1
    var key = 98
    var lastBlock = false
    while (true) {
        // After the first chunk, offset points at a length character, and this increment steps
        // past it. For example, a first chunk at indices 0 to 29 leaves offset at 30; if data[30]
        // has code 5, the next chunk is read from indices 31 to 35.
        offset++
        table[count++] = unscramble(key, prepareKey(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < dataLength) {
            // The character after each chunk holds the length of the next chunk as its code value.
            chunkLength = data[offset].code
            continue
        }
        // The loop decodes exactly two blocks. The flag is set when the first block runs out, and
        // the loop exits when the second block runs out.
        if (lastBlock) {
            break
        }
        lastBlock = true
        data = ""
        dataLength = data.length
        chunkLength = 12
        offset = -1
        key = 95
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Works in place: each character is XORed with key xor a value picked by its position mod 7, so
 * the same seven values repeat every seven characters. The result is interned.
 */
private fun unscramble(key: Int, buffer: CharArray): String {
    var keyValue = key
    val length = buffer.size
    var i = 0
    while (i < length) {
        val rotation = when (i % 7) {
            0 -> 125
            1 -> 26
            2 -> 15
            3 -> 16
            4 -> 37
            5 -> 50
            else -> 10
        }
        buffer[i] = (buffer[i].code xor (keyValue xor rotation)).toChar()
        i++
    }
    val result = String(buffer)
    return result.intern()
}

/**
 * A one-character chunk gets an extra XOR with the newline code before unscrambling. Longer chunks
 * are only copied into a char array.
 */
private fun prepareKey(raw: String): CharArray {
    val buffer = raw.toCharArray()
    if (buffer.size < 2) {
        buffer[0] = (buffer[0].code xor '\n'.code).toChar()
    }
    return buffer
}

/**
 * Writes the pair's first value into the node held in second, so the caller's node is changed. It
 * then encodes the node with JsonEncoder and wraps it in a binary message with an empty id.
 * createTrayService uses it for pushed updates and notifications, which answer no request.
 */
private fun buildPayload(info: Pair<String, fR>): EncodedMessage {
    val t = strings[3]
    val encoder = JsonEncoder
    val node = info.second
    node.a(strings[51], info.first)
    return buildMessage("", t, encoder.encode(node))
}

/**
 * With no dot in the name, substringAfterLast returns the whole name, which then falls to the
 * default type unless it equals one of the two matched extensions.
 */
private fun mimeTypeFor(name: String): String {
    return when (name.substringAfterLast('.')) {
        strings[55] -> strings[35]
        strings[49] -> strings[17]
        else -> strings[9]
    }
}

/**
 * Names with a certain prefix are looked up in IconRegistry; any other name is loaded as a
 * class-path resource through UiDispatcher's class. Every outcome replies with the request's id,
 * so a missing icon still gets an answer with an empty body.
 */
private fun loadIconFor(request: Message): EncodedMessage {
    val content = TextContent()
    request.content(content)
    val iconName = content.text()
    if (iconName.startsWith(strings[33])) {
        val icon = IconRegistry.find(iconName)
        if (icon != null) {
            return buildMessage(request.id(), icon.contentType(), icon.bytes())
        }
        // A name with the prefix that is not in the registry gets a fixed content type. A missing
        // class-path resource below gets an empty content type.
        return buildMessage(request.id(), strings[41], ByteArray(0))
    }

    val resource = UiDispatcher::class.java.getResourceAsStream(iconName)
    val data = resource?.readAllBytes()
    if (data != null) {
        return buildMessage(request.id(), mimeTypeFor(iconName), data)
    }
    return buildMessage(request.id(), "", ByteArray(0))
}

/**
 * Only the request-processing, multi-line and icon branches return early. Quit, URL, show and
 * hide, as well as unknown or null types, fall through to the id check below.
 */
suspend fun handleRequest(responses: DT<EncodedMessage>, request: Message, link: AppController) {
    val type = request.type()
    if (type != null) {
        when (type) {
            strings[63] -> link.quit()
            strings[19] -> {
                processRequest(responses, request, link)
                return
            }
            strings[45] -> {
                val input = TextContent()
                request.content(input)
                link.handleUrl(input.text())
            }
            strings[29] -> {
                val msg = TextContent()
                request.content(msg)
                handleLines(msg.text(), link)
                return
            }
            strings[39] -> link.show()
            strings[48] -> {
                // Icon loading runs on UiDispatcher, and the reply is sent from that posted block
                // after handleRequest has already returned.
                UiDispatcher.post { responses.b(loadIconFor(request)) }
                return
            }
            strings[60] -> link.hide()
        }
    }

    // A request whose id contains this marker and that reached this point gets an error reply.
    // error() always throws IllegalStateException, and the catch logs it and answers with a text
    // message. This also happens after quit, show, hide or handleUrl has run.
    if (request.id().contains(strings[42])) {
        try {
            error(strings[59] + request)
        } catch (e: Throwable) {
            W7.i.c(e, strings[8] + request + strings[21] + e.message)
            val errMsg = buildTextMessage(request.id(), strings[25], e.message ?: strings[54])
            responses.a(errMsg)
        }
    }
}

/**
 * Every string and the body are added before the table that refers to their offsets is started.
 * BinaryContent is ended before Message begins, because the Message stores the payload's offset.
 */
fun buildMessage(identifierColumn: String, contentType: String, body: ByteArray): EncodedMessage {
    val builder = mg()
    val contentTypeOffset = builder.a(contentType)
    val dataOffset = builder.a(body)
    BinaryContent.startBinaryContent(builder)
    BinaryContent.addContentType(builder, contentTypeOffset)
    BinaryContent.addData(builder, dataOffset)
    val payloadOffset = BinaryContent.endBinaryContent(builder)
    val idOffset = builder.a(identifierColumn)
    val typeOffset = builder.a(strings[24])
    Message.startMessage(builder)
    Message.addId(builder, idOffset)
    Message.addType(builder, typeOffset)
    // The tag 2 marks binary content, matching BinaryContent. buildTextMessage uses 1 for
    // TextContent, which is what processRequest asserts.
    Message.addContentType(builder, (2).toByte())
    Message.addContent(builder, payloadOffset)
    builder.g(Message.endMessage(builder))
    val array = builder.f()
    return EncodedMessage(array)
}

/**
 * Parses the request text, turns it into a query with JsonNodes.toQuery, and wraps the bytes
 * returned by link.answer in a binary reply that carries the request's id.
 */
private suspend fun processRequest(responses: DT<EncodedMessage>, request: Message, link: AppController) {
    val content = TextContent()
    // Kotlin's assert only checks when JVM assertions are enabled. Otherwise the content is read
    // as TextContent whatever its tag.
    assert(request.contentType().toInt() == 1) { strings[4] }
    request.content(content)
    // Parsing happens before the try, so a parse failure reaches the caller instead of producing
    // an error reply.
    val theme = registry.a(content.text())
    try {
        val message = buildMessage(request.id(), strings[1], link.answer(JsonNodes.toQuery(theme)))
        responses.a(message)
    } catch (e: Throwable) {
        W7.i.c(e, strings[36] + request + strings[56] + e.message)
        val errMsg = buildTextMessage(request.id(), strings[37], e.message ?: strings[26])
        responses.a(errMsg)
    }
}

/**
 * Same layout as buildMessage, except that the caller chooses the type and the content is
 * TextContent with tag 1. It is used for error replies and for the message dispatchArgs emits.
 */
fun buildTextMessage(identifierColumn: String, type: String, text: String): EncodedMessage {
    val builder = mg()
    val idOffset = builder.a(identifierColumn)
    val typeOffset = builder.a(type)
    val textOffset = builder.a(text)
    TextContent.startTextContent(builder)
    TextContent.addText(builder, textOffset)
    val messageOffset = TextContent.endTextContent(builder)
    Message.startMessage(builder)
    Message.addId(builder, idOffset)
    Message.addType(builder, typeOffset)
    Message.addContentType(builder, (1).toByte())
    Message.addContent(builder, messageOffset)
    builder.g(Message.endMessage(builder))
    val array = builder.f()
    return EncodedMessage(array)
}

private fun handleLines(input: String, tray: AppController) {
    // The input must contain at least two lines: only the second is used, and a single-line input
    // makes sections[1] throw.
    val sections = input.split("\n")
    val args = sections[1]
    // A limit of 0 means no limit, and Kotlin keeps trailing empty parts. dispatchArgs filters out
    // empty parts anyway.
    val payload = pattern.split(args, 0)
    dispatchArgs(payload, tray)
}

private fun dispatchArgs(parts: List<String>, tray: AppController) {
    // Keeps only non-empty parts that differ from one fixed string and pass the prefix test.
    val filtered = parts.filter { it.isNotEmpty() && it != strings[23] && !it.startsWith("") }
    // With at most one part left and no marker string among the unfiltered parts, a text message
    // with a fixed id and type and empty text is sent on the controller's outgoing stream, and
    // nothing else happens. When the marker is present, control reaches the loop instead.
    if (filtered.size <= 1) {
        val contains = strings[15]
        if (!parts.contains(contains)) {
            val quitMessage = buildTextMessage(strings[47], strings[32], "")
            val outgoing = tray.outgoing()
            outgoing.emit(quitMessage)
            return
        }
    }

    // The first remaining argument is skipped.
    filtered.drop(1).forEach { uri ->
        tray.handleUrl(uri.replace("", ""))
    }
}

/**
 * Builds the services in dependency order, so each constructor receives objects that already
 * exist. If the client reader reports delegation, it returns early with a service that has no
 * controller.
 */
fun startTray(options: LaunchOptions): TrayService {
    val theme = CompositeHandler(PrimaryHandler(), SecondaryHandler())
    val policies = SettingsStore(PathUtils.resolve(KnownDirectories.config.directory(), strings[57]))
    val store = StateStore()
    val directories = Directories(policies)
    val themeStore = UiEvents()
    val watchEvents = WatchEvents.create(themeStore)
    val themeBridge = ThemeBridge(policies, watchEvents)
    val watcherClock = WatcherClock()
    val pathStream = PathStream(watcherClock, policies)
    val updatePath = UpdatePath.current()
    val glm = CoreService(updatePath, directories.cache(), watcherClock, policies)
    val remoteFiles = RemoteFiles(directories.downloads(), policies, watcherClock)
    val columnar = ColumnarView(glm)
    val remoteData = RemoteData(watcherClock)
    val searchStrategy = SearchStrategy(themeBridge, columnar, policies, store, remoteFiles)
    val packager = Packager()
    // Called before the packager is passed to FilterSet and WatchChannels.
    packager.initialize()
    val filters = FilterSet(glm, policies, packager, strings[13])
    val watchChannels = WatchChannels(glm, searchStrategy, themeBridge, watchEvents, watcherClock, remoteData, policies, packager, remoteFiles, filters, themeStore)
    val file = PathUtils.resolve(AppDirectories.dataDirectory(), strings[34])
    val clientReader = ClientReader.open(options, file)
    // A failure while checking delegation is only logged, and startup then continues as if it were
    // not delegated.
    try {
        if (clientReader.isDelegated(policies)) {
            W7.i.b(strings[27])
            // Returns before any controller, tray icon or subscription exists, so this service's
            // channel never receives pushed payloads.
            return createTrayService(null)
        }
    } catch (e: Throwable) {
        W7.i.d(e, strings[38])
    }

    val updateChecker = clientReader.updateChecker(store)

    val joinStrings = ToolCatalog()
    val urlTransformer = UrlTransformer(store)
    val overrides = Overrides(joinStrings, urlTransformer)
    val enumMappings = EnumMappings(policies, urlTransformer, overrides)
    val overrideLoader = OverrideLoader()
    // The update checker comes first in the list, followed by the enum mappings, the override,
    // state and search builders. The search builder's callback asks for the window to be shown.
    val linkBuilders = listOf<LinkBuilder>(
        updateChecker,
        enumMappings,
        OverrideLinkBuilder(overrideLoader, searchStrategy),
        StateLinkBuilder(store, searchStrategy, watcherClock),
        SearchLinkBuilder(searchStrategy) { _, _ -> themeStore.showRequests().emit(Unit) }
    )

    val filterManager = FilterManager(store, overrideLoader)
    val valueFilters = listOf<ValueFilter>(StateValueFilter(store), DefaultValueFilter(), UrlValueFilter(policies, urlTransformer, overrides), CatalogValueFilter(joinStrings))

    val locationResolver = LocationResolver(LocationSource())
    // The location resolver is always first; the search network filter is added only when the
    // feature flag is on.
    val networkFilters = if (Features.isSearchFilterEnabled()) {
        listOf<NetworkFilter>(locationResolver, SearchNetworkFilter(searchStrategy))
    } else {
        listOf<NetworkFilter>(locationResolver)
    }
    val fallbacks = Fallbacks(networkFilters, policies)
    val overlayBuilder = OverlayBuilder(policies, store, overrideLoader, pathStream)
    val menuModel = MenuModel(joinStrings, searchStrategy, glm, overlayBuilder, theme, fallbacks, valueFilters)
    val displayManager = DisplayManager()
    // Each menu change sends the same network-filter list to fallbacks again, and each settings
    // change reloads them.
    menuModel.changes().subscribe { fallbacks.update(networkFilters) }
    policies.changes().subscribe { fallbacks.reload() }
    val listViews = ListViews(searchStrategy, glm, menuModel, fallbacks, store, pathStream)
    val applicationTabs = ApplicationTabs(listViews, theme, searchStrategy, glm, fallbacks, joinStrings, watchEvents, watcherClock, remoteData, store, policies, watchChannels, updateChecker, linkBuilders, filterManager, valueFilters, remoteFiles)
    CatalogSync(joinStrings, enumMappings, store, policies, listViews)
    listViews.changes().subscribe { watchEvents.notify(applicationTabs) }
    watcherClock.ticks().subscribe { watchEvents.notify(it) }
    val processTriggers = ProcessTriggers(updatePath, policies, watcherClock, listOf<ProcessTarget>(watchChannels, applicationTabs), watchEvents)
    val overviewWindow = OverviewWindow(applicationTabs, processTriggers, policies, pathStream, watchEvents)
    // Posted rather than called directly, so that pathStream.start runs through UiDispatcher
    // instead of on the caller's thread.
    UiDispatcher.post { pathStream.start() }
    val launcher = AppController(applicationTabs, displayManager, remoteData, overviewWindow, pathStream, directories, fallbacks, clientReader, watcherClock, watchChannels, processTriggers, remoteFiles, policies, themeStore, options)
    // Created before the tray icon and the startup arguments, so the controller's update and
    // notification streams are already subscribed when those begin.
    val service = createTrayService(launcher)
    setupTrayIcon(themeStore, launcher)
    // Loading the application tabs is posted in the same way, so startTray continues without
    // waiting for it.
    UiDispatcher.post { applicationTabs.load() }
    UpdateScheduler(watchChannels, policies, applicationTabs, watcherClock, remoteData, menuModel, listViews, {})
    pathStream.events().subscribe { watchEvents.notify(themeStore) }
    policies.changes().subscribe { remoteFiles.reload() }
    themeStore.tabSelections().subscribe { applicationTabs.select(it) }
    themeStore.refreshRequests().subscribe { remoteFiles.reload() }

    val startupArgs = options.args()
    val handleResult = startupArgs.isNotEmpty()
    // Startup arguments are logged and then follow the same dispatchArgs path as the argument line
    // that handleLines splits, with the new controller as target.
    if (handleResult) {
        val actionDescriptor = W7.i
        actionDescriptor.b(strings[0] + startupArgs.joinToString())
        val encodedAction = startupArgs.toList()
        dispatchArgs(encodedAction, launcher)
    }

    // Reached only on the full startup path, never after the delegated early return.
    StartupTracker.markStarted()
    return service
}

private fun setupTrayIcon(themeStore: UiEvents, launcher: AppController) {
    // When the feature flag is off, no icon is created and nothing is shown.
    if (Features.isTrayEnabled()) {
        try {
            // The first menu item and icon activation both emit a show request; the second menu
            // item quits the controller.
            val reset = listOf(
                StatusNotifierItem.MenuItem(strings[64], StatusNotifierItemMenuItemListener { themeStore.showRequests().emit(Unit) }),
                StatusNotifierItem.MenuItem(strings[52], StatusNotifierItemMenuItemListener { launcher.quit() })
            )
            val pixelSizes = arrayOf(16, 22, 24, 32, 48, 64)
            // Loads one resource per size, with the name formed from a fixed prefix, the size and
            // a fixed suffix. For example, size 22 gives the prefix, then 22, then the suffix.
            val icons = pixelSizes.map { size ->
                WW.a(size, size, AppController::class.java.getResourceAsStream(strings[10] + size + strings[31]))
            }
            try {
                val item = StatusNotifierItem(strings[14], strings[53], IStatusNotifierItem.Category.ApplicationStatus, icons, reset)
                item.a(StatusNotifierListener { themeStore.showRequests().emit(Unit) })
                W7.i.b(strings[46] + item)
            } catch (e: Throwable) {
                W7.i.b(e, strings[2])
                themeStore.showRequests().emit(Unit)
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[22])
        }
    }
}

fun createTrayService(link: AppController?): TrayService {
    val dt = DW.a<EncodedMessage>(100)
    // With a null link nothing is subscribed, so the service only carries replies written by
    // handleRequest.
    if (link != null) {
        // Each pushed update or notification is encoded by buildPayload and handed to dt.b, in the
        // order the two streams deliver them.
        link.updates().subscribe { dt.b(buildPayload(it)) }
        link.notifications().subscribe { dt.b(buildPayload(it)) }
    }
    return TrayService(link, dt)
}
