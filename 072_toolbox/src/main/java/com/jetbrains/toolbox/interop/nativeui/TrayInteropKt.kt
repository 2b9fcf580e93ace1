/*
 * Builds the application's services at startup and connects them to a native UI through a channel
 * of binary envelope messages. startSession creates the settings, task, catalog, product and
 * update components in dependency order, subscribes listeners to their change streams, then
 * creates a CommandRouter, the message pump and, where supported, a tray icon. Incoming envelopes
 * reach handleMessage, which dispatches on their type to router calls, line lists or resource
 * lookups. Replies are built by textMessage or bytesMessage and sent on the channel. Every literal
 * comes from the strings table, which decodeStrings fills once at initialization.
 */
package com.jetbrains.toolbox.interop.nativeui

import protocol.BytesPayload
import protocol.NativeEnvelope
import protocol.TextPayload

import b.a.a.DV
import b.a.a.DY

import com.a.a.c.dv
import com.a.a.c.j.fR
import com.b.a.mg
import com.jetbrains.toolbox.AbstractInstaller
import com.jetbrains.toolbox.AppConfig
import com.jetbrains.toolbox.AppDirs
import com.jetbrains.toolbox.AppEvents
import com.jetbrains.toolbox.AppInstaller
import com.jetbrains.toolbox.AppUpdater
import com.jetbrains.toolbox.BaseItemHandler
import com.jetbrains.toolbox.ChangelogExporter
import com.jetbrains.toolbox.CommandLineArgs
import com.jetbrains.toolbox.CommandRouter
import com.jetbrains.toolbox.ComponentResolver
import com.jetbrains.toolbox.CompositeFilter
import com.jetbrains.toolbox.CurrentPlatform
import com.jetbrains.toolbox.DataUriCache
import com.jetbrains.toolbox.DeepLinkHandler
import com.jetbrains.toolbox.DefaultProvider
import com.jetbrains.toolbox.DuplicatePathGrouper
import com.jetbrains.toolbox.Environment
import com.jetbrains.toolbox.EventHandlerBase
import com.jetbrains.toolbox.EventHub
import com.jetbrains.toolbox.FeedRefresher
import com.jetbrains.toolbox.FeedRequestBuilder
import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.FeedUpdater
import com.jetbrains.toolbox.FileDataStore
import com.jetbrains.toolbox.FileInstaller
import com.jetbrains.toolbox.FileRepository
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ItemActions
import com.jetbrains.toolbox.ItemMerger
import com.jetbrains.toolbox.JsonCommands
import com.jetbrains.toolbox.LicenseManager
import com.jetbrains.toolbox.LocalEntryProvider
import com.jetbrains.toolbox.NegatedLookupFilter
import com.jetbrains.toolbox.NegatedPatternFilter
import com.jetbrains.toolbox.PackageInstaller
import com.jetbrains.toolbox.PatchSource
import com.jetbrains.toolbox.PluginCatalog
import com.jetbrains.toolbox.ProcessRunner
import com.jetbrains.toolbox.ProductManager
import com.jetbrains.toolbox.ProjectListManager
import com.jetbrains.toolbox.Provider
import com.jetbrains.toolbox.ProviderOptions
import com.jetbrains.toolbox.ProviderSelector
import com.jetbrains.toolbox.SettingsLocation
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SettingsSnapshot
import com.jetbrains.toolbox.SettingsStore
import com.jetbrains.toolbox.StateRefresher
import com.jetbrains.toolbox.SyncHelper
import com.jetbrains.toolbox.TaskRegistry
import com.jetbrains.toolbox.TaskTracker
import com.jetbrains.toolbox.TokenManager
import com.jetbrains.toolbox.ToolboxManager
import com.jetbrains.toolbox.TreeSerializer
import com.jetbrains.toolbox.UpdateController
import com.jetbrains.toolbox.UpdateInstaller2
import com.jetbrains.toolbox.UpdateListener
import com.jetbrains.toolbox.UpdateScheduler
import com.jetbrains.toolbox.UpdateScheduler2
import com.jetbrains.toolbox.UriRouter
import com.jetbrains.toolbox.XmlFactoryProvider

import org.freedesktop.IStatusNotifierItem
import org.freedesktop.StatusNotifierItem
import org.freedesktop.WY
import org.tinylog.a.W9

// String table, built by unmasking the encoded chunks below.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = decodeStrings() as Array<String>

/**
 * One shared instance parses request text in replyWithError before it goes to JsonCommands.
 */
private val parser: dv = dv()

