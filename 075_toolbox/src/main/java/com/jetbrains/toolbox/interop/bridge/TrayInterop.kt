/*
 * Connects a command router to a native message pump. handleLaunch dispatches each incoming
 * PumpChannel message by method name to the router or to a helper. Replies are serialized by
 * packStrings, which carries a text payload of type 1, or by packBytes, which carries a Header
 * payload with a content type and bytes, as type 2. start builds the application services,
 * consults a single-instance guard, wires a CommandRouter and returns a NativePump from create,
 * whose channel is fed by the router's resource requests and events. The init block fills the
 * string table, the resolver and the delimiter, and every method reads them.
 */
package com.jetbrains.toolbox.interop.bridge

import protocol.Header
import protocol.Payload
import protocol.PumpChannel
import b.a.a.DT
import b.a.a.DW
import com.a.a.c.dv
import com.a.a.c.fN
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.ApiClient
import com.jetbrains.toolbox.AppDataPaths
import com.jetbrains.toolbox.AppDirectories
import com.jetbrains.toolbox.BackgroundUpdater
import com.jetbrains.toolbox.CommandRouter
import com.jetbrains.toolbox.CompositeFilter
import com.jetbrains.toolbox.ConnectivityMonitor
import com.jetbrains.toolbox.Contributor
import com.jetbrains.toolbox.CoroutineLauncher
import com.jetbrains.toolbox.DefaultCatalog
import com.jetbrains.toolbox.DefaultContributor
import com.jetbrains.toolbox.DefaultDistributionSource
import com.jetbrains.toolbox.DefaultPluginRegistry
import com.jetbrains.toolbox.DefaultProjectStore
import com.jetbrains.toolbox.DefaultToolManager
import com.jetbrains.toolbox.DistributionFeed
import com.jetbrains.toolbox.DistributionManager
import com.jetbrains.toolbox.DistributionSource
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.FeedClient
import com.jetbrains.toolbox.FeedUpdates
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.InstallCoordinator
import com.jetbrains.toolbox.InstallRequestHandler
import com.jetbrains.toolbox.ItemId
import com.jetbrains.toolbox.JsonCodec
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.LocalDistributionSource
import com.jetbrains.toolbox.MimeContent
import com.jetbrains.toolbox.NetworkSettings
import com.jetbrains.toolbox.NotBlockedFilter
import com.jetbrains.toolbox.NotExcludedFilter
import com.jetbrains.toolbox.NotificationCenter
import com.jetbrains.toolbox.PeriodicTasks
import com.jetbrains.toolbox.PluginContributor
import com.jetbrains.toolbox.PluginInstallWatcher
import com.jetbrains.toolbox.PluginLoader
import com.jetbrains.toolbox.PluginSource
import com.jetbrains.toolbox.ProjectIndex
import com.jetbrains.toolbox.ProjectsRequestHandler
import com.jetbrains.toolbox.Refreshable
import com.jetbrains.toolbox.RefreshScheduler
import com.jetbrains.toolbox.RegistryContributor
import com.jetbrains.toolbox.RequestDecoder
import com.jetbrains.toolbox.RequestHandler
import com.jetbrains.toolbox.Settings2
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.SingleInstanceGuard
import com.jetbrains.toolbox.StartupProfiler
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.StatusCollector
import com.jetbrains.toolbox.StatusTracker
import com.jetbrains.toolbox.TaskQueue
import com.jetbrains.toolbox.ToolActionHandler
import com.jetbrains.toolbox.ToolRegistry
import com.jetbrains.toolbox.ToolStateHandler
import com.jetbrains.toolbox.ToolboxModel
import com.jetbrains.toolbox.ToolsContributor
import com.jetbrains.toolbox.UpdateNotifier
import com.jetbrains.toolbox.UpdateService
import com.jetbrains.toolbox.UsageStatistics
import com.jetbrains.toolbox.ViewState

import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItemMenuItemListener
import org.freedesktop.StatusNotifierListener
import org.freedesktop.WW
import org.tinylog.a.W7

/**
 * The object's only state is the three vals assigned at the end of init, so it is ready once
 * initialization completes.
 */
object TrayInterop {

    /**
     * Parses the text of a request payload into the fN value that handleFailure passes to
     * RequestDecoder.
     */
    private val resolver: dv
    /**
     * Compiled in init from a string-table entry. setupDelimited uses it to split the argument
     * line.
     */
    private val delimiter: Regex

    /**
     * Holds 65 decoded entries, indexed by position throughout the object. Each index must stay
     * within the table that init builds.
     */
    private val strings: Array<String>

