/*
 * Answers requests from a native GUI helper and builds the tray icon and the application's object
 * graph. Incoming envelopes go through handleRequest, which either calls a CommandDispatcher
 * method, runs a checked text request and replies, splits a command-line text into arguments, or
 * posts a resource lookup. Every reply is an Envelope built by buildTextMessage (payload type 1)
 * or buildBinaryMessage (payload type 2), and each request reply reuses the request's id.
 * initialize must run first: it wires the services, returns the NativePumpHost whose channel
 * carries the replies, and installs the tray icon.
 */
package com.jetbrains.toolbox.interop.nativegui

import protocol.BinaryPayload
import protocol.Envelope
import protocol.TextPayload

import b.a.a.DT
import b.a.a.DW

import com.a.a.c.dv
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.ItemList
import com.jetbrains.toolbox.AppContext
import com.jetbrains.toolbox.StateRepository
import com.jetbrains.toolbox.EntryFilter
import com.jetbrains.toolbox.AllOfFilter
import com.jetbrains.toolbox.BlocklistFilter
import com.jetbrains.toolbox.ReservedNameFilter
import com.jetbrains.toolbox.ActionHandlerBase
import com.jetbrains.toolbox.FileActionHandler
import com.jetbrains.toolbox.ScriptInstaller
import com.jetbrains.toolbox.PluginInstaller
import com.jetbrains.toolbox.ItemInstaller
import com.jetbrains.toolbox.SignatureCache
import com.jetbrains.toolbox.ActionManager
import com.jetbrains.toolbox.SizeTracker
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.AbstractLocalStore
import com.jetbrains.toolbox.LocalFileStore
import com.jetbrains.toolbox.CommandLineArgs
import com.jetbrains.toolbox.EntryListProvider
import com.jetbrains.toolbox.PlatformSourceSelector
import com.jetbrains.toolbox.UpdateChecker
import com.jetbrains.toolbox.Downloader
import com.jetbrains.toolbox.Repository
import com.jetbrains.toolbox.ToolboxDirectory
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.ConfigManager
import com.jetbrains.toolbox.DeepLinkHandler
import com.jetbrains.toolbox.NodeCodec
import com.jetbrains.toolbox.ConfigBuilder
import com.jetbrains.toolbox.ToolboxInstallManager
import com.jetbrains.toolbox.FileOperations
import com.jetbrains.toolbox.ChannelStore
import com.jetbrains.toolbox.ByteContent
import com.jetbrains.toolbox.StandardInstaller
import com.jetbrains.toolbox.SessionManager
import com.jetbrains.toolbox.XmlFactories
import com.jetbrains.toolbox.ToolboxLocalEntriesProvider
import com.jetbrains.toolbox.ItemsManager
import com.jetbrains.toolbox.ItemPathResolver
import com.jetbrains.toolbox.ItemDescriptorProvider
import com.jetbrains.toolbox.ProcessUtils
import com.jetbrains.toolbox.RequestOptions
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.AbstractPackageHandler
import com.jetbrains.toolbox.Validator
import com.jetbrains.toolbox.ChainVerifier
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.ActionFacade
import com.jetbrains.toolbox.Installer2
import com.jetbrains.toolbox.SessionManager2
import com.jetbrains.toolbox.Updater
import com.jetbrains.toolbox.FileUtils2
import com.jetbrains.toolbox.Launcher
import com.jetbrains.toolbox.DefaultSettingsProvider
import com.jetbrains.toolbox.CatalogRepository
import com.jetbrains.toolbox.SessionHandler
import com.jetbrains.toolbox.CommandDispatcher
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.DescriptorProvider

import java.io.InputStream

import kotlin.b.sF
import kotlin.b.sU

import org.freedesktop.IStatusNotifierItem.Category
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItem.MenuItem
import org.freedesktop.WW
import org.tinylog.a.W7

/**
 * Holds no mutable state of its own; the decoded string table, parser and regex are fixed once the
 * object is initialized.
 */
object TrayHelper {

