/*
 * Dispatches requests from the native GUI to AppApi actions and sends replies on a channel of
 * MessageBytes. It also wires the whole application together at startup. handleRequest and
 * handleMarkerRequest pick a branch from the request's type string. They reply through textMessage
 * and binaryMessage, which encode a Message with a text payload (payload type 1) or a binary one
 * (payload type 2). startApplication builds the services in dependency order and returns early if
 * the request link delegates. Otherwise it creates the AppApi, connects it through
 * createConnection, subscribes listeners, installs a Linux tray icon and replays command-line
 * arguments. Every type string, path and log text comes from the strings table, which is filled
 * when the file class is initialised.
 */
@file:JvmName("RequestHandler")

package com.jetbrains.toolbox.interop.nativegui

import c.a.Cx
import com.a.b.bx
import com.jetbrains.toolbox.AccountManager
import com.jetbrains.toolbox.AppApi
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.ApplicationScope
import com.jetbrains.toolbox.ApplicationStarter
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CompositeDispatcher
import com.jetbrains.toolbox.ConfirmationProvider
import com.jetbrains.toolbox.ConfirmationStore
import com.jetbrains.toolbox.DataLogging
import com.jetbrains.toolbox.DataMessage
import com.jetbrains.toolbox.DefaultDispatcher
import com.jetbrains.toolbox.DetailsConfirmation
import com.jetbrains.toolbox.Directories
import com.jetbrains.toolbox.DynamicListener
import com.jetbrains.toolbox.EventLoggingDefinitions
import com.jetbrains.toolbox.EventLoggingService
import com.jetbrains.toolbox.ExternalApi
import com.jetbrains.toolbox.FallbackDispatcher
import com.jetbrains.toolbox.FileUtil
import com.jetbrains.toolbox.FrameWrapper
import com.jetbrains.toolbox.Gateway
import com.jetbrains.toolbox.GatewayConnector
import com.jetbrains.toolbox.GatewayEventLogger
import com.jetbrains.toolbox.GlobalApi
import com.jetbrains.toolbox.IdleMonitor
import com.jetbrains.toolbox.JbaConfirmationService
import com.jetbrains.toolbox.JbaService
import com.jetbrains.toolbox.JdkLog
import com.jetbrains.toolbox.JsonSupport
import com.jetbrains.toolbox.KeyValueStorage
import com.jetbrains.toolbox.Marker
import com.jetbrains.toolbox.NativeExceptionHandler
import com.jetbrains.toolbox.NativeExceptionListener
import com.jetbrains.toolbox.NotificationEventLogger
import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.OsIntegration
import com.jetbrains.toolbox.Repository
import com.jetbrains.toolbox.RequestLink
import com.jetbrains.toolbox.ResourceProvider
import com.jetbrains.toolbox.SettingsEventLogger
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SingleActionExecutor
import com.jetbrains.toolbox.SocketServer
import com.jetbrains.toolbox.SsoService
import com.jetbrains.toolbox.Startup
import com.jetbrains.toolbox.StaticListener
import com.jetbrains.toolbox.SystemEventLogger
import com.jetbrains.toolbox.Toolbox
import com.jetbrains.toolbox.UiApi
import com.jetbrains.toolbox.UpdateTimer
import com.jetbrains.toolbox.UpdaterService
import com.jetbrains.toolbox.VersionInfoApi
import com.jetbrains.toolbox.Watchdog
import com.jetbrains.toolbox.WebTokenManager
import com.jetbrains.toolbox.WindowAccessor
import com.jetbrains.toolbox.WindowNotifier
import com.jetbrains.toolbox.i18n
import com.jetbrains.toolbox.services.LocalNotificationManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.freedesktop.IStatusNotifierItem.Category
import org.freedesktop.StatusNotifierItem
import org.freedesktop.StatusNotifierItem.MenuItem
import org.freedesktop.Wz
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.BinaryPayload
import protocol.Message
import protocol.TextPayload

// Encoded string table, decoded when this file class is initialised.
private val strings: Array<String> = decodeStrings()

/**
 * Top-level properties initialise in declaration order, so this line can read strings only because
 * strings is declared above it. handleCommandLineMessage uses the compiled pattern to split the
 * deep-link part of a message into arguments.
 */
private val splitter = Regex(strings[50])

/**
 * Every converted DataMessage gets an empty id and the same MIME type from the table, so it cannot
 * be matched to a particular request.
 */
