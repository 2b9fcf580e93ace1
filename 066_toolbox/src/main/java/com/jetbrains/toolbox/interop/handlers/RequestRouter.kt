/*
 * Routes incoming FlatBuffers `Message` requests to actions on a `RequestContext`, builds the
 * FlatBuffers replies that go back over a `Response` channel, and wires together the application's
 * object graph at startup. Request handling switches on the message type string and either acts on
 * the context, runs a background task, serves a resource or parses command-line style text.
 * Replies come from two builders: one with a text body (body type 1) and one with a binary body
 * plus MIME type (body type 2). `startApp` builds every service, opens the response channel
 * through `openChannel`, installs the Linux tray icon and then processes any launch arguments. All
 * literal strings come from the `strings` table, decoded once when the object initializes.
 */
package com.jetbrains.toolbox.interop.handlers

import c.a.Cv
import com.google.flatbuffers.FlatBufferBuilder
import com.jetbrains.toolbox.AccountChecker
import com.jetbrains.toolbox.AccountService
import com.jetbrains.toolbox.AppDirectories
import com.jetbrains.toolbox.AuthManager
import com.jetbrains.toolbox.BackgroundWorker
import com.jetbrains.toolbox.CertImporter
import com.jetbrains.toolbox.Collector
import com.jetbrains.toolbox.CommandDispatcher
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineProcessor
import com.jetbrains.toolbox.CompositePlatformInfo
import com.jetbrains.toolbox.CurrentPlatform
import com.jetbrains.toolbox.DeepLinkHandler
import com.jetbrains.toolbox.DeepLinkRouter
import com.jetbrains.toolbox.EmbeddedResources
import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.FallbackPlatformInfo
import com.jetbrains.toolbox.FeatureRouter
import com.jetbrains.toolbox.FileUtil
import com.jetbrains.toolbox.IdleWatcher
import com.jetbrains.toolbox.JsonRequest
import com.jetbrains.toolbox.JsonSupport
import com.jetbrains.toolbox.KeychainManager
import com.jetbrains.toolbox.LifecycleParticipant
import com.jetbrains.toolbox.LinuxDeepLink
import com.jetbrains.toolbox.LockFile
import com.jetbrains.toolbox.LoginHandler
import com.jetbrains.toolbox.Messenger
import com.jetbrains.toolbox.MorpheusManager
import com.jetbrains.toolbox.NetworkManager
import com.jetbrains.toolbox.NotificationChannel
import com.jetbrains.toolbox.NotificationManager
import com.jetbrains.toolbox.PlatformSocket
import com.jetbrains.toolbox.PopupChain
import com.jetbrains.toolbox.PopupChannel
import com.jetbrains.toolbox.PopupFactory
import com.jetbrains.toolbox.PopupProvider
import com.jetbrains.toolbox.ProductManager
import com.jetbrains.toolbox.ProductPopupProvider
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.PushEvent
import com.jetbrains.toolbox.RequestContext
import com.jetbrains.toolbox.ResourceService
import com.jetbrains.toolbox.RpcManager
import com.jetbrains.toolbox.RpcRouter
import com.jetbrains.toolbox.RuntimeFlags
import com.jetbrains.toolbox.ServerHandler
import com.jetbrains.toolbox.ServerReceiver
import com.jetbrains.toolbox.SessionManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StartupTracker
import com.jetbrains.toolbox.StateStore
import com.jetbrains.toolbox.SystemPaths
import com.jetbrains.toolbox.SystemPlatformInfo
import com.jetbrains.toolbox.TaskDispatcher
import com.jetbrains.toolbox.ToolboxApp
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.UiController
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UtilityManager
import com.jetbrains.toolbox.WindowService
import com.jetbrains.toolbox.i18n
import com.jetbrains.toolbox.server.LocalServer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.Wx
import org.tinylog.kotlin.Logger
import protocol.BinaryBody
import protocol.Message
import protocol.TextBody

object RequestRouter {

    /**
     * Filled once at object initialization and read by index everywhere else, so every index used
     * below must stay within the 66 slots the decoder fills.
     */
    private val strings: Array<String> = buildStringTable()
    /**
     * Must stay below `strings`, because object properties initialize in declaration order and
     * reading the table earlier would hit an uninitialized field.
     */
    private val messageRegex: Regex = Regex(strings[31])