    /**
     * Must stay the first property: Kotlin initializes object properties in declaration order, and
     * pattern below reads this table, so moving it down would make that read fail.
     */
    private val strings: Array<String> = decodeStrings()
    /**
     * Shared parser used by handleRequestChecked to turn the request text into a node before it is
     * decoded.
     */
    private val parser = dv()
    /**
     * Separator that processText uses to split the body of a command-line text into arguments.
     */
    private val pattern: Regex = Regex(strings[19])

    /**
     * Treats the text payload as a resource path and always answers with a binary message under
     * the request's id, even when nothing is found.
     */
    private fun readRequest(envelope: Envelope): NativeMessage {
        val payload = TextPayload()
        envelope.payload(payload)
        val uri = payload.text()

        // The return inside let leaves readRequest itself, so the if expression below is the
        // method's result.
        strings[40].let { assetPrefix ->
            return if (uri.a(assetPrefix)) {
                // Paths accepted by uri.a with the prefix are looked up among installer assets
                // rather than class resources.
                val asset = ItemInstaller.findAsset(uri)
                if (asset != null) {
                    buildBinaryMessage(envelope.id(), asset.mimeType(), asset.content())
                } else {
                    // An unknown asset still gets a reply, with the fixed type strings[10] and no
                    // bytes, so the requester is not left waiting.
                    buildBinaryMessage(envelope.id(), strings[10], ByteArray(0))
                }
            } else {
                // Class.getResourceAsStream returns null when no resource has that path, which
                // leads to the empty reply below.
                val resourceStream = Launcher::class.java.getResourceAsStream(uri)
                val data = resourceStream?.readAllBytes()
                if (data != null) {
                    val mimeType = getMimeType(uri)
                    buildBinaryMessage(envelope.id(), mimeType, data)
                } else {
                    // Missing class resource: empty mime type and zero bytes, unlike the asset
                    // branch, which sets a type.
                    buildBinaryMessage(envelope.id(), "", ByteArray(0))
                }
            }
        }
    }

    /**
     * Picks one of two known mime types from the result of uri.c('.'); any other result, including
     * a path without a match, gets the default strings[32].
     */
    private fun getMimeType(uri: String): String {
        return when (uri.c('.')) {
            strings[18] -> strings[51]
            strings[45] -> strings[39]
            else -> strings[32]
        }
    }

    /**
     * Writes the header name into the node under key strings[36] before serializing it, so the
     * node passed in is changed for the caller too.
     */
    private fun buildHeaders(headers: Pair<String, fR>): NativeMessage {
        val node = headers.second
        // Set before serialize so the name is part of the sent text; the message goes out with an
        // empty id and command strings[56].
        node.a(strings[36], headers.first)
        val content = DeepLinkHandler.serialize(node)
        return buildTextMessage("", strings[56], content)
    }

    // Payload type 2 carries a mime type and raw bytes
    fun buildBinaryMessage(id: String, mimeType: String, data: ByteArray): NativeMessage {
        // Strings and the byte array are written first and only their offsets are kept, so the
        // payload and envelope sections below only take offsets.
        val builder = mg()
        val mimeTypeOffset = builder.a(mimeType)
        val dataOffset = builder.a(data)
        // The payload is finished and its offset kept before the envelope is started, since the
        // envelope refers to it.
        BinaryPayload.startBinaryPayload(builder)
        BinaryPayload.addMimeType(builder, mimeTypeOffset)
        BinaryPayload.addData(builder, dataOffset)
        val payloadOffset = BinaryPayload.endBinaryPayload(builder)
        // The id and command offsets are written after the payload ends and before the envelope
        // starts, never inside an open section.
        val idOffset = builder.a(id)
        val commandOffset = builder.a(strings[9])
        Envelope.startEnvelope(builder)
        Envelope.addId(builder, idOffset)
        Envelope.addCommand(builder, commandOffset)
        // The type byte tells the reader which payload class to read; handleRequestChecked asserts
        // type 1 before reading text.
        Envelope.addPayloadType(builder, 2.toByte())
        Envelope.addPayload(builder, payloadOffset)
        builder.g(Envelope.endEnvelope(builder))
        // builder.f() supplies the bytes wrapped as the outgoing message after g marks the
        // envelope as the root.
        return NativeMessage(builder.f())
    }