private fun DataMessage.toMessage(): MessageBytes = binaryMessage(
    "",
    strings[38],
    data()
)

/**
 * Public wrapper, because the extension above is private to this file.
 */
fun messageOf(l: DataMessage): MessageBytes = l.toMessage()

/**
 * The branches that call api.show, api.handleArgument, api.hide or api.quit fall through to the
 * id-suffix check below, as do unmatched types. The other branches return straight after their
 * work.
 */
suspend fun handleRequest(
    channel: Channel<MessageBytes>,
    req: Message,
    api: AppApi
) {
  when (req.type()) {
    strings[23] ->
      api.show()

    strings[21] -> {
      // ApiRequestTask runs in the context returned by Cx.c() and is given the channel and the
      // request. This branch returns without the suffix check.
      withContext(
          Cx.c(),
          ApiRequestTask(channel, req, api, null)
      )
      return
    }

    strings[6] -> {
      // The whole text payload goes to api.handleArgument as a single argument. The command-line
      // branch below splits its text instead.
      val agreements = TextPayload()
      req.payload(agreements)
      api.handleArgument(agreements.value())
    }

    strings[17] -> {
      val logPath = TextPayload()
      req.payload(logPath)
      // The payload must hold a newline; see handleCommandLineMessage.
      handleCommandLineMessage(logPath.value(), api)
      return
    }

    strings[44] ->
      api.hide()

    strings[19] -> {
      // loadResource returns a message even when nothing is found, so every resource request gets
      // a reply carrying its id.
      channel.send(loadResource(req))
      return
    }

    strings[30] ->
      api.quit()
  }
  // Requests whose id has this suffix are answered with an error message.
  val id = req.id()
  // error() throws IllegalStateException before textMessage runs, so control always reaches the
  // catch. The reply there carries type strings[33] and the exception text, which is strings[62]
  // followed by the request.
  if (id.endsWith(strings[7])) {
    try {
      channel.send(
          textMessage(
              req.id(),
              strings[4],
              error("${strings[62]}$req")
          )
      )
    }
    catch (e: Throwable) {
      Logger.c(e, "${strings[58]}$req${strings[2]}${e.message}")
      // If the exception has no message, the reply text falls back to strings[53].
      channel.send(
          textMessage(
              req.id(),
              strings[33],
              e.message ?: strings[53]
          )
      )
    }
  }
}

// Builds a message with payload type 2: a binary payload with its MIME type.
fun binaryMessage(
    id: String,
    mimeType: String,
    data: ByteArray
): MessageBytes {
  // Offsets for the MIME string and the data bytes are taken before startBinaryPayload. The
  // payload is ended before startMessage. The start/add/end calls build one table at a time, so
  // anything a table references must be finished first.
  val builder = bx()
  val mimeTypeOffset = builder.a(mimeType)
  val dataOffset = builder.a(data)
  BinaryPayload.startBinaryPayload(builder)
  BinaryPayload.addMimeType(builder, mimeTypeOffset)
  BinaryPayload.addData(builder, dataOffset)
  val payloadOffset = BinaryPayload.endBinaryPayload(builder)
  val idOffset = builder.a(id)
  // Every binary message gets type strings[10], whatever the request. The payload type 2 below
  // tells the reader to decode the payload as BinaryPayload.
  val typeOffset = builder.a(strings[10])
  Message.startMessage(builder)
  Message.addId(builder, idOffset)
  Message.addType(builder, typeOffset)
  Message.addPayloadType(builder, 2)
  Message.addPayload(builder, payloadOffset)
  builder.g(Message.endMessage(builder))
  return MessageBytes(builder.f())
}

/**
 * Paths starting with strings[31] are looked up in ResourceProvider, which supplies the MIME type.
 * Any other path is read from the classpath relative to Toolbox and typed by mimeTypeOf. A miss
 * still yields a reply with the request id and an empty body. Its MIME type is strings[49] in the
 * provider branch and empty in the classpath branch.
 */
private fun loadResource(req: Message): MessageBytes {
  val str_addr = TextPayload()
  req.payload(str_addr)
  val path = str_addr.value()
  val resourceData = if (path.startsWith(strings[31])) {
    ResourceProvider.find(path)?.let {
      binaryMessage(
          req.id(),
          it.mimeType(),
          it.content()
      )
    } ?: binaryMessage(
        req.id(),
        strings[49],
        ByteArray(0)
    )
  } else {
    // getResourceAsStream gives null for a missing resource, and the elvis branch below turns that
    // into the empty reply.
    Toolbox::class.java.getResourceAsStream(path)?.readAllBytes()?.let {
      binaryMessage(
          req.id(),
          mimeTypeOf(path),
          it
      )
    } ?: binaryMessage(
        req.id(),
        "",
        ByteArray(0)
    )
  }
  return resourceData
}

