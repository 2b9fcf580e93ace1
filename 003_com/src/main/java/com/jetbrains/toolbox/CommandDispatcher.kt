/*
 * Routes commands from a UI bridge to the app's managers and relays those managers' change events
 * back out as two event streams, one of state pairs and one of interop messages. The constructor
 * subscribes a listener object, built with this dispatcher, to each change source. handleCommand
 * picks a branch by the request's method string and returns either an empty string or serialized
 * data. State pairs are held in a locked queue until flushPendingStates replays them; after that,
 * addState posts them at once. Every key and command name is an entry in a string table that the
 * companion object decodes once, when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import com.jetbrains.toolbox.interop.message.InteropMessage
import com.jetbrains.toolbox.interop.message.InteropMessages
import java.io.File
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class CommandDispatcher(
  private val appManager: ActionManager,
  private val connectionManager: SizeTracker,
  private val updateChecker: Downloader,
  private val toastController: DeepLinkHandler,
  private val telemetryReporter: SessionManager,
  private val settingsStore: ConfigManager,
  private val updateService: ItemsManager,
  private val diagnosticsReporter: AbstractPackageHandler,
  private val proxyConfig: RequestOptions,
  private val sessionTracker: SessionManager2,
  private val licenseManager: DeepLinkHandler2,
  private val windowController: ActionFacade,
  private val jsBridge: ItemContext,
  private val appState: Installer2,
  private val preferences: CommandLineArgs,
) {
  /**
   * Each listener receives this dispatcher, so events from appState, proxyConfig, jsBridge,
   * sessionTracker and the other sources reach it through these subscriptions for as long as the
   * sources hold them.
   */
  init {
    appState.stateChanges().subscribe(StateChangeListener(this))
    appState.pageChanges().subscribe(PageChangeListener(this))
    appState.errorChanges().subscribe(ErrorChangeListener(this))
    appState.progressChanges().subscribe(ProgressChangeListener(this))
    appState.dialogChanges().subscribe(DialogChangeListener(this))
    appState.noticeChanges().subscribe(NoticeChangeListener(this))
    proxyConfig.changes().subscribe(ProxyChangeListener(this))
    appState.restartChanges().subscribe(RestartChangeListener(this))
    jsBridge.itemChanges().subscribe(ItemChangeListener(this))
    jsBridge.taskChanges().subscribe(TaskChangeListener(this))
    jsBridge.toolChanges().subscribe(ToolChangeListener(this))
    sessionTracker.changes().subscribe(SessionChangeListener(this))
    connectionManager.changes().subscribe(ConnectionChangeListener(this))
    updateChecker.changes().subscribe(UpdateCheckListener(this))
    licenseManager.changes().subscribe(LicenseChangeListener(this))
    appManager.itemChanges().subscribe(ActionItemListener(this))
    appManager.stateChanges().subscribe(ActionStateListener(this))
    telemetryReporter.changes().subscribe(TelemetryChangeListener(this))
    jsBridge.pathChanges().subscribe(PathChangeListener(this))
    jsBridge.preferences().changes().subscribe(PreferenceChangeListener(this))
  }

  /**
   * Carries (name, payload) pairs to subscribers of states(); before flushPendingStates runs,
   * pairs go to pendingStates instead.
   */
  private val stateEvents: ChangeNotifier<Pair<String, fR>> = ChangeNotifier()
  /**
   * Carries InteropMessage values to subscribers of messages() and to any caller that posts
   * through messageNotifier().
   */
  private val messageEvents: ChangeNotifier<InteropMessage> = ChangeNotifier()
  /**
   * Becomes true only at the end of flushPendingStates; until then addState queues instead of
   * posting.
   */
  private var ready = false
  /**
   * Guards pendingStates and the change of ready, so a pair added during a flush is either drained
   * by it or posted after it.
   */
  private val lock = ReentrantLock()
  /**
   * Holds state pairs in arrival order until flushPendingStates replays them.
   */
  private val pendingStates = mutableListOf<Pair<String, fR>>()

  /**
   * Posts the strings[118] state with an empty payload, through the same queue-or-post path as
   * every other state.
   */
  private fun sendEmptyState() {
    addState(
      strings[118],
      jsonObjectOf()
    )
  }

  /**
   * Builds the payload recursively: children() is mapped through this same method, so a tree of
   * models of any depth becomes nested payloads, and a model with no children gets an empty list
   * under strings[3].
   */
  private fun toPayload(t: PageModel): fR {
    return jsonObjectOf(
      strings[94] to t.title(),
      strings[61] to t.message(),
      strings[124] to t.details(),
      strings[86] to t.actionLabel(),
      strings[85] to t.notice(),
      strings[14] to t.kind(),
      strings[103] to t.state().toString(),
      strings[82] to t.linkLabel(),
      strings[110] to t.hasAction(),
      strings[67] to t.isActionEnabled(),
      strings[3] to t.children().map { toPayload(it) },
    )
  }

  /**
   * Checks ready once without the lock so that, after startup, a post takes no lock.
   */
  private fun addState(s: String, r: fR) {
    if (!ready) {
      lock.withLock {
        // Checks again under the lock because flushPendingStates may have set ready in between;
        // without this check a pair could be queued after the drain and never posted. Entries
        // matched by SameStateFilter for s and r are dropped first, so the new pair goes to the
        // end of the queue.
        if (!ready) {
          pendingStates.removeIf(SameStateFilter(this, s, r))
          pendingStates.add(s to r)
          return
        }
      }
    }
    stateEvents.post(s to r)
  }

  private fun sendSingleUpdate(r: fR) {
    jsBridge.update(SingleUpdate(r))
  }

  private fun sendToggleUpdate(r: fR, z: Boolean) {
    jsBridge.update(ToggleUpdate(r, z))
  }

  /**
   * PairUpdate is given r1 first and r second, the reverse of this method's parameter order.
   */
  private fun sendPairUpdate(r: fR, r1: fR) {
    jsBridge.update(PairUpdate(r1, r))
  }

  private fun updateStateFlag(r: fR, z: Boolean) {
    jsBridge.update(StateFlagUpdate(r, z))
  }

  /**
   * Stores the enabled value in every case, but pushes SettingUpdate(flag) to the bridge only when
   * enabled is true; with enabled false, flag is ignored.
   */
  private fun applySetting(enabled: Boolean, flag: Boolean) {
    settingsStore.setEnabled(enabled)
    if (enabled) {
      jsBridge.update(SettingUpdate(flag))
    }
  }

  /**
   * Runs once the receiving side is ready: it replays queued pairs in order, clears the queue,
   * reports the current task's message and status, starts appState unless preferences are quiet,
   * and only then sets ready, all while holding the lock.
   */
  fun flushPendingStates() {
    lock.withLock {
      W7.i.b(strings[26])
      pendingStates.forEach { state ->
        W7.i.a(strings[36] + state.first + strings[137])
        stateEvents.post(state)
      }
      pendingStates.clear()
      // Passing true means an empty message only logs here, rather than posting the empty
      // strings[80] message.
      reportMessage(jsBridge.current(), true)
      sendStatusMessage(jsBridge.current())

      if (!preferences.isQuiet()) appState.start()

      ready = true
    }
  }

  fun openAccountPage() {
    Browser.open(appState.accountPage())
  }

  fun openSupportPage() {
    Browser.open(appState.supportPage())
  }

  /**
   * Picks among three outcomes: a non-empty message posts a strings[90] message carrying it; an
   * empty message with z false posts a strings[80] message with empty text; an empty message with
   * z true posts nothing and only logs.
   */
  private fun reportMessage(qs1: Task, z: Boolean = false) {
    val f = qs1.message()
    if (f.isNotEmpty()) {
      W7.i.b(strings[18] + f)
      messageEvents.post(InteropMessages.create(strings[90], strings[72], f))
    } else if (!z) {
      W7.i.b(strings[126])
      messageEvents.post(InteropMessages.create(strings[80], strings[72], ""))
    } else {
      W7.i.b(strings[139])
    }
  }

  /**
   * Posts strings[22] as the text when the task reports isReady(), and strings[2] otherwise.
   */
  private fun sendStatusMessage(qs1: Task) {
    val s = if (qs1.isReady()) strings[22] else strings[2]

    W7.i.b(strings[47] + s)
    messageEvents.post(InteropMessages.create(strings[21], strings[40], s))
  }

  /**
   * Every space in s is replaced by strings[109] before the text goes to toastController, so "a b"
   * becomes "a" + strings[109] + "b".
   */
  fun showToast(s: String) {
    val s2 = s.replace(" ", strings[109])
    toastController.handle(s2)
  }

  /**
   * Query branches return JsonWriter output, action branches return an empty string, and an
   * unknown method returns strings[35] + method + strings[111] instead of throwing.
   */
  fun handleCommand(r: fR): String {
    // The string value taken from r for strings[71] selects the branch below.
    val method = r.a(strings[71]).asString()
    val result = when (method) {
      strings[41] -> JsonWriter.write(buildSystemInfo())
      strings[92] -> {
        appManager.requestCheck(UpdateReason.USER_REQUEST)
        ""
      }
      strings[63] -> {
        sessionTracker.setActive(false)
        ""
      }
      strings[128] -> {
        appManager.setEnabled(false)
        ""
      }
      strings[16] -> {
        proxyConfig.apply(r.a(strings[93]).asString())
        ""
      }
      strings[74] -> {
        JsonWriter.write(sessionTracker.snapshot())
      }
      strings[127] -> {
        JsonWriter.write(
          appManager.describe(),
        )
      }
      strings[52] -> {
        windowController.reset()
        diagnosticsReporter.reset()
        ""
      }
      strings[7] -> {
        diagnosticsReporter.open(
          r.a(strings[68]).asString(),
        )
        ""
      }
      strings[65] -> {
        diagnosticsReporter.navigate(
          r.a(strings[33]).asString(),
        )
        ""
      }
      strings[59] -> {
        diagnosticsReporter.navigate(
          strings[98],
        )
        ""
      }
      // Both lists fall back to empty when their value is absent, so a request carrying only one
      // of them still calls select.
      strings[62] -> {
        windowController.select(
          r.a(strings[32])?.asArray()?.map { it.asString() } ?: emptyList(),
          r.a(strings[129])?.asArray()?.map { it.asString() } ?: emptyList(),
        )
        ""
      }
      strings[53] -> {
        launchInstaller()
        ""
      }
      strings[95] -> {
        windowController.setVisible(true)
        ""
      }
      strings[130] -> {
        windowController.show(
          r.a(strings[141]).asString(),
          r.a(strings[84]).asString(),
          r.a(strings[89]).asObject(),
        )
        ""
      }
      strings[105] -> {
        appState.start()
        ""
      }
      strings[99] -> {
        Browser.open(appState.helpPage())
        ""
      }
      strings[121] -> {
        diagnosticsReporter.clear()
        ""
      }
      strings[142] -> {
        jsBridge.apply(
          r.a(strings[23]).asObject(),
        )
        ""
      }
      strings[6] -> {
        JsonWriter.write(
          jsBridge.snapshot(),
        )
      }
      // The write check runs on the child strings[147] of the current task's directory, not on s2.
      // If it throws anything, the install path stays as it was and the strings[39] state is
      // raised instead.
      strings[55] -> {
        val s2 = r.a(strings[102]).asString()
        val c: File = FileUtils.child(
          File(
            jsBridge.current().directory(),
          ),
          strings[147],
        )
        try {
          DirectoryAccess.ensureWritable(
            c.absolutePath,
            true,
          )
          jsBridge.update(
            SetInstallPath(s2),
          )
        } catch (th: Throwable) {
          addState(
            strings[39],
            jsonObjectOf(),
          )
        }
        ""
      }
      // The preference is written before the check is requested, so the check runs with the new
      // value.
      strings[28] -> {
        jsBridge.preferences().set(r.a(strings[93]).asString(), r.a(strings[58]).asBoolean())
        appManager.requestCheck(UpdateReason.USER_REQUEST)
        ""
      }
      strings[49] -> {
        telemetryReporter.start(
          diagnosticsReporter,
        )
        ""
      }
      strings[64] -> {
        telemetryReporter.stop()
        ""
      }
      // Opening is handed to UiThread, so this command returns before OpenInUi has run.
      strings[50] -> {
        val c2 = r.a(strings[136]).asString()
        UiThread.post(OpenInUi(this, c2))
        ""
      }
      strings[73] -> {
        applySetting(
          r.a(strings[113]).asBoolean(),
          r.a(strings[125]).asBoolean(),
        )
        ""
      }
      strings[76] -> {
        updateService.refresh()
        ""
      }
      strings[5] -> {
        appManager.configure(
          r.a(strings[133]).asObject(),
          r.a(strings[131]).asObject(),
        )
        ""
      }
      strings[123] -> {
        updateStateFlag(
          r.a(strings[17]).asObject(),
          r.a(strings[13]).asBoolean(),
        )
        ""
      }
      strings[107] -> {
        sendToggleUpdate(
          r.a(strings[17]).asObject(),
          r.a(strings[81]).asBoolean(),
        )
        ""
      }
      strings[88] -> {
        sendPairUpdate(
          r.a(strings[17]).asObject(),
          r.a(strings[66]).asObject(),
        )
        ""
      }
      strings[117] -> {
        sendSingleUpdate(
          r.a(strings[17]).asObject(),
        )
        ""
      }
      strings[11] -> {
        appManager.update(
          r.a(strings[148]).asObject(),
          r.a(strings[66]).asObject(),
        )
        ""
      }
      strings[138] -> {
        appManager.install(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[134] -> {
        appManager.installWith(
          r.a(strings[20]).asObject(),
          r.a(strings[66]).asObject(),
        )
        ""
      }
      strings[75] -> {
        appManager.cancel(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[97] -> {
        appManager.cancelAll()
        ""
      }
      strings[24] -> {
        appManager.uninstall(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[1] -> {
        appManager.launch(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[30] -> {
        appManager.launchWith(
          r.a(strings[20]).asObject(),
          r.a(strings[48]).asString(),
        )
        ""
      }
      strings[57] -> {
        appManager.showFolder(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[43] -> {
        licenseManager.handle(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[37] -> {
        appManager.runForAll(
          r.a(strings[25]).asList(),
          strings[54],
        )
        ""
      }
      strings[44] -> {
        appManager.runForAll(
          r.a(strings[108]).asList(),
          strings[45],
        )
        ""
      }
      strings[122] -> {
        appManager.rollback(
          r.a(strings[20]).asObject(),
        )
        ""
      }
      strings[0] -> {
        appManager.launchProjects(
          r.a(strings[20]).asObject(),
          r.a(strings[42]).asList(),
        )
        ""
      }
      // The bridge gets the whole request through ApplyItemUpdate before appManager applies the
      // update.
      strings[19] -> {
        jsBridge.update(
          ApplyItemUpdate(r),
        )
        appManager.update(
          r.a(strings[20]).asObject(),
          r.a(strings[66]).asObject(),
        )
        ""
      }
      strings[119] -> {
        appManager.exportTo(
          r.a(strings[20]).asObject(),
          diagnosticsReporter,
        )
        ""
      }
      strings[9] -> {
        appManager.setOption(
          r.a(strings[20]).asObject(),
          r.a(strings[132]).asObject(),
        )
        ""
      }
      strings[56] -> {
        appManager.resetOption(
          r.a(strings[20]).asObject(),
          r.a(strings[132]).asObject(),
        )
        ""
      }
      // Resets the window with silent = true, then posts the strings[78] message with empty text
      // through clearMessage.
      strings[4] -> {
        windowController.reset(silent = true)
        clearMessage()
        ""
      }
      else -> strings[35] + method + strings[111]
    }
    return result
  }

  fun clearMessage() {
    messageEvents.post(InteropMessages.create(strings[78], strings[96], ""))
  }

  /**
   * Subscribers see pairs posted from the moment they subscribe; queued pairs reach them only when
   * flushPendingStates replays them.
   */
  fun states(): EventStream<Pair<String, fR>> = stateEvents.stream()

  fun messages(): EventStream<InteropMessage> = messageEvents.stream()

  /**
   * Unlike messages(), this returns the notifier itself, so a caller can post messages as well as
   * read them.
   */
  fun messageNotifier(): ChangeNotifier<InteropMessage> = messageEvents

  /**
   * The window is hidden before either launch path, so it stays hidden even when the fallback
   * runs.
   */
  private fun launchInstaller() {
    windowController.setVisible(
      false,
    )
    val s = windowController.target()
    // When direct launch is allowed, the executable found for strings[135] is started with the
    // arguments [strings[38], target]. Any Throwable, including the one raised by !! when locate
    // returns null, is logged and falls back to diagnosticsReporter.open(target).
    if (FeatureFlags.current.canLaunchDirectly()) {
      val args = listOf(strings[38], s)
      try {
        val b = AppDirectories.current
        ShellExecutor.start(
          b.locate(strings[135])!!,
          args,
        )
        return
      } catch (th: Throwable) {
        W7.i.d(
          strings[46] + s + strings[120],
        )
        diagnosticsReporter.open(
          s,
        )
        return
      }
    }
    // Reached only when direct launch is not allowed; both the failure path above and this one
    // open the same target.
    diagnosticsReporter.open(
      s,
    )
  }

  /**
   * The two integer entries are fixed values, and the strings[27] entry is true when FeatureFlags
   * reports a build that is not a release.
   */
  private fun buildSystemInfo(): fR {
    return jsonObjectOf(
      strings[83] to FeatureFlags.current.osName().lowercase(Locale.getDefault()),
      strings[115] to describeSystem(),
      strings[104] to diagnosticsReporter.state(),
      strings[149] to 90,
      strings[140] to 140,
      strings[27] to !FeatureFlags.current.isRelease(),
    )
  }

  /**
   * Returns "name version", for example "P 1" for product P version 1, unless the product is
   * emulated on a target platform that differs from the host. In that case the result is
   * "targetName targetVersion" + strings[87] + "P 1" + ")".
   */
  private fun describeSystem(): String {
    val s = "${FeatureFlags.current.productName()} ${FeatureFlags.current.productVersion()}"
    if (
      !FeatureFlags.current.isEmulated() ||
      FileUtils.targetPlatform() == HostInfo.current.platform()
    ) {
      return s
    }
    return "${FileUtils.targetPlatform().name()} ${FileUtils.targetPlatform().version()}" + strings[87] + s + ')'
  }

  companion object {
    /**
     * Decoded once when the class loads; every strings[n] above depends on the position of each
     * entry in this table.
     */
    private val strings: Array<String> = decodeStrings()

    // Decodes the obfuscated string table in two sections with different keys.
    private fun decodeStrings(): Array<String> {
      // The array has 150 slots; the highest index used above is 149.
      val out = arrayOfNulls<String>(150)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk's length is fixed; each later chunk's length is the char code of the
      // single character just before it, which index++ then skips.
      var chunkLength = 15
      var index = -1
      outer@ while (true) {
        // The first section resets the key to 42 for every chunk; once its data runs out, the
        // second section decodes with key 94, starting from a fixed chunk length of 4.
        var key = 42
        index++
        var chunk = data.substring(index, index + chunkLength)
        var lastSection = false
        while (true) {
          val decoded = decode(key, toChars(chunk))
          out[count++] = decoded
          index += chunkLength
          if (lastSection) {
            if (index >= dataLength) {
              @Suppress("UNCHECKED_CAST")
              return out as Array<String>
            }
            // In the last section, reaching the end of the data returns the filled table;
            // otherwise the next length is read here and the loop continues.
            chunkLength = data[index].code
          } else {
            if (index < dataLength) {
              chunkLength = data[index].code
              continue@outer
            }
            data = ""
            dataLength = data.length
            chunkLength = 4
            index = -1
          }
          key = 94
          index++
          chunk = data.substring(index, index + chunkLength)
          lastSection = true
        }
      }
    }

    /**
     * Only a one-character chunk gets its single character XORed with 0x24 before the shared
     * decoding step.
     */
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, so position 7 uses the same mask as position 0.
        val mask = when (i % 7) {
          0 -> 44
          1 -> 97
          2 -> 39
          3 -> 75
          4 -> 70
          5 -> 74
          else -> 36
        }
        // Each character is XORed with key xor mask; with key 42 at position 0 that value is 42
        // xor 44 = 6.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded entries share one String instance.
      return String(chars).intern()
    }
  }
}