    // Payload type 1 carries a single text value
    fun buildTextMessage(id: String, command: String, text: String): NativeMessage {
        // Unlike the binary builder, all three strings are written before any section opens, then
        // the text payload, then the envelope.
        val builder = mg()
        val idOffset = builder.a(id)
        val commandOffset = builder.a(command)
        val textOffset = builder.a(text)
        TextPayload.startTextPayload(builder)
        TextPayload.addText(builder, textOffset)
        val payloadOffset = TextPayload.endTextPayload(builder)
        Envelope.startEnvelope(builder)
        Envelope.addId(builder, idOffset)
        Envelope.addCommand(builder, commandOffset)
        Envelope.addPayloadType(builder, 1.toByte())
        Envelope.addPayload(builder, payloadOffset)
        builder.g(Envelope.endEnvelope(builder))
        return NativeMessage(builder.f())
    }

    /**
     * Runs one request from the text payload through NodeCodec and dispatcher.execute and sends
     * back the result, or an error reply, under the request's id.
     */
    private suspend fun handleRequestChecked(
        channel: DT<NativeMessage>,
        envelope: Envelope,
        dispatcher: CommandDispatcher
    ) {
        // Kotlin's assert only checks when JVM assertions are enabled; otherwise a non-text
        // payload is still read as text.
        assert(envelope.payloadType() == 1.toByte()) { strings[43] }
        val buffer = TextPayload()
        envelope.payload(buffer)
        // Parsed outside the try, so parse failures reach the caller instead of becoming an error
        // reply.
        val request = parser.a(buffer.text())
        // Decode and execute failures of any kind are logged and answered with command strings[16]
        // and the exception message, or strings[30] when the message is null.
        try {
            val command = NodeCodec.decode(request)
            channel.a(
                buildTextMessage(
                    envelope.id(),
                    strings[29],
                    dispatcher.execute(command)
                )
            )
        } catch (e: Throwable) {
            W7.i.c(e, "${strings[15]}$envelope${strings[8]}${e.message}")
            channel.a(
                buildTextMessage(
                    envelope.id(),
                    strings[16],
                    e.message ?: strings[30]
                )
            )
        }
    }

    /**
     * Main entry for an incoming envelope; the command string picks the branch, and the branches
     * that return early handle their own reply.
     */
    suspend fun handleRequest(
        channel: DT<NativeMessage>,
        envelope: Envelope,
        dispatcher: CommandDispatcher
    ) {
        // Hide, toggle, show and the argument branch do not return, so they continue into the id
        // check after the when.
        when (envelope.command()) {
            strings[13] -> dispatcher.hide()

            strings[27] -> dispatcher.toggle()

            strings[59] -> dispatcher.show()

            // Checked requests reply themselves and must not also reach the error reply below.
            strings[47] -> {
                handleRequestChecked(channel, envelope, dispatcher)
                return
            }

            // Command-line text is split into arguments; no reply is sent for it.
            strings[4] -> {
                val buffer = TextPayload()
                envelope.payload(buffer)
                val text = buffer.text()
                processText(text, dispatcher)
                return
            }

            strings[50] -> {
                val buffer = TextPayload()
                envelope.payload(buffer)
                val id = buffer.text()
                dispatcher.handleArgument(id)
            }

            // Resource reads are handed to Launcher.post as a task holding the channel and
            // envelope instead of being read here.
            strings[64] -> {
                Launcher.post(ResourceRequestTask(channel, envelope))
                return
            }
        }

        // Reached for unknown commands and for commands handled above without a reply
        val requestId = envelope.id()
        if (requestId.b(strings[42])) {
            // The exception is thrown and caught at once so the log gets a stack trace and the
            // reply uses its message, or strings[11] when it is null.
            try {
                throw IllegalStateException("${strings[34]}$envelope")
            } catch (e: Throwable) {
                W7.i.c(e, "${strings[62]}$envelope${strings[55]}${e.message}")
                channel.a(
                    buildTextMessage(
                        requestId,
                        strings[3],
                        e.message ?: strings[11]
                    )
                )
            }
        }
    }

    /**
     * Expects at least two lines: the destructuring throws when the text has no newline, and lines
     * after the second are ignored.
     */
    private fun processText(
        text: String,
        dispatcher: CommandDispatcher
    ) {
        val (_, body) = text.split("\n")
        // Limit 0 means no limit on the number of pieces; empty pieces are dropped later by
        // processLines.
        processLines(pattern.split(body, 0), dispatcher)
    }