/**
 * substringAfterLast returns the whole string when there is no dot. So "README" is matched as the
 * extension "README" and gets strings[25]. "a/b.c.d" is matched as "d".
 */
private fun mimeTypeOf(url: String): String {
  val extension = url.substringAfterLast('.')
  val contentType = when (extension) {
    strings[54] -> strings[37]
    strings[27] -> strings[64]
    else -> strings[25]
  }
  return contentType
}

/**
 * A payload that fails JSON decoding is logged, and no reply is sent. A decoded Marker is answered
 * with api.markerStatus under type strings[10]. If markerStatus or that send throws, a second
 * reply with type strings[43] and the exception message, or strings[32], is sent instead.
 */
internal suspend fun handleMarkerRequest(
    channel: Channel<MessageBytes>,
    req: Message,
    api: AppApi
) {
  val markerData = TextPayload()
  // The marker request must carry a text payload.
  assert(req.payloadType() == 1.toByte()) { strings[51] }
  req.payload(markerData)
  val str = markerData.value()
  val markerInfo: Marker? = try {
    JsonSupport.json().decodeFromString(
        Marker.serializer(),
        str
    )
  }
  catch (t: Throwable) {
    Logger.error(t, "${strings[11]}$str")
    null
  }
  if (markerInfo != null) {
    try {
      channel.send(
          textMessage(
              req.id(),
              strings[10],
              api.markerStatus(markerInfo)
          )
      )
    }
    catch (t: Throwable) {
      Logger.c(t, "${strings[12]}$req${strings[0]}${t.message}")
      channel.send(
          textMessage(
              req.id(),
              strings[43],
              t.message ?: strings[32]
          )
      )
    }
  }
}

internal suspend fun handleCommandLineMessage(
    msg: String,
    api: AppApi
) {
  // The destructuring needs at least two lines. A message with no newline makes component2 throw
  // IndexOutOfBoundsException. Only the second line is used: for "x\na b" the split text is "a b",
  // and any third line is dropped.
  val (un, deepLink) = msg.split("\n")
  handleArguments(splitter.split(deepLink), api)
}

// Builds a message with payload type 1: a text payload.
fun textMessage(
    id: String,
    type: String,
    s: String
): MessageBytes {
  // The id, type and text strings are added before the TextPayload table is started, for the same
  // nesting reason as in binaryMessage. Payload type 1 is the number handleMarkerRequest asserts
  // on incoming requests.
  val builder = bx()
  val idOffset = builder.a(id)
  val typeOffset = builder.a(type)
  val textOffset = builder.a(s)
  TextPayload.startTextPayload(builder)
  TextPayload.addValue(builder, textOffset)
  val payloadOffset = TextPayload.endTextPayload(builder)
  Message.startMessage(builder)
  Message.addId(builder, idOffset)
  Message.addType(builder, typeOffset)
  Message.addPayloadType(builder, 1)
  Message.addPayload(builder, payloadOffset)
  builder.g(Message.endMessage(builder))
  return MessageBytes(builder.f())
}

internal suspend fun handleArguments(
    args: List<String>,
    api: AppApi
) {
  // The filter drops empty arguments, strings[55] and anything matching its prefix test.
  val os = args.filter { s -> s.length > 0 && s != strings[55] && !s.startsWith("") }
  // The contains test looks at the raw list, so strings[9] switches to argument handling even
  // though the filter removed it. Otherwise a single message with id strings[34], type strings[39]
  // and empty text is posted through api.outgoing().
  if (os.size > 1 || args.contains(strings[9])) {
    // The first remaining argument is skipped.
    os.drop(1).forEach { api.handleArgument(it.replace("", "")) }
  }
  else {
    api.outgoing().post(
        textMessage(
            strings[34],
            strings[39],
            ""
        )
    )
  }
}