/**
 * Kotlin initializes top-level properties in textual order, so this must stay below strings or it
 * would index a table that has not been built yet.
 */
private val lineSplitter: Regex = Regex(strings[43])

/**
 * Walks a data string in which a length character comes before each chunk, unmasks each chunk and
 * stores it in the next of 65 slots. After the first string runs out it switches to a second one
 * with a new key, and it returns once that one is exhausted.
 */
private fun decodeStrings(): Array<String?> {
	val table = arrayOfNulls<String>(65)
	var count = 0
	var data = ""
	var length = data.length
	// The first chunk's length is the code of this character; every later length is read from the
	// character that follows the previous chunk.
	var chunkLength = '\b'
	// Starts at -1 because the increment before each read moves past the length character; for the
	// first chunk it lands on 0.
	var offset = -1
	outer@ while (true) {
		var key = 86
		offset++
		var chunk = data.substring(offset, offset + chunkLength.code)
		var secondPass = false
		while (true) {
			val value = unmask(key, flipSingle(chunk))
			table[count++] = value
			offset += chunkLength.code
			// During the first pass, continuing the outer loop resets the key to 86 and clears
			// secondPass; during the second pass control falls through and keeps key 59.
			if (offset < length) {
				chunkLength = data[offset]
				if (!secondPass) {
					continue@outer
				}
			} else if (secondPass) {
				return table
			} else {
				data = ""
				length = data.length
				chunkLength = '\u0007'
				offset = -1
			}
			key = 59
			offset++
			chunk = data.substring(offset, offset + chunkLength.code)
			secondPass = true
		}
	}
}

/**
 * Construction order follows the constructor dependencies: settings, tasks and catalog come before
 * products and updates, which come before the manager and router. If shouldExit is true, a pump
 * with no router is returned and none of the later services are created. If shouldExit throws, the
 * error is only logged and startup continues.
 */
