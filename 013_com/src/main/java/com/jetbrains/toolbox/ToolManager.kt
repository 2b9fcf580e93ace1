/*
 * Coordinates launching a matching product item as a background install task, and publishes an
 * observable JSON state for listeners. The constructor subscribes to three update streams, passing
 * this manager to each listener. Launch requests go from process or relaunch through
 * prepareLaunch, which checks the item and claims the one-shot started flag before starting an
 * InstallTask. A shared AtomicReference holds the current state snapshot; refreshState replaces it
 * and pushes a createInfo document to subscribers only when the settings changed. Every message
 * text comes from the companion's strings table, which must be filled before any instance code
 * runs.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.tinylog.kotlin.Logger

class ToolManager(
  private val itemSource: ItemSource2,
  private val downloadService: PatchManager,
  private val pathResolver: ToolInstallation,
  private val logger: ToolboxLogger,
  private val taskRunner: Environment,
  private val appConfig: EntryCache,
  private val eventBus: SettingsStore2,
  private val environment: EnvironmentConfig,
  private val shortcutManager: Notifier,
  private val stateFactory: UpdateChecker
) : ItemCallback {

  /**
   * This block runs before the stateHolder, started and stateRef initializers below it, because
   * Kotlin runs initializers in source order, so a subscriber called back at once would see those
   * fields still null.
   */
  init {
    itemSource.getUpdates().subscribe(RefreshAction(this))
    eventBus.getStateUpdates().subscribe(RefreshListener(this))
    downloadService.getUpdates().subscribe(ListenerRegistrar(this))
  }

  private val stateHolder = EventBus<ObjectNode>()
  private val started = AtomicBoolean(false)
  /**
   * The initial snapshot has no client, so isActive is false until a later refresh installs a
   * state whose client is non-null.
   */
  private val stateRef = AtomicReference(
    StateHolder2(isLaunching = false, client = null,
      settings = objectOf(strings[2] to strings[7]))
  )

  @JvmName("getState") fun getState(): ObservableSource<ObjectNode> = stateHolder.getFlow()

  @JvmName("isActive") fun isActive(): Boolean = stateRef.get().getClient() != null

  /**
   * The client is read again after isActive, so a concurrent state swap can still leave it null;
   * on that path a test-version call returns quietly and any other call logs a warning.
   */
  fun relaunch(isTestVersion: Boolean) {
    if (!isActive()) return
    val client = stateRef.get().getClient()
    if (client == null) {
      Logger.debug(strings[1])
      if (isTestVersion) return
      logInfo(strings[33])
    } else {
      prepareLaunch(client, isTestVersion)
    }
  }

  /**
   * The install progress task is created as indeterminate; the finally block always runs
   * callback.execute and notifyChanged, whether installPatch succeeded or threw.
   */
  private fun downloadAndRun(callback: Callback2, item: ProductInfo2, isRestart: Boolean) {
    val isRelease = InstalledTool.isRelease()
    val task = taskRunner.createTask(strings[25], DownloadStatus.INDETERMINATE)
    val parentDir = pathResolver.resolveFile(strings[13], strings[23])
    val info = ChannelDescriptor(false, parentDir, strings[32], strings[3])
    try {
      runProcess(callback, downloadService.installPatch(ActionContext(info, item, null), task, emptyList()), isRestart)
    } catch (e: Throwable) {
      Logger.error(e, "${strings[21]}${item.getVersion()}${strings[17]}")
      // When the task is disabled, the error message is shown, and a non-release build stops here
      // without calling sendNamedTarget.
      if (!task.isEnabled()) {
        logInfo(e.message ?: strings[30])
        if (!isRelease) return
      }
      shortcutManager.sendNamedTarget(item.getBuildNumber())
    } finally {
      callback.execute()
      task.notifyChanged()
    }
  }

  private fun runProcess(callback: Callback2, tool: InstalledTool, isRestart: Boolean) {
    Logger.debug(strings[5])
    val execManager = downloadService.openPatch(tool)
    if (execManager == null) {
      Logger.debug("${strings[22]}$tool${strings[38]}")
      logInfo(strings[14] + tool.getInfo().getUpdateChannel())
      callback.execute()
    } else {
      // The launch arguments end with this process's pid; on macOS the canonical root directory
      // path is appended after a further flag string.
      var args: List<String> = listOf(strings[34], strings[31], strings[19], currentPid().toString())
      if (PlatformInfo.PlatformChecks.isMac()) {
        val rootDir = AppPaths.getRootDir()
        Logger.info("${strings[27]}$rootDir")
        args = args + strings[11] + rootDir.canonicalPath
      }
      try {
        execManager.launchInternal(args)
        Logger.info(strings[12])
        // On a successful launch this JVM exits with status 0, so the callback in this branch runs
        // only if launchInternal throws.
        System.exit(0)
      } catch (e: Throwable) {
        Logger.warn(e, "${strings[16]}${e.message}")
        logInfo(e.message ?: strings[24])
        callback.execute()
      }
    }
  }

  private fun currentPid(): Long = ProcessHandle.current().pid()

  private fun logInfo(message: String) {
    logger.logWarning("${strings[36]}$message")
  }

  /**
   * compareAndExchange returns the previous value, so only the first caller, which sees false,
   * gets a ResetTask, and every later caller gets null.
   */
  private fun tryAcquire() = if (!started.compareAndExchange(false, true)) ResetTask(this) else null

  /**
   * The settings are captured before the state is replaced, so the dispatch happens only when the
   * new settings differ from the old ones.
   */
  private fun refreshState() {
    val lastSettings = getObject(stateRef.get().getSettings() as JsonNode)
    stateRef.set(stateFactory.checkForUpdate())
    if (lastSettings != stateRef.get().getSettings()) {
      stateHolder.dispatch(createInfo())
    }
  }

  /**
   * Builds the published document from the current settings and adds the started flag under the
   * key in strings[0].
   */
  @JvmName("createInfo")
  fun createInfo(): ObjectNode =
    getObject(stateRef.get().getSettings() as JsonNode).also {
      it.put(strings[0], started.get())
    }

  override fun matches(item: ProductInfo2): Boolean = companion.isDefaultName(item.getName())

  override fun process(item: ProductInfo2) {
    prepareLaunch(item, isRestart = false)
  }

  /**
   * A matching item launches only when tryAcquire succeeds; a refused restart returns silently,
   * while a refused normal launch logs a warning.
   */
  private fun prepareLaunch(item: ProductInfo2, isRestart: Boolean) {
    if (!matches(item)) {
      logInfo(strings[39])
    } else {
      val resetTask = tryAcquire()
      if (resetTask == null) {
        Logger.debug(strings[37])
        if (isRestart) return
        logInfo(strings[29])
      } else {
        shortcutManager.sendTarget(item.getBuildNumber())
        BackgroundExecutor.launch(InstallTask(this, item, resetTask, isRestart))
      }
    }
  }

  companion object {
    private lateinit var strings: Array<String>

    /**
     * Fills the 41-slot table from packed text, where each chunk is preceded by a character whose
     * code gives the chunk's length; the first table starts with length 13 and key 14, and the
     * second starts with length 29 and key 45.
     */
    init {
      val decoded = Array(41) { "" }
      var index = 0
      var packed = ""
      var length = packed.length
      var chunkLength = '\r'
      var offset = -1

      // ── decrypt strings ──
      outer@ while (true) {
        var key = 14
        offset++
        var chunk = packed.substring(offset, offset + chunkLength.code)

        // Stage -1 means the first table is being read and stage 0 means the second; the table is
        // published only when the second table's offset reaches its end.
        var stage = -1
        while (true) {
          val plain = decode(key, toXorChars(chunk))
          if (stage == 0) {
            decoded[index++] = plain
            offset += chunkLength.code
            if (offset >= length) {
              strings = decoded
              break@outer
            }
            chunkLength = packed[offset]
          } else {
            decoded[index++] = plain
            offset += chunkLength.code
            if (offset < length) {
              chunkLength = packed[offset]
              continue@outer
            }
            // Switch to the second packed table
            packed = ""
            length = packed.length
            chunkLength = 29.toChar()
            offset = -1
          }
          // After switching tables, every further chunk is decoded with key 45.
          key = 45
          offset++
          chunk = packed.substring(offset, offset + chunkLength.code)
          stage = 0
        }
      }

    }

    val companion = DefaultNameCheck()

    // ── XOR cipher helpers ──
    private fun toXorChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-character chunk is first XORed with 0x7f before the per-position XOR in decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      val length = chars.size
      var position = 0
      while (length > position) {
        val ch = chars[position]
        // The mask repeats every seven positions; for example, position 8 uses mask 29, and with
        // key 14 the character is XORed with 14 xor 29 = 19.
        val mask = when (position % 7) {
          0 -> 57
          1 -> 29
          2 -> 64
          3 -> 38
          4 -> 25
          5 -> 15
          else -> 127
        }
        chars[position] = (ch.code xor (key xor mask)).toChar()
        position++
      }
      // The decoded text is interned, so equal entries share a single String instance.
      return String(chars).intern()
    }
  }
}