fun startApplication(commandLine: CommandLine): ApiConnection {
  // ioDispatcher is passed only to WebTokenManager.
  val ioDispatcher = CompositeDispatcher(
      DefaultDispatcher(),
      FallbackDispatcher()
  )
  // scope is shared by the settings, the idle monitor, ApplicationStarter, WebTokenManager and
  // AppApi, so it is built before all of them.
  val scope = ApplicationScope(
      FileUtil.resolve(
          AppPaths.configDir(),
          strings[3]
      ),
      commandLine.scopeOptions()
  )
  val persistentSettings = SettingsManager(
      FileUtil.resolve(
          AppPaths.configDir(),
          strings[28]
      ),
      scope
  )
  val dataLogging = DataLogging()
  val idleMonitor = IdleMonitor(scope)
  val dispatchManager = UiApi()
  val frameWrapper = FrameWrapper.create(dispatchManager)
  val windowAccessor = WindowAccessor(
      persistentSettings,
      frameWrapper
  )
  val updateTimer = UpdateTimer()
  val dynamicListener = DynamicListener(
      updateTimer,
      persistentSettings
  )
  val persistentKeyValueStorage = KeyValueStorage.create()
  val socketServer = SocketServer()
  // The server is started before GlobalApi, JdkLog, OsIntegration and ExternalApi receive it. It
  // is also started before the delegation check, so it stays running even when startApplication
  // returns early.
  socketServer.start()
  val globalApi = GlobalApi(
      persistentKeyValueStorage,
      socketServer,
      idleMonitor.state(),
      dynamicListener,
      updateTimer,
      persistentSettings
  )
  val applicationStarter = ApplicationStarter(
      idleMonitor.activity(),
      persistentSettings,
      updateTimer,
      scope
  )
  val staticListener = StaticListener(globalApi)
  val singleActionExecutor = SingleActionExecutor(updateTimer)
  val windowNotifier = WindowNotifier(
      windowAccessor,
      staticListener,
      persistentSettings,
      dataLogging,
      dynamicListener,
      applicationStarter
  )
  val localNotificationManager = LocalNotificationManager(
      windowNotifier,
      dynamicListener,
      persistentSettings
  )
  val jdkLog = JdkLog(
      globalApi,
      persistentSettings,
      socketServer,
      strings[22]
  )
  val osIntegration = OsIntegration(
      globalApi,
      windowNotifier,
      windowAccessor,
      frameWrapper,
      updateTimer,
      singleActionExecutor,
      persistentSettings,
      socketServer,
      applicationStarter,
      jdkLog,
      dispatchManager
  )
  val logsDirectory = FileUtil.resolve(
      Directories.dataDir(),
      strings[16]
  )
  // RequestLink receives the command line and the directory resolved just above. It decides
  // delegation and creates the ui handler.
  val requestLink = RequestLink.create(
      commandLine,
      logsDirectory
  )

  // When delegate returns true, startup ends here with a connection whose api is null. No
  // forwarders are subscribed, so its channel never receives messages. If delegate throws, the
  // error is logged and startup continues as if it had returned false.
  try {
    if (requestLink.delegate(persistentSettings)) {
      Logger.info(strings[14])

      return createConnection(null)
    }
  }
  catch (t: Throwable) {
    Logger.error(t, strings[61])
  }
  val ui = requestLink.createHandler(
      dataLogging,
      persistentSettings
  )
  val gateway = Gateway()
  val nativeExceptionHandler = NativeExceptionHandler(
      gateway,
      dataLogging
  )
  val accountManager = AccountManager(
      persistentSettings,
      nativeExceptionHandler
  )
  val ssoService = SsoService()
  val versionInfoApi = VersionInfoApi(
      ssoService,
      windowNotifier,
      localNotificationManager
  )
  val eventLoggingService = EventLoggingService(
      dataLogging,
      windowNotifier,
      updateTimer
  )
  val jbaService = JbaService(
      windowNotifier,
      UiApiAction(
          dispatchManager,
          null
      )
  )
  // These five objects go to WebTokenManager as one list.
  val nativeEventProxy = listOf(
      ui,
      accountManager,
      versionInfoApi,
      eventLoggingService,
      jbaService
  )
  val nativeExceptionListener = NativeExceptionListener(
      dataLogging,
      ssoService
  )
  val eventLoggingProvider = listOf(
      NotificationEventLogger(
          dataLogging,
          localNotificationManager
      ),
      SystemEventLogger(),
      SettingsEventLogger(
          persistentSettings,
          nativeExceptionHandler
      ),
      GatewayEventLogger(gateway)
  )
  val jbaConfirmationService = JbaConfirmationService(ConfirmationStore())
  // Windows gets a second confirmation definition. The same list is given to ConfirmationProvider
  // and to ConfirmationUpdateListener, so both see the same set.
  val confirmationDefinitions = if (OperatingSystem.isWindows()) listOf(
      jbaConfirmationService,
      DetailsConfirmation(windowNotifier)
  ) else listOf(
      jbaConfirmationService
  )
  val confirmationProvider = ConfirmationProvider(confirmationDefinitions, persistentSettings)
  val updaterService = UpdaterService(
      persistentSettings,
      dataLogging,
      ssoService,
      windowNotifier,
      dynamicListener
  )
  val eventLoggingDefinitions = EventLoggingDefinitions()
  // This subscription is made before WebTokenManager exists, so settings changes reach
  // ConfirmationSettingsListener from this point on.
  persistentSettings.changes().subscribe(ConfirmationSettingsListener(confirmationProvider, null))
  val webTokenManager = WebTokenManager(
      dynamicListener,
      updaterService,
      ioDispatcher,
      windowNotifier,
      globalApi,
      confirmationProvider,
      gateway,
      frameWrapper,
      updateTimer,
      singleActionExecutor,
      dataLogging,
      persistentSettings,
      scope,
      osIntegration,
      ui,
      nativeEventProxy,
      nativeExceptionListener,
      eventLoggingProvider,
      applicationStarter
  )
  webTokenManager.events().subscribe(ConfirmationUpdateListener(
      confirmationDefinitions,
      gateway,
      confirmationProvider,
      eventLoggingDefinitions,
      null
  ))
  // GatewayConnector and Watchdog are constructed and then discarded; this function keeps no
  // reference to either.
  GatewayConnector(
      gateway,
      accountManager,
      dataLogging,
      persistentSettings,
      webTokenManager
  )
  webTokenManager.events().subscribe(FrameStateListener(
      frameWrapper,
      webTokenManager,
      null
  ))
  updateTimer.ticks().subscribe(TimerListener(frameWrapper, null))
  val externalApi = ExternalApi(
      persistentKeyValueStorage,
      socketServer,
      persistentSettings,
      updateTimer,
      listOf(
          osIntegration,
          webTokenManager
      ),
      frameWrapper
  )
  val repository = Repository(
      webTokenManager,
      externalApi,
      persistentSettings,
      dynamicListener,
      frameWrapper
  )
  // CommandLineTask receives the holder rather than the AppApi. element is set on the next line,
  // before anything below reads it.
  val httpServerHolder = Ref.ObjectRef<AppApi>()
  httpServerHolder.element = AppApi(
      webTokenManager,
      eventLoggingDefinitions,
      singleActionExecutor,
      repository,
      dynamicListener,
      idleMonitor,
      confirmationProvider,
      requestLink,
      updateTimer,
      osIntegration,
      externalApi,
      applicationStarter,
      persistentSettings,
      scope,
      dispatchManager,
      commandLine
  )
  // The forwarders are subscribed here, so they are already in place when the tray icon is
  // installed and the command-line task runs.
  val ret = createConnection(httpServerHolder.element)
  installTrayIcon(
      dispatchManager,
      httpServerHolder.element
  )
  Toolbox.onStart(StartupTask(
      globalApi,
      windowNotifier,
      webTokenManager,
      persistentSettings,
      scope,
      null
  ))
  Watchdog(
      osIntegration,
      persistentSettings,
      webTokenManager,
      updateTimer,
      singleActionExecutor,
      gateway,
      DefaultCallback
  )
  dynamicListener.updates().subscribe(DynamicUpdateListener(
      frameWrapper,
      dispatchManager,
      globalApi,
      null
  ))
  persistentSettings.changes().subscribe(SettingsChangeListener(
      requestLink,
      persistentSettings,
      applicationStarter,
      windowAccessor,
      windowNotifier,
      webTokenManager,
      null
  ))
  dispatchManager.windowEvents().subscribe(UiEventListener(
      webTokenManager,
      applicationStarter,
      null
  ))
  dispatchManager.closeEvents().subscribe(UiCloseListener(applicationStarter, null))
  val arguments = commandLine.arguments()
  if (arguments.isNotEmpty()) {
    Logger.info("${strings[1]}${commandLine.arguments().joinToString()}")
    // runBlocking holds the calling thread until CommandLineTask finishes. Startup.complete
    // therefore runs only after the arguments are handled, and only on the non-delegated path.
    runBlocking(block = CommandLineTask(commandLine, httpServerHolder, null))
  }
  Startup.complete()
  return ret
}