    /**
     * Decides between passing arguments to the dispatcher and emitting one fixed message, based on
     * how many usable arguments remain.
     */
    private fun processLines(lines: List<String>, dispatcher: CommandDispatcher) {
        // Keeps entries that are non-empty, differ from strings[54] and fail the a("") test.
        val nonEmptyLines = lines.filter { it.isNotEmpty() && it != strings[54] && !it.a("") }

        // The marker strings[46] is checked in the unfiltered list, so it forces the argument path
        // even with only one kept entry.
        if (nonEmptyLines.size > 1 || lines.contains(strings[46])) {
            // Each entry of nonEmptyLines.b(1) is passed through a("", "") before it reaches
            // handleArgument.
            for (line in nonEmptyLines.b(1)) {
                dispatcher.handleArgument(line.a("", ""))
            }
        } else {
            // With at most one kept entry and no marker, a fixed message with id strings[26] and
            // command strings[58] is emitted; no argument is handled.
            dispatcher.responses().emit(
                buildTextMessage(
                    strings[26],
                    strings[58],
                    ""
                )
            )
        }
    }

    /**
     * A null dispatcher gives a host whose channel has no subscriptions from this method, so
     * nothing is forwarded into it.
     */
    fun createSession(dispatcher: CommandDispatcher?): NativePumpHost {
        // The value 100 passed to DW.a sets up the channel that both forwarders below write into
        // and the host holds.
        val channel = DW.a(100)
        dispatcher?.outgoingMessages()?.subscribe(ChannelMessageForwarder(
            channel
        ))

        dispatcher?.notifications()?.subscribe(ChannelEventForwarder(
            channel
        ))

        return NativePumpHost(
            dispatcher,
            channel
        )
    }

    /**
     * Public entry points that only forward to the private builders above.
     */
    fun readRequestPublic(envelope: Envelope): NativeMessage = readRequest(envelope)

    fun parseHeaders(headers: Pair<String, fR>): NativeMessage = buildHeaders(headers)

    /**
     * Any failure here is logged and swallowed, so startup continues without a tray icon.
     */
    private fun setupTrayIcon(installer: Installer2, dispatcher: CommandDispatcher) {
        if (ProjectSource.trayEnabled()) {
            try {
                val menuItems: List<MenuItem> = sU.b(
                    MenuItem(
                        strings[23],
                        InstallerMenuAction(installer)
                    ),
                    MenuItem(
                        strings[48],
                        DispatcherMenuAction(dispatcher)
                    )
                )
                // Six icon sizes in pixels: 16, 22, 24, 32, 48 and 64.
                val smallIcons = arrayOf(
                    0x10, 0x16, 0x18, 0x20, 0x30, 0x40
                ).map { layer ->
                    val prefixX = strings[2]
                    val suffixX = strings[33]
                    // The size goes into the resource name between two fixed parts; a missing
                    // resource gives a null stream, which is still passed on.
                    val stream: InputStream? = CommandDispatcher::class.java.getResourceAsStream("${prefixX}${layer}${suffixX}")
                    WW.a(layer, layer, stream)
                }
                // Only failures while creating the item emit trayUnavailable; failures while
                // building menus or icons reach the outer catch and are only logged.
                try {
                    val item = StatusNotifierItem(
                        strings[49],
                        strings[6],
                        Category.ApplicationStatus,
                        smallIcons,
                        menuItems
                    )

                    val listener = TrayStatusListener(installer)

                    item.a(listener)

                    W7.i.b("${strings[44]}$item")
                } catch (e: Throwable) {
                    W7.i.b(e, strings[7])

                    // Lets installer subscribers react to the missing tray icon.
                    installer.trayUnavailable().emit(Unit)
                }
            } catch (t: Throwable) {
                W7.i.d(t, strings[52])
            }
        }
    }

