/*
 * Connects the app's services to a UI layer. It subscribes to many service event streams, turns
 * them into named JSON messages or native packets, and runs the string commands that arrive as
 * JSON documents. Named messages go through sendMessage, which holds them in a queue keyed by name
 * until start() runs, replays them in order, and then publishes directly. Install-path and
 * enabled-state changes become packets from InteropBootstrap.encodePacket on a separate bus.
 * Command names, field keys and log texts all come from a string table that the companion object
 * fills once.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap
import com.jetbrains.toolbox.interop.nativebridge.MessageBuffer
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Every constructor dependency is used only through the subscriptions in init and the command
 * branches in handleRequest, so wiring starts as soon as an instance exists.
 */
class ActionHandler(
    private val sessionManager: UpdateManager,
    private val processLauncher: ProtocolUriHandler,
    private val configProvider: LicenseSyncManager,
    private val connectivity: ConnectivityManager,
    private val licenseManager: PluginStateManager,
    private val updateManager: AbstractInstaller,
    private val preferences: Environment,
    private val autoUpdateSettings: ToolManager,
    private val statusProvider: UrlHandler,
    private val proxyManager: Notifier,
    private val appServices: SettingsStore2,
    private val stateHolder: EventHub,
    private val updateStatusProvider: CommandLineArgs,
) {

  /**
   * Carries pairs of message name and JSON payload, fed only by sendMessage and by the replay in
   * start().
   */
  private val pendingValues: EventBus<Pair<String, Zga>> = EventBus()
  /**
   * Carries packets built by InteropBootstrap.encodePacket for install-path, enabled-state and
   * close notifications; these never pass through the queue.
   */
  private val notifications: EventBus<MessageBuffer> = EventBus()
  /**
   * Guards queuedEntries and the switch of disposed from false to true, so a message cannot be
   * queued after start() has drained the queue.
   */
  private val lock: ReentrantLock = ReentrantLock()
  /**
   * Starts false, and only start() sets it to true; while it is false, sendMessage queues instead
   * of publishing.
   */
  private var disposed: Boolean = false
  /**
   * Holds at most one entry per message name, in arrival order, because sendMessage removes an
   * older entry with the same name before adding.
   */
  private val queuedEntries: MutableList<Pair<String, Zga>> = ArrayList()

  private companion object {
    private val strings: Array<String>

    // Unpacks the two encoded string blocks into the string table
    init {
      // The table has 141 slots and is filled strictly in order across both blocks, so each index
      // used elsewhere depends on that order.
      val table = arrayOfNulls<String>(141)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // Each chunk is followed by one character whose code gives the length of the next chunk; the
      // first chunk's length is fixed here, and the loop stops when the offset reaches the end of
      // the block.
      var chunkLength = 13
      var offset = -1
      while (true) {
        offset++
        table[count++] = decode(35, unpack(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packedLength) break
        // Reading the length character here is what lets offset++ at the top of the loop step past
        // it to the next chunk.
        chunkLength = packed[offset].code
      }
      packed = ""
      packedLength = packed.length
      // The second block uses the same layout but starts with a chunk length of 3 and decodes with
      // key 49 instead of 35.
      chunkLength = 3
      offset = -1
      while (true) {
        offset++
        table[count++] = decode(49, unpack(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packedLength) break
        chunkLength = packed[offset].code
      }
      // This cast does not check the elements, so a slot left unfilled stays null until a lookup
      // uses it.
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    // Only a chunk shorter than two characters gets this extra XOR with 0x4c before decode; longer
    // chunks pass through unchanged.
    private fun unpack(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4c).toChar()
      }
      return chars
    }

    // Each character is XORed with the key XORed with a mask that repeats every seven positions;
    // for example, position 8 uses the mask for index 1.
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 58
          1 -> 87
          2 -> 38
          3 -> 9
          4 -> 79
          5 -> 85
          else -> 76
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table entries share one String instance.
      return String(chars).intern()
    }
  }

  /**
   * Every named message stream is routed through sendMessage, so messages that arrive before
   * start() are held back. Path updates and clear events go to handleState with notifyUi left
   * false, so an empty path still sends a packet from these sources.
   */
  init {
    stateHolder.getClearEvents().subscribe { handleState(it) }
    stateHolder.getStartEvents().subscribe { start() }
    // handleRequest's return value is discarded here; only callers that invoke it directly receive
    // the reply string.
    stateHolder.getResultEvents().subscribe { handleRequest(it) }
    stateHolder.getMessageEvents().subscribe { (name, payload) -> sendMessage(name, payload) }
    stateHolder.getRefreshEvents().subscribe { stateHolder.emitState() }
    preferences.getChanges().subscribe { (name, payload) -> sendMessage(name, payload) }
    stateHolder.getStateChanges().subscribe { notifyState(it) }
    appServices.getPathUpdates().subscribe { handleState(it) }
    appServices.getLocaleUpdates().subscribe { (name, payload) -> sendMessage(name, payload) }
    appServices.getRefreshUpdates().subscribe { notifyState(appServices.getSettings()) }
    autoUpdateSettings.getStateChanges().subscribe { (name, payload) -> sendMessage(name, payload) }
    statusProvider.getSettings().subscribe { (name, payload) -> sendMessage(name, payload) }
    // Tool entries arrive as objects and are converted with toJson before being sent.
    sessionManager.getStateUpdates().subscribe { (name, tool) -> sendMessage(name, toJson(tool)) }
    sessionManager.getProgressUpdates().subscribe { (name, payload) -> sendMessage(name, payload) }
    configProvider.getChangeSubject().subscribe { (name, payload) -> sendMessage(name, payload) }
    appServices.getUpdates().subscribe { notifyState(it) }
    appServices.getAccessor().getSettings().subscribe { (name, payload) -> sendMessage(name, payload) }
  }

  private fun toJson(tool: ToolEntry): Zga {
    // Recurses into children, so a tool tree of any depth becomes nested JSON arrays; a tool with
    // no children gets an empty array.
    return jsonObject(
        strings[107] to tool.id,
        strings[103] to tool.name,
        strings[6] to tool.version,
        strings[71] to tool.build,
        strings[139] to tool.channel,
        strings[38] to tool.installPath,
        strings[87] to tool.type.toString(),
        strings[136] to tool.icon,
        strings[39] to tool.description,
        strings[32] to tool.status,
        strings[128] to tool.children.map { toJson(it) }
    )
  }

  /**
   * Replays the queue, sends the current install path and enabled state, and then sets disposed.
   * All of this runs under the lock, so a concurrent sendMessage waits and then publishes after
   * the replayed entries. A second call finds the queue empty and sends the state again.
   */
  fun start() {
    lock.withLock {
      Logger.Zd(strings[119])
      queuedEntries.forEach { entry: Pair<String, Zga> ->
        Logger.Za("${strings[120]}${entry.first}${strings[25]}")
        pendingValues.dispatch(entry)
      }
      queuedEntries.clear()
      // notifyUi is true here, so at startup an empty install path is only logged and no packet is
      // sent.
      handleState(appServices.getSettings(), true)
      notifyState(appServices.getSettings())
      // In debug mode the state is not emitted at startup.
      if (!updateStatusProvider.isDebug()) {
        stateHolder.emitState()
      }
      disposed = true
    }
  }

  fun openPanel() {
    ActionRunner.runAction(stateHolder.getPanelAction())
  }

  /**
   * There are three outcomes: a non-empty path sends a packet containing the path; an empty path
   * with notifyUi false sends a different packet with an empty payload; an empty path with
   * notifyUi true only writes a log entry.
   */
  private fun handleState(state: SettingsStore, notifyUi: Boolean = false) {
    val installPath: String = state.getInstallPath()
    if (installPath.isNotEmpty()) {
      Logger.Zd("${strings[88]}${installPath}")
      notifications.dispatch(InteropBootstrap.encodePacket(strings[40], strings[95], installPath))
    } else {
      if (!notifyUi) {
        Logger.Zd(strings[93])
        notifications.dispatch(InteropBootstrap.encodePacket(strings[114], strings[95], ""))
      } else {
        Logger.Zd(strings[17])
      }
    }
  }

  /**
   * Maps isEnabled to one of two table strings and sends that string as the payload of a single
   * packet type.
   */
  private fun notifyState(lifecycle: SettingsStore) {
    val stateString: String = if (lifecycle.isEnabled()) {
      strings[123]
    } else {
      strings[108]
    }
    Logger.Zd("${strings[99]}${stateString}")
    notifications.dispatch(InteropBootstrap.encodePacket(strings[89], strings[96], stateString))
  }

  /**
   * Spaces are replaced with a table string before the URI handler sees the URL; other characters
   * pass through unchanged.
   */
  fun handleOpenUrl(url: String) {
    processLauncher.handleUri(url.replace(" ", strings[132]))
  }

  /**
   * Dispatches on the document's command field. Query commands return an encoded JSON string,
   * action commands return an empty string, and an unknown command returns a text that embeds the
   * command itself. A missing command field is read through getStringOrDefault and then matched
   * like any other value.
   */
  fun handleRequest(doc: Zga): String {
    val command: String = doc.Zc(strings[54]).getStringOrDefault()
    return if (command == strings[7]) {
      MessageCodec.fromBytes(buildEnvironment())
    } else if (command == strings[127]) {
      sessionManager.refresh(ActionEvent.USER_REQUEST)
      ""
    } else if (command == strings[34]) {
      autoUpdateSettings.setEnabled(false)
      ""
    } else if (command == strings[13]) {
      sessionManager.setEnabled(false)
      ""
    } else if (command == strings[23]) {
      preferences.setDebug(doc.Zc(strings[97]).getStringOrDefault())
      ""
    } else if (command == strings[50]) {
      MessageCodec.fromBytes(autoUpdateSettings.getState())
    } else if (command == strings[63]) {
      MessageCodec.fromBytes(sessionManager.getState())
    } else if (command == strings[137]) {
      updateManager.start()
      ""
    } else if (command == strings[135]) {
      updateManager.install(doc.Zc(strings[77]).getStringOrDefault())
      ""
    } else if (command == strings[59]) {
      updateManager.installFromPath(doc.Zc(strings[111]).getStringOrDefault())
      ""
    } else if (command == strings[70]) {
      updateManager.installFromPath(strings[11])
      ""
    } else if (command == strings[10]) {
      runUpdateScript()
      ""
    } else if (command == strings[69]) {
      proxyManager.close(true)
      ""
    } else if (command == strings[26]) {
      proxyManager.sendPairCommand(
          doc.Zc(strings[48]).getStringOrDefault(),
          doc.Zc(strings[90]).getStringOrDefault(),
          doc.Zc(strings[36]).asObject()
      )
      ""
    } else if (command == strings[106]) {
      stateHolder.emitState()
      ""
    } else if (command == strings[91]) {
      ActionRunner.runAction(stateHolder.getReopenAction())
      ""
    } else if (command == strings[15]) {
      updateManager.cleanup()
      ""
    } else if (command == strings[28]) {
      appServices.resetToDefaults(doc.Zc(strings[115]).asObject())
      ""
    } else if (command == strings[19]) {
      MessageCodec.fromBytes(appServices.getSnapshot())
    } else if (command == strings[18]) {
      // The config file is backed up before the data directory is changed; if the backup or the
      // state update throws, a message carrying the requested path is sent instead, and the reply
      // is still empty.
      val path: String = doc.Zc(strings[82]).getStringOrDefault()
      val configFile: File = FileUtils.resolve(File(appServices.getSettings().getDataDirectory()), strings[122])
      try {
        FileBackup.backupFile(configFile.getAbsolutePath(), true)
        appServices.updateState { it.withDataDirectory(path) }
      } catch (error: Throwable) {
        sendMessage(
            strings[42],
            jsonObject(strings[104] to path)
        )
      }
      ""
    } else if (command == strings[51]) {
      // After the license is stored, a refresh is triggered so that sessionManager picks up the
      // change.
      appServices.getAccessor().setLicense(
          doc.Zc(strings[107]).getStringOrDefault(),
          doc.Zc(strings[74]).getBooleanOrDefault()
      )
      sessionManager.refresh(ActionEvent.USER_REQUEST)
      ""
    } else if (command == strings[16]) {
      configProvider.activate(updateManager)
      ""
    } else if (command == strings[112]) {
      configProvider.sync()
      ""
    } else if (command == strings[35]) {
      val value: String = doc.Zc(strings[110]).getStringOrDefault()
      // The value is read on the calling thread and submitted later through UiDispatcher.
      UiDispatcher.post { configProvider.submit(value) }
      ""
    } else if (command == strings[29]) {
      updateStartup(
          doc.Zc(strings[85]).getBooleanOrDefault(),
          doc.Zc(strings[41]).getBooleanOrDefault()
      )
      ""
    } else if (command == strings[43]) {
      licenseManager.refreshSources()
      ""
    } else if (command == strings[0]) {
      sessionManager.configure(doc.Zc(strings[134]).asObject(), doc.Zc(strings[33]).asObject())
      ""
    } else if (command == strings[73]) {
      setToolNotifications(
          doc.Zc(strings[94]).asObject(),
          doc.Zc(strings[78]).getBooleanOrDefault()
      )
      ""
    } else if (command == strings[24]) {
      setToolOption(
          doc.Zc(strings[94]).asObject(),
          doc.Zc(strings[129]).getBooleanOrDefault()
      )
      ""
    } else if (command == strings[52]) {
      setToolSettings(
          doc.Zc(strings[94]).asObject(),
          doc.Zc(strings[72]).asObject()
      )
      ""
    } else if (command == strings[49]) {
      resetToolSettings(doc.Zc(strings[94]).asObject())
      ""
    } else if (command == strings[121]) {
      sessionManager.install(
          doc.Zc(strings[60]).asObject(),
          doc.Zc(strings[72]).asObject()
      )
      ""
    } else if (command == strings[53]) {
      sessionManager.update(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[100]) {
      sessionManager.installVersion(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[72]).asObject()
      )
      ""
    } else if (command == strings[66]) {
      sessionManager.uninstall(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[5]) {
      sessionManager.cancelAll()
      ""
    } else if (command == strings[75]) {
      sessionManager.cancel(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[133]) {
      sessionManager.launch(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[57]) {
      sessionManager.launchWith(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[113]).getStringOrDefault()
      )
      ""
    } else if (command == strings[138]) {
      sessionManager.showInFolder(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[8]) {
      statusProvider.setState(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[68]) {
      // This branch and the next call the same updateAll method, each with its own list field and
      // a fixed table string as the second argument.
      sessionManager.updateAll(
          doc.Zc(strings[83]).asArrayOrEmpty(),
          strings[101]
      )
      ""
    } else if (command == strings[47]) {
      sessionManager.updateAll(
          doc.Zc(strings[9]).asArrayOrEmpty(),
          strings[98]
      )
      ""
    } else if (command == strings[67]) {
      sessionManager.rollback(doc.Zc(strings[22]).asObject())
      ""
    } else if (command == strings[118]) {
      sessionManager.installPlugins(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[92]).asArrayOrEmpty()
      )
      ""
    } else if (command == strings[1]) {
      // The whole request document is merged into the settings before the install runs, so the
      // install sees the updated state.
      appServices.updateState { it.withTool(doc) }
      sessionManager.install(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[72]).asObject()
      )
      ""
    } else if (command == strings[124]) {
      sessionManager.repair(
          doc.Zc(strings[22]).asObject(),
          updateManager
      )
      ""
    } else if (command == strings[20]) {
      sessionManager.setOption(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[44]).asObject()
      )
      ""
    } else if (command == strings[3]) {
      sessionManager.removeOption(
          doc.Zc(strings[22]).asObject(),
          doc.Zc(strings[44]).asObject()
      )
      ""
    } else if (command == strings[84]) {
      requestClose()
      ""
    } else {
      "${strings[86]}${command}${strings[80]}"
    }
  }

  /**
   * Sends a packet with an empty payload on the packet bus; it does not go through the queue.
   */
  fun requestClose() {
    notifications.dispatch(InteropBootstrap.encodePacket(strings[21], strings[140], ""))
  }

  /**
   * Returns the flow of named JSON messages, both replayed and live, despite the method's name.
   */
  fun observeNotifications(): ObservableSource<Pair<String, Zga>> = pendingValues.getFlow()

  /**
   * Returns the flow of encoded packets.
   */
  fun observePending(): ObservableSource<MessageBuffer> = notifications.getFlow()

  fun getNotifications(): EventBus<MessageBuffer> = notifications

  // Until start() has run, messages are queued instead of published
  private fun sendMessage(name: String, payload: Zga) {
    // Checking disposed before taking the lock skips locking once start() has run; the check is
    // repeated under the lock in case start() finishes in between.
    if (!disposed) {
      lock.withLock {
        if (!disposed) {
          // If a name is queued again, the newer payload replaces the older one and moves to the
          // end of the queue. For example, queuing a, b, a gives a replay order of b, a.
          queuedEntries.removeIf { it.first == name }
          queuedEntries.add(name to payload)
          return
        }
      }
    }
    // This point is reached only after start() has set disposed, so the message goes straight to
    // subscribers.
    pendingValues.dispatch(name to payload)
  }

  private fun setToolOption(tool: Zga, enabled: Boolean) {
    appServices.updateState { it.withToolOption(tool, enabled) }
  }

  private fun setToolNotifications(tool: Zga, enabled: Boolean) {
    appServices.updateState { it.withToolNotifications(tool, enabled) }
  }

  /**
   * Note the argument order: settings comes before tool in withToolSettings.
   */
  private fun setToolSettings(tool: Zga, settings: Zga) {
    appServices.updateState { it.withToolSettings(settings, tool) }
  }

  private fun resetToolSettings(tool: Zga) {
    appServices.updateState { it.withoutToolSettings(tool) }
  }

  /**
   * Turning the option off does not touch the silent-start setting; that setting is written only
   * when enabled is true.
   */
  private fun updateStartup(enabled: Boolean, silent: Boolean) {
    connectivity.setEnabled(enabled)
    if (enabled) {
      appServices.updateState { it.withSilentStart(silent) }
    }
  }

  private fun runUpdateScript() {
    // The proxy is closed before the pending update path is read.
    proxyManager.close(false)
    val path: String = proxyManager.getPendingUpdatePath()
    if (SystemInfo.isWindows()) {
      val args = listOf(strings[56], path)
      try {
        // If the locator returns null, the !! throws; that error is caught below, like a failure
        // to start the process.
        ProcessRunner.start(ExecutableLocator.find(strings[117])!!, args)
        return
      } catch (error: Throwable) {
        Logger.Zc("${strings[64]}${path}${strings[62]}")
        updateManager.install(path)
        return
      }
    }
    updateManager.install(path)
  }

  /**
   * Two of the fields are fixed integers; the last one is true only when the app is not sandboxed.
   */
  private fun buildEnvironment(): Zga {
    return jsonObject(
        strings[65] to SystemInfo.getPlatform().toLowerCase(),
        strings[27] to describeOs(),
        strings[45] to updateManager.getVersion(),
        strings[4] to 90,
        strings[2] to 140,
        strings[126] to !SystemInfo.isSandboxed()
    )
  }

  /**
   * On Linux with a detected distribution, the result is the distribution name and version, then a
   * table string, then the OS name and version, then a closing parenthesis. In every other case it
   * is just the OS name and version separated by a space.
   */
  private fun describeOs(): String {
    val os = "${SystemInfo.getOsName()} ${SystemInfo.getOsVersion()}"
    if (!SystemInfo.isLinux()) {
      return os
    }
    // A distribution equal to Distributions.fallback() counts as not detected, so the plain OS
    // text is returned.
    if (FileUtils.currentDistribution() == Distributions.fallback()) {
      return os
    }
    return "${FileUtils.currentDistribution().name} ${FileUtils.currentDistribution().version}${strings[14]}${os})"
  }

}