/**
 * Does nothing except on Linux. Errors while building the menu or icons, and errors escaping
 * TrayErrorTask, are logged by the outer catch.
 */
private fun installTrayIcon(
    uiApi: UiApi,
    api: AppApi
) {
  if (OperatingSystem.isLinux()) {
    try {
      val options = listOf(
          MenuItem(
              i18n.tr(strings[48]),
              UiMenuItemListener(uiApi)
          ),
          MenuItem(
              i18n.tr(strings[18]),
              ApiMenuItemListener(api)
          )
      )
      // Six icon sizes from 16 to 64 are loaded. Each resource path is strings[52], then the size,
      // then strings[56]; size 22 gives strings[52] + "22" + strings[56].
      val icons = arrayOf(
              16,
              22,
              24,
              32,
              48,
              64
          ).map { size ->
        Wz.a(
            size,
            size,
            AppApi::class.java.getResourceAsStream("${strings[52]}$size${strings[56]}")
        )
      }
      try {
        val notifierItem = StatusNotifierItem(
            strings[42],
            strings[60],
            Category.ApplicationStatus,
            icons,
            options
        )
        notifierItem.a(TrayListener(uiApi))
        Logger.info("${strings[36]}$notifierItem")
      }
      catch (e: Throwable) {
        // Creation failures of the notifier item are handed to TrayErrorTask, and the call blocks
        // until that task finishes.
        runBlocking(block = TrayErrorTask(
            e,
            uiApi,
            null
        ))
      }
    }
    catch (e: Throwable) {
      Logger.error(e, strings[63])
    }
  }
}