    /**
     * Builds every service in dependency order, returns the session host and leaves scheduled
     * work, tray icon and subscriptions running.
     */
    fun initialize(localFileStore: LocalFileStore): NativePumpHost {
        val entryFilter = EntryFilter(AllOfFilter(), BlocklistFilter())
        val settingsStore = SettingsStore(FileUtils2.resolve(ToolboxPaths.configDirectory(), strings[1]))
        val localStore = AbstractLocalStore()
        val notifier = Notifier(settingsStore)
        val installer = Installer2()
        val toolboxDirectory = ToolboxDirectory.create(installer)
        val fileOperations = FileOperations(settingsStore, toolboxDirectory)

        val processUtils = ProcessUtils()
        val standardInstaller = StandardInstaller(processUtils, settingsStore)

        val chainVerifier = ChainVerifier.create()

        val catalogRepository = CatalogRepository(chainVerifier, notifier.catalogSource(), processUtils, settingsStore)
        val actionFacade = ActionFacade(notifier.actionSource(), settingsStore, processUtils)
        val entryListProvider = EntryListProvider(catalogRepository)

        val updateChecker = UpdateChecker(processUtils)
        val configBuilder = ConfigBuilder(fileOperations, entryListProvider, settingsStore, localStore, actionFacade)
        val updateScheduler = UpdateScheduler()
        // Started before the Updater and SessionManager2 are given the scheduler.
        updateScheduler.start()
        val updater = Updater(catalogRepository, settingsStore, updateScheduler, strings[31])
        val sessionManager = SessionManager2(
            catalogRepository, configBuilder, fileOperations, toolboxDirectory, processUtils, updateChecker,
            settingsStore, updateScheduler, actionFacade, updater, installer
        )

        val file = FileUtils2.resolve(Repository.directory(), strings[41])
        val platformInfo = PlatformInfo2.create(localFileStore, file)
        // If the running check throws, the error is logged and startup continues as if no other
        // instance were running.
        try {
            if (platformInfo.isAlreadyRunning(settingsStore)) {
                W7.i.b(strings[14])
                // Another instance is running: a host without dispatcher is returned and nothing
                // after this point is built.
                return createSession(null)
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[37])
        }

        val archiveInstaller = platformInfo.archiveInstaller(localStore)
        val stateRepository = StateRepository()
        val itemsManager = ItemsManager(localStore)
        val packageHandler = AbstractPackageHandler(stateRepository, itemsManager)
        val fileActionHandler = FileActionHandler(settingsStore, itemsManager, packageHandler)
        val downloader = Downloader()
        val handlers: List<ReservedNameFilter> = sU.b<ReservedNameFilter>(
            archiveInstaller, fileActionHandler, ActionHandlerBase(downloader, configBuilder),
            ScriptInstaller(localStore, configBuilder, processUtils), PluginInstaller(
                configBuilder, PluginInstallCallback(installer)
            )
        )
        val installManager = ToolboxInstallManager(localStore, downloader)
        val descriptorProviders: List<DescriptorProvider> = sU.b<DescriptorProvider>(
            ByteContent(localStore),
            DefaultSettingsProvider(), ItemPathResolver(settingsStore, itemsManager, packageHandler), CommandLineArgs(stateRepository)
        )
        val primaryCache = SessionManager(RequestOptions())
        // Extended mode adds a second project cache; both lists are shared by the local entries
        // provider and the change listener.
        val projectCaches: List<ProjectCache> = if (ProjectSource.extendedMode()) {
            sU.b<ProjectCache>(primaryCache, XmlFactories(configBuilder))
        } else {
            sU.a<ProjectCache>(primaryCache)
        }
        val localEntries = ToolboxLocalEntriesProvider(projectCaches, settingsStore)
        val itemList = ItemList(settingsStore, localStore, downloader, standardInstaller)
        val appContext = AppContext(
            stateRepository, configBuilder, catalogRepository, itemList, entryFilter, localEntries, descriptorProviders
        )
        val actionManager = ActionManager()
        appContext.changes().subscribe(AppContextChangeListener(projectCaches, stateRepository, localEntries, actionManager))
        settingsStore.changes().subscribe(LocalEntriesSettingsListener(localEntries))
        val sourceSelector = PlatformSourceSelector(
            configBuilder, catalogRepository, appContext, localEntries, localStore, standardInstaller
        )

        val signatureCache = SignatureCache(
            sourceSelector, entryFilter, configBuilder, catalogRepository, localEntries, stateRepository,
            toolboxDirectory, processUtils, updateChecker, localStore, settingsStore, sessionManager,
            archiveInstaller, handlers, installManager, descriptorProviders, actionFacade
        )

        Validator(stateRepository, fileActionHandler, localStore, settingsStore, sourceSelector)

        sourceSelector.selectionChanges().subscribe(SourceSelectionListener(toolboxDirectory, signatureCache))

        processUtils.changes().subscribe(ProcessChangeListener(toolboxDirectory))

        val sessionHandlers: List<SessionHandler> = sU.b<SessionHandler>(sessionManager, signatureCache)
        val channelStore = ChannelStore(chainVerifier, settingsStore, processUtils, sessionHandlers, toolboxDirectory)

        val configManager = ConfigManager(signatureCache, channelStore, settingsStore, standardInstaller, toolboxDirectory)
        LauncherTaskRunner(Launcher).invoke(InstallerStartupTask(standardInstaller))

        val dispatcher = CommandDispatcher(
            signatureCache, actionManager, updateChecker, configManager, standardInstaller, notifier,
            localEntries, platformInfo, processUtils, sessionManager, channelStore, actionFacade,
            settingsStore, installer, localFileStore
        )

        // The host is created before the tray icon and startup arguments, so its forwarders are
        // subscribed before the dispatcher receives those arguments.
        val session = createSession(dispatcher)

        setupTrayIcon(installer, dispatcher)

        Launcher.post(CatalogStartupTask(catalogRepository, configBuilder, appContext, signatureCache, settingsStore))
        SizeTracker(
            sessionManager, settingsStore, signatureCache, processUtils, updateChecker, appContext,
            sourceSelector, SizeTrackerCallback
        )
        standardInstaller.installEvents().subscribe(InstallEventListener(toolboxDirectory, installer))

        settingsStore.changes().subscribe(
            PlatformSettingsListener(platformInfo, settingsStore, actionFacade, fileOperations, configBuilder, signatureCache)
        )

        installer.stateChanged().subscribe(InstallerStateListener(signatureCache, actionFacade))
        installer.actionRequested().subscribe(InstallerActionListener(actionFacade))

        // Startup arguments go through the same filtering and branch choice as arguments arriving
        // later through processText.
        if (localFileStore.arguments().isNotEmpty()) {
            W7.i.b("${strings[5]}${localFileStore.arguments().joinToString()}")
            processLines(sF.j(localFileStore.arguments()), dispatcher)
        }

        // Runs last, after all subscriptions are in place.
        ItemDescriptorProvider.initialize()
        return session
    }