fun startSession(commandLine: CommandLineArgs): NativeMessagePump {
	val filter = CompositeFilter(NegatedLookupFilter(), NegatedPatternFilter())
	val settings = SettingsManager(FileUtils.resolveFile(AppDirs.getCacheDir(), strings[55]))
	val dataStore = FileDataStore()
	val licenses = LicenseManager(settings)
	val events = EventHub()
	val environment = Environment.create(events)
	val updateInstaller = UpdateInstaller2(settings, environment)
	val tasks = TaskTracker()
	val tokens = TokenManager(tasks, settings)
	val patches = PatchSource.create()
	val catalog = PluginCatalog(patches, licenses.catalogSource(), tasks, settings)
	val feeds = FeedRefresher(licenses.refreshSource(), settings, tasks)
	val selector = ProviderSelector(catalog)
	val registry = TaskRegistry(tasks)
	val products = ProductManager(updateInstaller, selector, settings, dataStore, feeds)
	val snapshot = SettingsSnapshot()
	// The snapshot is loaded before it is passed to SyncHelper and UpdateController.
	snapshot.load()
	val sync = SyncHelper(catalog, settings, snapshot, strings[11])
	val updates = UpdateController(catalog, products, updateInstaller, environment, tasks, registry, settings, snapshot, feeds, sync, events)
	val settingsFile = FileUtils.resolveFile(SettingsLocation.directory(), strings[21])
	val installer = AbstractInstaller.create(commandLine, settingsFile)
	try {
		if (installer.shouldExit(settings)) {
			W9.i.b(strings[19])
			return startSessionPump(null)
		}
	} catch (throwable: Throwable) {
		W9.i.d(throwable, strings[36])
	}
	val installerHandler = installer.createHandler(dataStore)
	val config = AppConfig()
	val settingsStore = SettingsStore(dataStore)
	val pathGrouper = DuplicatePathGrouper(config, settingsStore)
	val fileInstaller = FileInstaller(settings, settingsStore, pathGrouper)
	val repository = FileRepository()
	val handlers: List<BaseItemHandler> = listOf(
		installerHandler,
		fileInstaller,
		AppInstaller(repository, products),
		ChangelogExporter(
			dataStore,
			products,
			tasks
		),
		PackageInstaller(products, EventHubRelay(events))
	)
	val itemActions = ItemActions(dataStore, repository)
	val providers: List<Provider> = listOf(
		AppUpdater(dataStore),
		DefaultProvider(),
		FeedRequestBuilder(settings, settingsStore, pathGrouper),
		ComponentResolver(config)
	)
	val xmlProvider = XmlFactoryProvider(ProviderOptions())
	// The XML provider is always registered; LocalEntryProvider is added only on platforms that
	// support local entries.
	val eventHandlers: List<EventHandlerBase> = if (CurrentPlatform.supportsLocalEntries()) listOf(
		xmlProvider,
		LocalEntryProvider(
			products
		)
	) else listOf(xmlProvider)
	val projectList = ProjectListManager(eventHandlers, settings)
	val merger = ItemMerger(settings, dataStore, repository, tokens)
	val stateRefresher = StateRefresher(config, products, catalog, merger, filter, projectList, providers)
	val feedUpdater = FeedUpdater()
	// This subscription is made before the scheduler and manager are built, which read from
	// stateRefresher and projectList.
	stateRefresher.changes().subscribe(StateChangeListener(eventHandlers, config, projectList, feedUpdater))
	settings.changes().subscribe(ProjectListSettingsListener(projectList))
	val scheduler = UpdateScheduler2(products, catalog, stateRefresher, projectList, dataStore, tokens)
	val manager = ToolboxManager(scheduler, filter, products, catalog, projectList, config, environment, tasks, registry, dataStore, settings, updates, installerHandler, handlers, itemActions, providers, feeds)
	FeedSource(config, fileInstaller, dataStore, settings, scheduler)
	scheduler.changes().subscribe(SchedulerChangeListener(environment, manager))
	tasks.changes().subscribe(TaskChangeListener(environment))
	val deepLinks = DeepLinkHandler(patches, settings, tasks, listOf<UpdateListener>(updates, manager), environment)
	val uriRouter = UriRouter(manager, deepLinks, settings, tokens, environment)
	(AppEvents::runLater)(TokenManagerTask(tokens))
	val router = CommandRouter(manager, feedUpdater, registry, uriRouter, tokens, licenses, projectList, installer, tasks, updates, deepLinks, feeds, settings, events, commandLine)
	// The pump subscribes to the router's streams before the tray icon, startup task and initial
	// command-line lines can produce output.
	val pump = startSessionPump(router)
	createTrayIcon(events, router)
	AppEvents.runLater(StartupTask(catalog, products, stateRefresher, manager, settings))
	UpdateScheduler(updates, settings, manager, tasks, registry, stateRefresher, scheduler, UpdateSchedulerCallback)
	tokens.changes().subscribe(TokenChangeListener(environment, events))
	settings.changes().subscribe(SettingsApplyListener(installer, settings, feeds, updateInstaller, products, manager))
	events.stateChanges().subscribe(EventHubStateListener(manager, feeds))
	events.refreshRequests().subscribe(EventHubRefreshListener(feeds))
	val arguments = commandLine.arguments()
	// Command-line arguments are logged and then handled the same way as line lists that arrive
	// over the channel.
	if (arguments.isNotEmpty()) {
		W9.i.b(strings[33] + commandLine.arguments().joinToString())
		sendLines(commandLine.arguments().toList(), router)
	}
	// The process runner starts only after every subscription is in place.
	ProcessRunner.start()
	return pump
}

/**
 * With a null router nothing is subscribed, so only the pump itself can write to the channel.
 * Otherwise router notifications and responses are merged onto the same channel.
 */
fun startSessionPump(router: CommandRouter?): NativeMessagePump {
	val channel: DV<NativeMessage> = DY.a(100)
	if (router != null) {
		router.notifications().subscribe(RouterNotificationForwarder(channel))
		router.responses().subscribe(RouterResponseForwarder(channel))
	}
	return NativeMessagePump(router, channel)
}

/**
 * Passes the pair's string to the node under the key strings[14], then sends the serialized node
 * as a text message with an empty id and the type strings[54].
 */
private fun buildReply(y: Pair<String, fR>): NativeMessage {
	val node = y.second
	node.a(strings[14], y.first)
	return textMessage("", strings[54], TreeSerializer.serialize(node))
}