    // Decodes the embedded string table: two blobs of length-prefixed chunks, each with its own key
    private fun buildStringTable(): Array<String> {
        // The unchecked cast at the end assumes all 66 slots get filled, so the two blobs together
        // must hold exactly that many chunks.
        val result = arrayOfNulls<String>(66)
        var idx = 0
        var data = ""
        var length = data.length
        // The first chunk's length and the key are set here. Each later chunk's length is read
        // from the character just after the previous chunk.
        var chunkLen = 11
        var offset = -1
        var key = 28
        var secondPart = false
        // Each pass skips the length character, decodes `chunkLen` characters with the current
        // key, then advances past them.
        while (true) {
            offset++
            val chunk = data.substring(offset, offset + chunkLen)
            result[idx++] = xorString(key, splitChars(chunk))
            offset += chunkLen
            // While data remains in the current blob, the character at `offset` gives the next
            // chunk's length and the loop repeats.
            if (offset < length) {
                chunkLen = data[offset].code
                continue
            }
            // The loop ends only when the second blob runs out. The first time a blob runs out,
            // the decoder switches to the second blob.
            if (secondPart) {
                break
            }
            // The second blob starts with its own first-chunk length and key. Indices continue
            // from where the first blob stopped, so its strings follow the first blob's in the
            // table.
            data = ""
            length = data.length
            chunkLen = 8
            offset = -1
            key = 7
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Builds a text-bodied message with an empty id, carrying the push event's payload as its
     * text.
     */
    private fun pathResponse(l: PushEvent): Response {
        return createErrorResponse("", strings[27], l.payload())
    }

    /**
     * Dispatches on the request type. The background, message and resource branches return early.
     * Activate, open, minimize and quit fall through to the id check below, as does a null or
     * unmatched type.
     */
    suspend fun handleRequest(channel: Channel<Response>, req: Message, api: RequestContext) {
        Session.tag()
        val type = req.type()
        if (type != null) {
            when (type) {
                strings[39] -> api.activate()
                // The whole request is handed to `BackgroundRequestTask` under `withContext`, so
                // this call suspends until that task finishes.
                strings[24] -> {
                    withContext(Cv.c(), BackgroundRequestTask(channel, req, api, null))
                    return
                }
                strings[61] -> {
                    val path = TextBody()
                    req.body(path)
                    api.open(path.text())
                }
                // The text body is parsed as a newline-separated message and turned into launch
                // arguments by `handleMessage`.
                strings[35] -> {
                    val path = TextBody()
                    req.body(path)
                    handleMessage(path.text(), api)
                    return
                }
                strings[3] -> api.minimize()
                // `resolveResource` always yields a response, even for a missing resource, so the
                // requester always gets a reply on the channel.
                strings[10] -> {
                    channel.send(resolveResource(req))
                    return
                }
                strings[7] -> api.quit()
            }
        }
        // Only ids ending in the table suffix lead to a reply here: an error-typed text message
        // carrying the caught exception's message, or a fallback string when that message is null.
        val reqIdStr = req.id()
        if (reqIdStr.endsWith(strings[5])) {
            try {
                req.id()
                throw IllegalStateException(strings[40] + req)
            } catch (e: Throwable) {
                Logger.c(e, strings[53] + req + strings[60] + e.message)
                val reqId = req.id()
                val errorMessage = e.message ?: strings[48]
                channel.send(
                    createErrorResponse(
                        reqId,
                        strings[0],
                        errorMessage
                    )
                )
            }
        }
    }

    /**
     * Despite the name, this is the general text-body builder. `handleRequestSafely` also uses it
     * to send successful call results, with a different type string.
     */
    fun createErrorResponse(requestId: String, errorType: String, message: String): Response {
        // FlatBuffers cannot create strings while a table is open, so all three strings are
        // written before `TextBody` starts, and the body table is finished before `Message`
        // starts.
        val builder = FlatBufferBuilder()
        val requestIdStr = builder.createString(requestId)
        val errorTypeStr = builder.createString(errorType)
        val messageStr = builder.createString(message)
        TextBody.startTextBody(builder)
        TextBody.addText(builder, messageStr)
        val errorResponseOffset = TextBody.endTextBody(builder)
        Message.startMessage(builder)
        Message.addId(builder, requestIdStr)
        Message.addType(builder, errorTypeStr)
        // Body type 1 pairs with `TextBody`, the same value `handleRequestSafely` checks for
        // before reading a text body.
        Message.addBodyType(builder, 1.toByte())
        Message.addBody(builder, errorResponseOffset)
        builder.finish(Message.endMessage(builder))
        val buf = builder.sizedByteArray()
        return Response(buf)
    }

    /**
     * Builds a binary-bodied message whose type is fixed by the table. Callers choose only the id,
     * MIME type and bytes. An empty byte array still gives a valid message.
     */
    fun createResponse(requestId: String, mimeType: String, data: ByteArray): Response {
        Session.tag()
        val builder = FlatBufferBuilder()
        val mimeTypeStr = builder.createString(mimeType)
        val dataArray = builder.createByteVector(data)
        BinaryBody.startBinaryBody(builder)
        BinaryBody.addMimeType(builder, mimeTypeStr)
        BinaryBody.addData(builder, dataArray)
        val responseBodyOffset = BinaryBody.endBinaryBody(builder)
        // These strings are created after `BinaryBody` ends and before `Message` starts, keeping
        // every nested object outside any open table.
        val requestIdStr = builder.createString(requestId)
        val responseTypeStr = builder.createString(strings[32])
        Message.startMessage(builder)
        Message.addId(builder, requestIdStr)
        Message.addType(builder, responseTypeStr)
        // Body type 2 marks the body as `BinaryBody`, which receivers must use to read the MIME
        // type and data.
        Message.addBodyType(builder, 2.toByte())
        Message.addBody(builder, responseBodyOffset)
        builder.finish(Message.endMessage(builder))
        val buf = builder.sizedByteArray()
        val response = Response(buf)
        // The session tag is reset only when the request mode is nonzero. The response is built
        // before this, so the reset does not affect it.
        if (JsonRequest.mode() != 0) {
            Session.setTag("")
        }
        return response
    }

    /**
     * Looks up the path from the text body in one of two places and answers with bytes or an empty
     * body. It never returns without a response.
     */
    private fun resolveResource(req: Message): Response {
        val body = TextBody()
        req.body(body)

        val path = body.text()
        val response: Response

        // Paths with the table prefix are served from `EmbeddedResources`. A miss gives an empty
        // body with a fixed MIME type from the table.
        if (path.startsWith(strings[41])) {
            val resource = EmbeddedResources.find(path)
            response = if (resource != null) {
                createResponse(req.id(), resource.mimeType(), resource.bytes())
            } else {
                createResponse(req.id(), strings[9], ByteArray(0))
            }
        } else {
            // `Class.getResourceAsStream` resolves a path without a leading slash relative to
            // `ToolboxApp`'s package. `use` closes the stream after reading. A missing resource
            // gives an empty MIME type and empty bytes.
            val bytes = ToolboxApp::class.java.getResourceAsStream(path)?.use { it.readAllBytes() }
            response = if (bytes != null) {
                createResponse(req.id(), mimeTypeOf(path), bytes)
            } else {
                createResponse(req.id(), "", ByteArray(0))
            }
        }
        return response
    }

    private fun mimeTypeOf(url: String): String {
        // `substringAfterLast` returns the whole string when there is no dot. For example, a path
        // with no dot fails both extension checks and gets the default type.
        val ext = url.substringAfterLast('.')
        return when (ext) {
            strings[33] -> strings[51]
            strings[38] -> strings[62]
            else -> strings[30]
        }
    }

    /**
     * Expects a text body holding JSON for a `JsonRequest`. It replies with the call result, or
     * with an error-typed message if the call throws.
     */
    private suspend fun handleRequestSafely(channel: Channel<Response>, req: Message, api: RequestContext) {
        val session = Session.tag()
        val body = TextBody()
        val isOneWay = req.bodyType() == 1.toByte()
        // Kotlin `assert` runs only when JVM assertions are enabled. Otherwise a non-text body is
        // read as text anyway.
        assert(isOneWay) { strings[55] }
        req.body(body)
        val rawJson = body.text()
        // A JSON parse failure is logged and the method returns without sending any reply.
        val parsed: JsonRequest? = try {
            JsonSupport.json().decodeFromString(JsonRequest.serializer(), rawJson)
        } catch (e: Throwable) {
            Logger.error(e, strings[54] + rawJson)
            null
        }
        if (parsed == null) {
            return
        }
        // The string `api.call` returns becomes the reply text. Any exception from the call or the
        // send is logged and answered with an error type from the table, using a fallback text
        // when the exception message is null.
        try {
            val requestId = req.id()
            val method = strings[37]
            val result = api.call(parsed)
            channel.send(createErrorResponse(requestId, method, result))
        } catch (e: Throwable) {
            Logger.c(
                e,
                strings[47] + req + strings[58] + e.message
            )
            val requestId = req.id()
            val errorType = strings[59]
            val errorMessage = e.message ?: strings[19]
            val n = createErrorResponse(
                requestId,
                errorType,
                errorMessage
            )
            channel.send(n)
        }
    }

    /**
     * The message must contain at least one newline, since the second line is read
     * unconditionally. Otherwise `lines[1]` throws `IndexOutOfBoundsException`. Only the second
     * line is used, split by `messageRegex` into arguments.
     */
    private suspend fun handleMessage(msg: String, api: RequestContext) {
        val lines = msg.split("\n")
        val firstLine = lines[0]
        val args = messageRegex.split(lines[1])
        handleArgs(args, api)
    }

    /**
     * Drops empty entries and table-listed arguments, then opens the remaining arguments through
     * the context.
     */
    private suspend fun handleArgs(args: List<String>, api: RequestContext) {
        val session = Session.tag()
        val userArgs = args.filter {
            it.isNotEmpty()
                    && it != strings[28]
                    && !it.startsWith("")
        }

        // With at most one remaining argument and no flag argument from the table, a fixed message
        // is sent on the context's response channel instead of opening anything.
        if (userArgs.size <= 1 && !args.contains(strings[56])) {
            val channel = api.responses()
            channel.send(
                createErrorResponse(
                    strings[6],
                    strings[43],
                    ""
                )
            )
            return
        }

        // The first remaining argument is skipped. For example, the arguments prog, x and y open
        // x, and then y too when the session tag is null.
        for (arg in userArgs.drop(1)) {
            api.open(arg.replace("", ""))
            // With a non-null session tag, only the first argument after the skipped one is
            // opened.
            if (session != null) {
                return
            }
        }
    }

    /**
     * Builds the services in dependency order, since each constructor takes ones created above it.
     * It returns the `Session` that owns the response channel.
     */
    fun startApp(commandLine: CommandLine): Session {
        val platformInfo = CompositePlatformInfo(SystemPlatformInfo(), FallbackPlatformInfo())
        val workDir = FileUtil.resolveFile(AppDirectories.getDataDir(), strings[63])
        val json = StateStore(workDir, commandLine.storeOptions())
        val settings = SettingsManager(FileUtil.resolveFile(AppDirectories.getDataDir(), strings[22]), json)
        val osType = CurrentPlatform()
        val windowService = WindowService(json)
        val uiApi = UiApi()
        val uiController = UiController.create(uiApi)
        val authManager = AuthManager(settings, uiController)
        val morpheusManager = MorpheusManager()
        val productManager = ProductManager(morpheusManager, settings)
        val sessionManager = SessionManager.instance()
        val dispatcher = TaskDispatcher()
        // The dispatcher is started before `Messenger`, `CommandDispatcher`, `UtilityManager` and
        // `RpcManager` receive it.
        dispatcher.start()
        val session = Session.tag()
        val messenger = Messenger(sessionManager, dispatcher, windowService.mainExecutor(), productManager, morpheusManager, settings)
        val updateManager = UpdateManager(windowService.ioExecutor(), settings, morpheusManager, json)
        val rpcRouter = RpcRouter(messenger)
        val notifyChannel = NotificationChannel(morpheusManager)
        val networkManager = NetworkManager(authManager, rpcRouter, settings, osType, productManager, updateManager)
        val localServer = LocalServer(networkManager, productManager, settings)
        val commandDispatcher = CommandDispatcher(messenger, settings, dispatcher, strings[25])
        val utilityManager = UtilityManager(
            messenger, networkManager, authManager, uiController,
            morpheusManager, notifyChannel, settings, dispatcher, updateManager, commandDispatcher, uiApi
        )
        val logMonitor = FileUtil.resolveFile(SystemPaths.baseDir(), strings[57])
        val cliParser = CommandLineProcessor.create(commandLine, logMonitor)
        // When the command line says to exit, a session with no context and no subscriptions is
        // returned. If the check itself throws, the error is only logged and full startup
        // continues.
        try {
            if (cliParser.shouldExit(settings)) {
                Logger.info(strings[20])
                return openChannel(null)
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[2])
        }
        val deepLinkService = cliParser.createHandler(osType, settings)
        val throttledChannel = EventHub()
        val linuxDeepLink = LinuxDeepLink(throttledChannel, osType)
        val lockFile = LockFile(settings, linuxDeepLink)
        val platformSocket = PlatformSocket()
        val deepLinkRouter: DeepLinkHandler = DeepLinkRouter(platformSocket, networkManager, localServer)
        val protocolHandler: DeepLinkHandler = ProtocolHandler(osType, networkManager, morpheusManager)
        val certImporter: DeepLinkHandler = CertImporter(networkManager, ShowUiCoroutine(uiApi, null))
        // Deep-link handlers are listed in this order, starting with the handler built from the
        // command line.
        val deepLinkChain = listOf<DeepLinkHandler>(deepLinkService, lockFile, deepLinkRouter, protocolHandler, certImporter)
        val accountChecker = AccountChecker(osType, platformSocket)
        val featureRouter = FeatureRouter(osType, localServer)
        val keychainManager = KeychainManager()
        val notificationManager = NotificationManager(settings, linuxDeepLink)
        val loginHandler = LoginHandler(throttledChannel)
        val collectorList = listOf<Collector>(featureRouter, keychainManager, notificationManager, loginHandler)
        val popupChannel = PopupChannel(PopupFactory())
        // `ProductPopupProvider` is added after the base popup channel only when the runtime flag
        // is set.
        val prodChain = if (RuntimeFlags.popupProductsEnabled()) {
            listOf<PopupProvider>(popupChannel, ProductPopupProvider(networkManager))
        } else {
            listOf<PopupProvider>(popupChannel)
        }
        val popupChainWithProd = PopupChain(prodChain, settings)
        val resourceService = ResourceService(settings, osType, platformSocket, networkManager, productManager)
        val accountService = AccountService()
        settings.changes().subscribe(NotifyChangeCoroutine(popupChainWithProd, null))
        val serverHandler = ServerHandler(
            productManager,
            resourceService,
            platformInfo,
            networkManager,
            messenger,
            popupChainWithProd,
            throttledChannel,
            uiController,
            morpheusManager,
            notifyChannel,
            osType,
            settings,
            json,
            utilityManager,
            deepLinkService,
            deepLinkChain,
            accountChecker,
            collectorList,
            updateManager
        )
        serverHandler.updates().subscribe(SettingsCoroutine(prodChain, throttledChannel, popupChainWithProd, accountService, null))
        val serverReceiver = ServerReceiver(throttledChannel, lockFile, osType, settings, serverHandler)
        serverHandler.updates().subscribe(ChannelCoroutine(uiController, serverHandler, null))
        morpheusManager.events().subscribe(NotifyCoroutine(uiController, null))
        val rpcManager = RpcManager(
            sessionManager, dispatcher, settings, morpheusManager,
            listOf<LifecycleParticipant>(utilityManager, serverHandler), uiController
        )
        val przdWorker = BackgroundWorker(serverHandler, rpcManager, settings, productManager, uiController)
        val context = RequestContext(
            serverHandler, accountService, notifyChannel, przdWorker, productManager,
            windowService, popupChainWithProd, cliParser, morpheusManager, utilityManager, rpcManager,
            updateManager, settings, json, uiApi, commandLine
        )
        // The channel is opened before the tray setup and the later subscriptions, so events
        // forwarded through the context already have a channel to go to.
        val appResult = openChannel(context)
        setupTrayMenu(uiApi, context)
        ToolboxApp.onStart(StartupCoroutine(messenger, networkManager, serverHandler, settings, json, null))
        IdleWatcher(utilityManager, settings, serverHandler, morpheusManager, notifyChannel, throttledChannel, IdleCallback)
        productManager.updates().subscribe(ErrorCoroutine(uiController, uiApi, messenger, null))
        settings.changes().subscribe(UpdateCoroutine(cliParser, settings, updateManager, authManager, networkManager, serverHandler, null))
        uiApi.readyEvents().subscribe(ReadyCoroutine(serverHandler, updateManager, null))
        uiApi.themeEvents().subscribe(ThemeCoroutine(updateManager, null))
        val args = commandLine.arguments()
        if (args.isNotEmpty()) {
            Logger.info(strings[8] + commandLine.arguments().joinToString())
            // `runBlocking` holds startup here until the launch arguments have been processed, so
            // `StartupTracker.complete` runs only afterwards.
            runBlocking(ArgsCoroutine(commandLine, context, null))
        }
        StartupTracker.complete()
        // The request counter is incremented only when a session tag was present at startup.
        session?.let {
            var count = JsonRequest.counter()
            count++
            JsonRequest.setCounter(count)
        }
        return appResult
    }

    /**
     * Does nothing on other platforms. Any failure is logged, so tray problems never stop startup.
     */
    private fun setupTrayMenu(uiApi: UiApi, api: RequestContext) {
        val session = Session.tag()
        if (RuntimeFlags.isLinux()) {
            try {
                val menuItems = listOf(
                    StatusNotifierItem.MenuItem(i18n.tr(strings[12]), UiMenuItemListener(uiApi)),
                    StatusNotifierItem.MenuItem(i18n.tr(strings[34]), ApiMenuItemListener(api)),
                )
                // One icon is loaded per size from a path built as prefix, size and suffix. For
                // example, size 24 reads the prefix followed by 24 and the suffix.
                val iconSizes = arrayOf(16, 22, 24, 32, 48, 64)
                val icons = iconSizes.map { size ->
                    val resourcePath = "${strings[64]}${size}${strings[14]}"
                    val resource = RequestContext::class.java.getResourceAsStream(resourcePath)
                    Wx.a(size, size, resource)
                }
                // Failures while creating or registering the tray item go to `TrayErrorCoroutine`
                // through `runBlocking`. Failures in building menu items or icons are caught by
                // the outer handler.
                try {
                    val categories = IStatusNotifierItem.Category.ApplicationStatus
                    StatusNotifierItem(strings[44], strings[1], categories, icons, menuItems).apply {
                        a(TrayActivationListener(uiApi))
                        Logger.info(strings[45] + this)
                    }
                } catch (e: Throwable) {
                    runBlocking(TrayErrorCoroutine(e, uiApi, null))
                }
            } catch (e: Throwable) {
                Logger.error(e, strings[36])
            }
        }
    }

    /**
     * Every session gets its own channel. Only a non-null context gets its events and states
     * forwarded into it.
     */
    fun openChannel(api: RequestContext?): Session {
        // With a capacity of 100, `send` suspends once 100 responses are waiting unread.
        val channel = Channel<Response>(100)
        api?.let {
            it.events().subscribe(EventForwardCoroutine(channel, null))
            it.states().subscribe(StateForwardCoroutine(channel, null))
        }
        return Session(api, channel)
    }

    /**
     * Public entry point that builds the push-event reply through `pathResponse`.
     */
    fun getResponse(l: PushEvent): Response {
        return pathResponse(l)
    }

    private fun splitChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk is first XORed with 24, and then gets the regular per-position XOR
        // in `xorString`. An empty chunk would throw on `chars[0]`.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 24).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with `i` combined with a mask chosen by its position modulo 7. For
     * example, index 9 gives 9 % 7 = 2, so it uses `i xor 101`.
     */
    private fun xorString(i: Int, cs: CharArray): String {
        for (i2 in cs.indices) {
            val key = when (i2 % 7) {
                0 -> 26
                1 -> 123
                2 -> 101
                3 -> 8
                4 -> 109
                5 -> 76
                else -> 24
            }
            cs[i2] = (cs[i2].code xor (i xor key)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(cs).intern()
    }
}