    // Decodes the packed string table: two packed blocks, each a run of length-prefixed segments
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Fills all 65 entries from two blocks; the unchecked cast at the end assumes both blocks
        // produce exactly that many segments.
        val table = arrayOfNulls<String>(65)
        var index = 0
        var packed = ""
        var key = 48
        var length = packed.length
        // Length of the first segment; every later length is the code of the char just before that
        // segment.
        var segmentLength = '\u0002'.code
        var position = -1
        var secondBlock = false
        while (true) {
            // Steps over the length char, so position points at the segment's first char.
            position++
            table[index++] = xorDecode(key, prepareSegment(packed.substring(position, position + segmentLength)))
            position += segmentLength
            // More input: the char at position is the next segment's length, and the loop
            // continues.
            if (position < length) {
                segmentLength = packed[position].code
                continue
            }
            // End of the second block stops the loop; the first block's end resets state and
            // switches the key from 48 to 74.
            if (secondBlock) {
                break
            }
            packed = ""
            key = 74
            length = packed.length
            segmentLength = '\u0002'.code
            position = -1
            secondBlock = true
        }
        return table as Array<String>
    }

    /**
     * Single-char segments get an extra XOR with 0x3f before xorDecode; longer segments pass
     * through unchanged.
     */
    private fun prepareSegment(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles with period seven over the char position, combined with the block
            // key.
            val mask = when (i % 7) {
                0 -> 122
                1 -> 6
                2 -> 46
                3 -> 24
                4 -> 90
                5 -> 93
                else -> 63
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interned, so equal decoded strings share one instance.
        return String(chars).intern()
    }
}