// Dispatches an incoming envelope by its type; unmatched types fall through to the id check.
suspend fun handleMessage(channel: DV<NativeMessage>, envelope: NativeEnvelope, router: CommandRouter) {
	val type = envelope.type()
	if (type != null) {
		when (type) {
			strings[40] -> router.refresh()
			// Runs a parsed command and replies to it, then returns early so the id check below is
			// skipped.
			strings[2] -> {
				replyWithError(channel, envelope, router)
				return
			}
			strings[29] -> {
				val payload = TextPayload()
				envelope.payload(payload)
				router.handleCommand(payload.text())
			}
			// The payload is treated as several lines. Returning here skips the id check.
			strings[35] -> {
				val payload = TextPayload()
				envelope.payload(payload)
				sendLinesOf(payload.text(), router)
				return
			}
			strings[20] -> router.activate()
			// Resource lookups run later through AppEvents, and RequestReplyTask posts the reply.
			// This handler returns without waiting.
			strings[31] -> {
				AppEvents.runLater(RequestReplyTask(channel, envelope))
				return
			}
			strings[8] -> router.deactivate()
		}
	}
	// An envelope that is not handled by an early return, and whose id ends with strings[61], gets
	// an error reply under the same id. That reply carries the exception message, or strings[13]
	// when the message is null.
	if (envelope.id().endsWith(strings[61])) {
		try {
			val id = envelope.id()
			throw IllegalStateException(strings[6] + envelope)
		} catch (throwable: Throwable) {
			W9.i.c(throwable, strings[9] + envelope + strings[46] + throwable.message)
			val reply = textMessage(envelope.id(), strings[30], throwable.message ?: strings[13])
			channel.a(reply)
		}
	}
}

/**
 * Destructuring needs at least two newline-separated parts and throws otherwise. Only the second
 * part is used, so for "x\ny\nz" the body is "y".
 */
private fun sendLinesOf(s: String, router: CommandRouter) {
	val (_, body) = s.split("\n")
	sendLines(body.split(lineSplitter), router)
}

/**
 * The reply always reuses the request's id so the requester can match them. A missing cache entry
 * gives empty bytes typed strings[58]. A missing classpath resource gives empty bytes with an
 * empty type.
 */
private fun processRequest(envelope: NativeEnvelope): NativeMessage {
	val payload = TextPayload()
	envelope.payload(payload)
	val s = payload.text()
	val reply: NativeMessage
	if (s.startsWith(strings[47])) {
		val entry = DataUriCache.getEntry(s)
		reply = if (entry != null) bytesMessage(envelope.id(), entry.contentType(), entry.data()) else bytesMessage(envelope.id(), strings[58], ByteArray(0))
	} else {
		// The path is resolved against AppEvents' class, and use closes the stream even if reading
		// fails.
		val bs: ByteArray? = AppEvents::class.java.getResourceAsStream(s)?.use { it.readAllBytes() }
		reply = if (bs != null) bytesMessage(envelope.id(), mimeTypeOf(s), bs) else bytesMessage(envelope.id(), "", ByteArray(0))
	}
	return reply
}

private fun mimeTypeOf(s: String): String {
	// substringAfterLast returns the whole string when there is no dot, so "a/b.c" gives "c" and
	// "abc" is compared as "abc".
	return when (s.substringAfterLast('.')) {
		strings[34] -> strings[27]
		strings[56] -> strings[60]
		else -> strings[37]
	}
}

/**
 * Public entry point that RequestReplyTask's deferred run can call.
 */
fun requestReply(envelope: NativeEnvelope): NativeMessage {
	return processRequest(envelope)
}

fun processResponse(y: Pair<String, fR>): NativeMessage {
	return buildReply(y)
}

/**
 * The payload is parsed outside the try block, so a parse failure reaches the caller and no reply
 * is sent. A failure while running the command is logged and answered with an error message under
 * the same id, using strings[1] when the message is null.
 */
private suspend fun replyWithError(channel: DV<NativeMessage>, envelope: NativeEnvelope, router: CommandRouter) {
	val payload = TextPayload()
	// The check that the payload type is 1 (text, as set by textMessage) only runs when JVM
	// assertions are enabled.
	assert(envelope.payloadType().toInt() == 1) { strings[5] }
	envelope.payload(payload)
	val node = parser.a(payload.text())
	try {
		val reply = textMessage(envelope.id(), strings[28], router.handleCommand(JsonCommands.toCommand(node)))
		channel.a(reply)
	} catch (throwable: Throwable) {
		W9.i.c(throwable, strings[0] + envelope + strings[16] + throwable.message)
		val reply = textMessage(envelope.id(), strings[49], throwable.message ?: strings[1])
		channel.a(reply)
	}
}

/**
 * Filters out empty entries and strings[64]. If at most one entry is left and the raw list has no
 * strings[51], a notice is emitted on the outbox instead. Otherwise every remaining entry except
 * the first goes to handleCommand.
 */
private fun sendLines(list: List<String>, router: CommandRouter) {
	val commands = list.filter { it.isNotEmpty() && it != strings[64] && !it.startsWith("") }
	if (commands.size <= 1 && !list.contains(strings[51])) {
		router.outbox().emit(textMessage(strings[15], strings[42], ""))
		return
	}
	for (s in commands.drop(1)) {
		router.handleCommand(s.replace("", ""))
	}
}