    /**
     * Sets a field named by a table entry on the pair's second value to the pair's first value,
     * mutating that value in place, then JSON-encodes it. The result is packed with an empty id,
     * so it is not a reply to any particular message.
     */
    private fun toResponseFromPair(entry: Pair<String, fR>): MessageBuffer {
        return packStrings(
            "",
            strings[15],
            JsonCodec.encode(entry.second.also { it.a(strings[13], entry.first) }),
        )
    }

    /**
     * Dispatches an incoming message to the router and answers through [output] where a reply is due.
     */
    @JvmStatic
    suspend fun handleLaunch(output: DT<MessageBuffer>, message: PumpChannel, router: CommandRouter) {
        // Branches that return early send their own replies, or none. Every other branch,
        // including unknown methods, falls through to the reply check below the when.
        when (message.method()) {
            strings[42] -> router.deactivate()

            // handleFailure answers request messages itself, and the return keeps the generic
            // reply check from running as well.
            strings[56] -> {
                handleFailure(output, message, router)
                return
            }

            strings[45] -> {
                // The message's payload is read into a fresh Payload table, and its text is
                // forwarded as the URL.
                router.openUrl(Payload().also { message.payload(it) }.text())
            }

            strings[33] -> {
                // The text payload carries newline-separated lines, and setupDelimited turns the
                // second line into arguments.
                setupDelimited(Payload().also { message.payload(it) }.text(), router)
                return
            }

            strings[21] -> router.activate()

            strings[20] -> {
                // Resource lookup runs on a launched coroutine, so this handler returns without
                // waiting, and the response reaches output later.
                CoroutineLauncher.launch { output.a(toResponse(message)) }
                return
            }

            strings[19] -> router.refresh()
            else -> Unit
        }
        // A message whose id ends with this suffix expects an answer. error() always throws
        // IllegalStateException with the composed text, so the reply actually sent is the one
        // built in the catch block from that exception's message.
        if (message.id().endsWith(strings[46])) {
            try {
                output.a(packStrings(message.id(), strings[12], error(strings[6] + message)))
            } catch (e: Throwable) {
                W7.i.c(e, strings[31] + message + strings[24] + e.message)
                // If the exception carries no message, a fixed table entry is sent instead. The
                // reply keeps the incoming id, so the sender can match it.
                output.a(packStrings(message.id(), strings[23], e.message ?: strings[1]))
            }
        }
    }

    /**
     * Reads the text payload, parses it with resolver, decodes it into a request and answers under
     * the same id with the router's result. On any exception it logs and replies with the
     * exception message under a different method entry.
     */
    private suspend fun handleFailure(output: DT<MessageBuffer>, message: PumpChannel, router: CommandRouter) {
        val payload = Payload()
        // The assert is evaluated only when JVM assertions are enabled. The check expects payload
        // type 1, the text kind that packStrings writes.
        assert(message.payloadType().toInt() == 1) { strings[4] }
        message.payload(payload)
        val request: fN = resolver.a(payload.text())
        try {
            output.a(packStrings(message.id(), strings[55], router.handleRequest(RequestDecoder.decode(request))))
        } catch (e: Throwable) {
            W7.i.c(e, strings[18] + message + strings[49] + e.message)
            output.a(packStrings(message.id(), strings[9], e.message ?: strings[5]))
        }
    }

    /**
     * The payload text is treated as a path. Text starting with the prefix entry is parsed as
     * inline MIME content; if parsing yields null, empty bytes are sent with a fixed content type.
     * Any other text is loaded as a classpath resource.
     */
    private fun toResponse(message: PumpChannel): MessageBuffer {
        val path = Payload().also { message.payload(it) }.text()
        return if (path.startsWith(strings[34])) {
            val content = MimeContent.parse(path)
            if (content != null) packBytes(message.id(), content.contentType(), content.bytes()) else packBytes(
                message.id(), strings[29], ByteArray(
                    0
                )
            )
        } else {
            // getResourceAsStream resolves the path against CoroutineLauncher's class and returns
            // null when the resource does not exist. use closes the stream after reading.
            val bytes = CoroutineLauncher::class.java.getResourceAsStream(path)?.use { it.readAllBytes() }
            if (bytes == null) {
                // A missing resource is still answered under the request's id, with an empty
                // content type and no bytes, so the requester is not left waiting.
                packBytes(message.id(), "", ByteArray(0))
            } else packBytes(message.id(), contentTypeOf(path), bytes)
        }
    }