fun createConnection(api: AppApi?): ApiConnection {
  // The channel buffers up to 100 messages; once it is full, send suspends until the connection's
  // reader takes some. Both forwarders write into this one channel, so messages and notifications
  // interleave.
  val directoryObserver = Channel<MessageBytes>(100)
  if (api != null) {
    api.messages().subscribe(ApiMessageForwarder(directoryObserver, null))
    api.notifications().subscribe(ApiNotificationForwarder(directoryObserver, null))
  }
  return ApiConnection(
      api,
      directoryObserver
  )
}

private fun decodeStrings(): Array<String> {
  val decoded = arrayOfNulls<String>(66)
  // The second block continues at the index where the first stopped. The two blocks use different
  // keys and different first-chunk lengths.
  val count = decodeBlock("", '\u000b', 96, decoded, 0)
  decodeBlock("", '\u0010', 100, decoded, count)
  // The cast assumes the two blocks fill all 66 slots. A slot they leave unset stays null despite
  // the non-null element type.
  @Suppress("UNCHECKED_CAST")
  return decoded as Array<String>
}

// Each encoded chunk is followed by a char holding the length of the next chunk.
private fun decodeBlock(
    block: String,
    firstLength: Char,
    key: Int,
    target: Array<String?>,
    start: Int
): Int {
  var count = start
  var length = firstLength.code
  // index starts at -1, so the increment puts it on the first chunk's first char. After a chunk,
  // index lands on the char that holds the next length. Trace with first length 3: substring(0, 3)
  // is read, index becomes 3, block[3] gives the next length, and the next chunk starts at 4.
  var index = -1
  while (true) {
    index++
    target[count++] = decode(key, prepare(block.substring(index, index + length)))
    index += length
    // Stops once the index reaches the end of the block and returns the next free slot, which the
    // caller uses as the next start.
    if (index >= block.length) {
      return count
    }
    length = block[index].code
  }
}

private fun prepare(s: String): CharArray {
  val cs = s.toCharArray()
  // Single-character strings are XORed with 0x43 once more before decode.
  if (cs.size < 2) {
    cs[0] = (cs[0].code xor 0x43).toChar()
  }
  return cs
}

private fun decode(key: Int, cs: CharArray): String {
  for (i in cs.indices) {
    // The mask cycles through seven values by position, and each char is XORed with key xor mask.
    // For example, position 8 gives 8 % 7 = 1, mask 29, and with key 96 the char is XORed with
    // 125.
    val mask = when (i % 7) {
      0 -> 68
      1 -> 29
      2 -> 63
      3 -> 82
      4 -> 41
      5 -> 56
      else -> 67
    }
    cs[i] = (cs[i].code xor (key xor mask)).toChar()
  }
  // intern makes equal decoded strings share one instance in the JVM string pool.
  return String(cs).intern()
}