/**
 * Every string offset and the payload are created before NativeEnvelope.start, because each
 * start/end pair must enclose only references to values already written. Payload type 1 marks
 * text, which is what replyWithError asserts.
 */
fun textMessage(s: String, s1: String, s2: String): NativeMessage {
	val builder = mg()
	val idOffset = builder.a(s as CharSequence)
	val typeOffset = builder.a(s1 as CharSequence)
	val textOffset = builder.a(s2 as CharSequence)
	TextPayload.start(builder)
	TextPayload.addText(builder, textOffset)
	val payloadOffset = TextPayload.end(builder)
	NativeEnvelope.start(builder)
	NativeEnvelope.addId(builder, idOffset)
	NativeEnvelope.addType(builder, typeOffset)
	NativeEnvelope.addPayloadType(builder, 1.toByte())
	NativeEnvelope.addPayload(builder, payloadOffset)
	builder.g(NativeEnvelope.end(builder))
	val bytes = builder.f()
	return NativeMessage(bytes)
}

/**
 * The envelope type is always strings[52] and the payload type is 2. The id and type strings are
 * written after BytesPayload ends but before the envelope starts.
 */
fun bytesMessage(s: String, s1: String, bs: ByteArray): NativeMessage {
	val builder = mg()
	val contentTypeOffset = builder.a(s1 as CharSequence)
	val dataOffset = builder.a(bs)
	BytesPayload.start(builder)
	BytesPayload.addType(builder, contentTypeOffset)
	BytesPayload.addData(builder, dataOffset)
	val payloadOffset = BytesPayload.end(builder)
	val idOffset = builder.a(s as CharSequence)
	val typeOffset = builder.a(strings[52] as CharSequence)
	NativeEnvelope.start(builder)
	NativeEnvelope.addId(builder, idOffset)
	NativeEnvelope.addType(builder, typeOffset)
	NativeEnvelope.addPayloadType(builder, 2.toByte())
	NativeEnvelope.addPayload(builder, payloadOffset)
	builder.g(NativeEnvelope.end(builder))
	val bytes = builder.f()
	return NativeMessage(bytes)
}

/**
 * The inner catch logs a failure to construct the notifier item and emits on trayFailures.
 * Failures while building menu items or loading the six icon sizes reach the outer catch, which
 * only logs.
 */
private fun createTrayIcon(events: EventHub, router: CommandRouter) {
	if (CurrentPlatform.supportsTray()) {
		try {
			val menuItems = listOf(
				StatusNotifierItem.MenuItem(strings[44], TrayMenuEventListener(events)),
				StatusNotifierItem.MenuItem(strings[23], TrayMenuRouterListener(router))
			)
			// Each size loads a resource named strings[57] + size + strings[59], with width and
			// height both set to that size.
			val icons = arrayOf(16, 22, 24, 32, 48, 64).map { size ->
				WY.a(size, size, CommandRouter::class.java.getResourceAsStream(strings[57] + size + strings[59]))
			}
			try {
				val statusNotifierItem = StatusNotifierItem(strings[17], strings[10], IStatusNotifierItem.Category.ApplicationStatus, icons, menuItems)
				statusNotifierItem.a(TrayStatusListener(events))
				W9.i.b(strings[45] + statusNotifierItem)
			} catch (throwable: Throwable) {
				W9.i.b(throwable, strings[3])
				events.trayFailures().emit(Unit)
			}
		} catch (throwable: Throwable) {
			W9.i.d(throwable, strings[18])
		}
	}
}

/**
 * Only one-character chunks get an extra XOR with 0x61. Longer chunks are returned unchanged.
 */
private fun flipSingle(s: String): CharArray {
	val cs = s.toCharArray()
	if (cs.size < 2) {
		cs[0] = (cs[0].code xor 0x61).toChar()
	}
	return cs
}

/**
 * XORs each character with key xor a mask that cycles every seven indices. For example, index 8
 * uses 8 % 7 = 1, so mask 68, and with key 86 the character is XORed with 18. intern makes equal
 * results share one instance.
 */
private fun unmask(key: Int, cs: CharArray): String {
	for (index in cs.indices) {
		val mask = when (index % 7) {
			0 -> 16
			1 -> 68
			2 -> 49
			3 -> 1
			4 -> 101
			5 -> 57
			else -> 97
		}
		cs[index] = (cs[index].code xor (key xor mask)).toChar()
	}
	return String(cs).intern()
}