    /**
     * The lookup key is the text after the last dot, so "dir/file.ext" gives "ext". A path without
     * a dot yields the whole path, which normally falls to the default entry.
     */
    private fun contentTypeOf(path: String): String {
        return when (path.substringAfterLast('.')) {
            strings[37] -> strings[10]
            strings[14] -> strings[54]
            else -> strings[0]
        }
    }

    /**
     * The second line of [text] holds the arguments, separated by [delimiter].
     */
    private fun setupDelimited(text: String, router: CommandRouter) {
        // Destructuring needs at least two lines; text without a newline throws
        // IndexOutOfBoundsException. Lines after the second are ignored, and the first is not
        // used.
        val (first, second) = text.split("\n")
        forwardArgs(second.split(delimiter), router)
    }

    @JvmStatic
    fun packStrings(id: String, method: String, text: String): MessageBuffer {
        // Each string is written to the builder before any table starts, and the resulting offsets
        // are then referenced. The payload table is ended before the channel table begins.
        val c = mg()
        val idOffset = c.a(id)
        val methodOffset = c.a(method)
        val textOffset = c.a(text)
        Payload.startPayload(c)
        Payload.addText(c, textOffset)
        val payloadOffset = Payload.endPayload(c)
        PumpChannel.startPumpChannel(c)
        PumpChannel.addId(c, idOffset)
        PumpChannel.addMethod(c, methodOffset)
        // Type 1 marks the payload as the text Payload table, which handleFailure asserts before
        // reading.
        PumpChannel.addPayloadType(c, 1.toByte())
        PumpChannel.addPayload(c, payloadOffset)
        c.g(PumpChannel.endPumpChannel(c))
        return MessageBuffer(c.f())
    }

    @JvmStatic
    fun packBytes(id: String, contentType: String, data: ByteArray): MessageBuffer {
        val c = mg()
        val contentTypeOffset = c.a(contentType)
        val dataOffset = c.a(data)
        Header.startHeader(c)
        Header.addContentType(c, contentTypeOffset)
        Header.addData(c, dataOffset)
        val headerOffset = Header.endHeader(c)
        // The id and method strings are created after the header is ended but before the channel
        // table starts, since a table cannot be open while strings are added.
        val idOffset = c.a(id)
        val methodOffset = c.a(strings[55])
        PumpChannel.startPumpChannel(c)
        PumpChannel.addId(c, idOffset)
        PumpChannel.addMethod(c, methodOffset)
        // Type 2 tells the receiver that the payload is a Header rather than a text Payload.
        PumpChannel.addPayloadType(c, 2.toByte())
        PumpChannel.addPayload(c, headerOffset)
        c.g(PumpChannel.endPumpChannel(c))
        return MessageBuffer(c.f())
    }

    /**
     * Keeps the arguments that pass the filter. When at most one remains and the raw list lacks
     * the flag entry, it emits a fixed message on the router's response stream. Otherwise it opens
     * every kept argument after the first; for example, three kept arguments give two openUrl
     * calls.
     */
    private fun forwardArgs(list: List<String>, router: CommandRouter) {
        val filtered = list.filter { it.isNotEmpty() && it != strings[38] && !it.startsWith("") }
        if (filtered.size <= 1 && !list.contains(strings[11])) {
            router.responses().emit(packStrings(strings[25], strings[58], ""))
        } else {
            filtered.drop(1).forEach {
                router.openUrl(it.replace("", ""))
            }
        }
    }

    /**
     * Any string shorter than two characters gets an extra XOR on its first character before
     * decode. An empty string would throw, because index 0 is still accessed.
     */
    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x14).toChar()
        }
        return cs
    }

    /**
     * Each character is XORed with the key combined with a value chosen by index % 7. For example,
     * index 8 uses the value for position 1. The result is interned.
     */
    private fun decode(key: Int, cs: CharArray): String {
        var index = 0
        val length = cs.size
        while (true) {
            if (length <= index) {
                return String(cs).intern()
            }
            cs[index] = (cs[index].code xor (key xor when (index % 7) {
                0 -> 91
                1 -> 8
                2 -> 16
                3 -> 112
                4 -> 38
                5 -> 113
                else -> 20
            })).toChar()
            index++
        }
    }

    /**
     * Creates a pump over a channel that buffers up to 100 messages.
     *
     * @param router the router whose streams feed the channel, or null for a pump without one
     */
    @JvmStatic
    fun create(router: CommandRouter?): NativePump {
        val dt: DT<MessageBuffer> = DW.a(100)
        // With a router, resource requests and events are turned into messages and pushed into the
        // same channel that the pump returns. With null, nothing from this code feeds the channel.
        router?.apply {
            resourceRequests().subscribe { dt.a(toResponse(it)) }
            events().subscribe { dt.a(toResponseFromPair(it)) }
        }
        return NativePump(router, dt)
    }

    /**
     * Builds and starts the application services. When the instance guard reports true,
     * only a pump without a router is returned.
     */
    @JvmStatic
    fun start(options: LaunchOptions): NativePump {
        // The core services are built first, because the instance guard needs the settings.
        // Handlers, plugins and the router are built only after the guard check passes.
        val filter = CompositeFilter(NotBlockedFilter(), NotExcludedFilter())
        val settings = SettingsStore(FileUtils.resolve(AppDirectories.configDirectory(), strings[40]))
        val tools = ToolRegistry()
        val networkSettings = NetworkSettings(settings)
        val itemId = ItemId()
        val notifications = NotificationCenter.create(itemId)
        val statusTracker = StatusTracker(settings, notifications)
        val scheduler = RefreshScheduler()
        val connectivity = ConnectivityMonitor(scheduler, settings)
        val apiClient = ApiClient.instance()
        val feed = FeedClient(apiClient, networkSettings.clientConfig(), scheduler, settings)
        val downloads = DownloadManager(networkSettings.downloadConfig(), settings, scheduler)
        val feedUpdates = FeedUpdates(feed)
        val taskQueue = TaskQueue(scheduler)
        val toolManager = DefaultToolManager(statusTracker, feedUpdates, settings, tools, downloads)
        val statistics = UsageStatistics()
        statistics.initialize()
        val reporter = StatisticsReporter(feed, settings, statistics, strings[63])
        val updateService = UpdateService(
            feed, toolManager, statusTracker, notifications, scheduler, taskQueue,
            settings, statistics, downloads, reporter, itemId,
        )
        val file = FileUtils.resolve(AppDataPaths.dataDirectory(), strings[27])
        val guard = SingleInstanceGuard.create(options, file)
        try {
            // If the check itself throws, the failure is logged and startup continues as if no
            // other instance were running.
            if (guard.isAnotherInstanceRunning(settings)) {
                W7.i.b(strings[50])
                // A second instance returns a pump with no router, so the plugin, catalog and
                // router setup below never runs.
                return create(null)
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[36])
        }
        val activationHandler = guard.createActivationHandler(tools)
        val plugins = DefaultPluginRegistry()
        val pluginSource = PluginSource(tools)
        val pluginLoader = PluginLoader(plugins, pluginSource)
        val installHandler = InstallRequestHandler(settings, pluginSource, pluginLoader)
        val projects = DefaultProjectStore()
        val handlers = listOf<RequestHandler>(
            activationHandler,
            installHandler,
            ProjectsRequestHandler(projects, toolManager),
            ToolStateHandler(tools, toolManager, scheduler),
            ToolActionHandler(toolManager) { _, _ -> },
        )
        val projectIndex = ProjectIndex(tools, projects)
        val contributors = listOf<Contributor>(
            ToolsContributor(tools),
            DefaultContributor(),
            PluginContributor(settings, pluginSource, pluginLoader),
            RegistryContributor(plugins),
        )
        val defaultSource = DefaultDistributionSource(DistributionFeed())
        // A settings flag decides whether a local source, backed by the tool manager, is added
        // after the default distribution source.
        val sources = if (Settings2.extraSourceEnabled()) {
            listOf<DistributionSource>(defaultSource, LocalDistributionSource(toolManager))
        } else {
            listOf<DistributionSource>(defaultSource)
        }
        val distributions = DistributionManager(sources, settings)
        val statusCollector = StatusCollector(settings, tools, projects, connectivity)
        val catalog = DefaultCatalog(plugins, toolManager, feed, statusCollector, filter, distributions, contributors)
        val viewState = ViewState()
        catalog.changes().subscribe { }
        settings.changes().subscribe { }
        val installs = InstallCoordinator(toolManager, feed, catalog, distributions, tools, connectivity)
        val model = ToolboxModel(
            installs, filter, toolManager, feed, distributions, plugins, notifications, scheduler,
            taskQueue, tools, settings, updateService, activationHandler, handlers, projectIndex,
            contributors, downloads,
        )
        PluginInstallWatcher(plugins, installHandler, tools, settings, installs)
        installs.events().subscribe { }
        scheduler.ticks().subscribe { }
        val backgroundUpdater = BackgroundUpdater(
            apiClient, settings, scheduler, listOf<Refreshable>(updateService, model), notifications,
        )
        val updateNotifier = UpdateNotifier(model, backgroundUpdater, settings, connectivity, notifications)
        (CoroutineLauncher::launch)({ })
        val router = CommandRouter(
            model, viewState, taskQueue, updateNotifier, connectivity, networkSettings, distributions,
            guard, scheduler, updateService, backgroundUpdater, downloads, settings, itemId, options,
        )
        // The pump is created once the router exists, so the router's streams are subscribed
        // before the tray and the arguments can trigger any traffic.
        val pump = create(router)
        setupTrayItem(itemId, router)
        CoroutineLauncher.launch { }
        PeriodicTasks(updateService, settings, model, scheduler, taskQueue, catalog, installs, { })
        connectivity.statusChanges().subscribe { }
        settings.changes().subscribe { }
        itemId.primaryActions().subscribe { }
        itemId.secondaryActions().subscribe { }
        // Command-line arguments go through forwardArgs, the same path as delimited argument
        // messages.
        if (options.arguments().isNotEmpty()) {
            W7.i.b(strings[2] + options.arguments().joinToString())
            forwardArgs(options.arguments().toList(), router)
        }
        // The profiler is finished only after the tray, subscriptions and arguments are handled,
        // so its measurement covers all of startup.
        StartupProfiler.finish()
        return pump
    }

    /**
     * Returns at once when the tray is disabled. The first menu item emits a primary action, and
     * the second deactivates the router.
     */
    private fun setupTrayItem(itemId: ItemId, router: CommandRouter) {
        if (!Settings2.trayEnabled()) return
        try {
            val menuItems = listOf(
                StatusNotifierItem.MenuItem(
                    strings[26],
                    StatusNotifierItemMenuItemListener { itemId.primaryActions().emit(Unit) },
                ),
                StatusNotifierItem.MenuItem(
                    strings[35],
                    StatusNotifierItemMenuItemListener { router.deactivate() },
                ),
            )
            // Icons are loaded for six square sizes. Each resource name is a prefix entry, then
            // the size, then a suffix entry.
            val icons = arrayOf(16, 22, 24, 32, 48, 64).map {
                WW.a(it, it, CommandRouter::class.java.getResourceAsStream(buildString {
                    append(strings[41])
                    append(it)
                    append(strings[8])
                }))
            }
            try {
                val item = StatusNotifierItem(
                    strings[17],
                    strings[22],
                    IStatusNotifierItem.Category.ApplicationStatus,
                    icons,
                    menuItems,
                )
                // Activating the item itself, as opposed to a menu entry, emits a secondary
                // action.
                item.a(StatusNotifierListener { itemId.secondaryActions().emit(Unit) })
                W7.i.b(strings[3] + item)
            } catch (e: Throwable) {
                W7.i.b(e, strings[44])
                // Only a failure while creating the item is reported on trayFailures. A failure
                // while building the menu or icons reaches the outer catch and is only logged.
                itemId.trayFailures().emit(Unit)
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[48])
        }
    }

    // Decodes the string table.
    init {
        // The table has 65 slots, filled in order by i, which must match the number of encoded
        // segments.
        val table = arrayOfNulls<String>(65)
        var i = 0
        var s = ""
        var length = s.length
        var c = '\t'
        var pos = -1
        // A character whose code gives the segment's length precedes each segment. The first
        // source is read with key 64. When it runs out, the loop switches to the second source
        // with key 32 and stage 0, and it stops once that source is exhausted.
        label@ while (true) {
            var key = 64
            pos++
            var part = s.substring(pos, pos + c.code)
            var stage = -1
            while (true) {
                val decoded = decode(key, prepareChars(part))
                if (stage == 0) {
                    table[i++] = decoded
                    pos += c.code
                    if (pos >= length) {
                        break@label
                    }
                    c = s[pos]
                } else {
                    table[i++] = decoded
                    pos += c.code
                    if (pos < length) {
                        c = s[pos]
                        continue@label
                    }
                    s = ""
                    length = s.length
                    c = '\t'
                    pos = -1
                }
                key = 32
                pos++
                part = s.substring(pos, pos + c.code)
                stage = 0
            }
        }
        // The unchecked cast assumes every slot was filled. Any slot left null would only surface
        // later as a null String.
        @Suppress("UNCHECKED_CAST")
        val decodedTable = table as Array<String>
        strings = decodedTable
        resolver = dv()
        // delimiter is built after strings is assigned, because it reads a table entry.
        delimiter = Regex(strings[62])
    }
}
