/*
 * Collects feature-usage statistics, validates them against a whitelist, stores each event as one
 * JSON line in a local log file and periodically uploads that file. Events pass from the
 * FeatureUsageLogger through a bounded channel to a consumer coroutine, which writes them while
 * holding eventLogFileMutex. The same mutex guards the sink, the enabled flag and the
 * flush-read-send-reset cycle, and every Unsafe method expects the caller to already hold it. A
 * background loop adds settings, OS and baseline states at most daily, sends once the statistics
 * period has elapsed, and logs a heartbeat. Uploading depends on a remote assistant XML, refreshed
 * daily, which supplies the upload URL, a traffic percentage and the whitelist location.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.fus.Product
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.os.systemInfo.AdvancedOsInfo
import com.jetbrains.toolbox.platform.os.systemInfo.LinuxInfo
import com.jetbrains.toolbox.platform.os.systemInfo.MacInfo
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.systemInfo.WindowsInfo
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.ProductLicense
import java.io.ByteArrayInputStream
import java.util.UUID
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.absoluteValue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Fixed OS label attached to statistics; like the other top-level vals here, it is computed once
 * when the file's class is initialized.
 */
internal val OSforStatistics = when (Os.current) {
  Os.Linux -> "Linux"
  Os.Mac -> "Mac OS X"
  Os.Windows -> "Windows"
}

/**
 * On Linux the label gains the lowercased distro id, so a distro id of Ubuntu gives Linux/ubuntu.
 */
internal val OSFlavorForStatistics = when (val currentOsInfo = AdvancedOsInfo.current) {
  is LinuxInfo -> "$OSforStatistics/${currentOsInfo.distroInfo.id.lowercase()}".trim()
  is MacInfo -> OSforStatistics
  is WindowsInfo -> OSforStatistics
}

/**
 * Linux reports the distribution's version string, while Mac and Windows report Os.currentVersion.
 */
internal val OSVersionForStatistics = when (val currentOsInfo = AdvancedOsInfo.current) {
  is LinuxInfo -> currentOsInfo.distroInfo.version.trim()
  is MacInfo -> Os.currentVersion.toString()
  is WindowsInfo -> Os.currentVersion.toString()
}

/**
 * Any other backend name yields null, and addStates then logs no keychain event.
 */
internal fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? = when (keychain.backend) {
  "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
  "linux-fallback" -> FusEnums.KeychainBackend.Fallback
  "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
  else -> null
}

/**
 * Falls back to looking up the product code by display name when the license carries no code.
 */
internal val ProductLicense.codeString
  get() = code ?: Product.codeByDisplayName(displayName)

class JetBrainsAnalyticsImpl(
  private val deviceId: String,
  override val logFile: Path,
  private val sentEventsFile: Path,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storageManager: StorageManager,
  private val themeManager: ThemeManager,
  private val performanceMetrics: PerformanceMetrics?,
  private val keychain: Keychain,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
) : JetBrainsAnalytics {
  // Writer for logFile. It is replaced on each reset and accessed only while eventLogFileMutex is
  // held.
  private var eventLogFileSink: BufferedSink? = null
  // Checked under the mutex before every write and flush, so disabling stops file output
  // immediately.
  override var enabled = false
    private set

  // Upload endpoint from the assistant XML; while it is empty, actual sending is not permitted.
  private var url = ""
  // Set only after an assistant XML has been processed; until then flushReadSendAndReset neither
  // sends nor resets the log.
  private var fusAssistantProcessed = false
  // When false, collected events are recorded as discarded and the log is reset instead of being
  // uploaded.
  private var actualSendingPermitted = false

  // Last emission times of the periodic groups; starting at EPOCH makes each first check due at
  // once.
  private var myHeartbeatDumpedAt = Instant.EPOCH
  private var myStateDumpedAt = Instant.EPOCH
  private var myUserStateDumpedAt = Instant.EPOCH
  private var myToolsStatesDumpedAt = Instant.EPOCH
  // Channels reported since the last full tool dump, so calls between dumps log only newly seen
  // channels.
  private val channelsDumped = mutableSetOf<ChannelId>()
  private var myProjectsStatesDumpedAt = Instant.EPOCH
  private var myPerformanceDumpedToLogAt = Instant.EPOCH
  private var myBaselineDumpedAt = Instant.EPOCH
  private var myLastSendAt = Instant.EPOCH
  private val myStartTime: Instant = Clock.System.now()

  // Created locked so that the event consumer and public callers wait until init has applied the
  // saved enabled flag and opened the log; the init coroutine unlocks it.
  private val eventLogFileMutex = Mutex(true) // Locked until initialization is completed

  // Track the hash of the whitelist that we have based our validation on, if it matches the downloaded one skip the update
  private var lastProcessedWhitelistHash = 0

  // Refreshes the assistant with a one-day period. The lambda yields true only when the XML was
  // downloaded and processed, and it logs any exception and yields false.
  private val updateFusAssistant = RepeatAfterPeriod(
    1.days,
    {
      try {
        downloadFUSAssistant()?.let {
          processFUSAssistant(it)
        } == true
      } catch (t: Exception) {
        Logger.warn(t)
        false
      }
    }
  )

  // Holds up to 1000 pending events. trySend in the log writer drops an event rather than blocking
  // when the buffer is full.
  private val logEventChannel = Channel<LogEvent>(1000)

  // encodeDefaults puts every field in both stored and uploaded JSON. oneLineJson keeps these
  // settings but disables pretty printing, so each event fits on one log line.
  private val json = Json(jsonx, builderAction = { encodeDefaults = true })
  private val oneLineJson = Json(json, builderAction = { prettyPrint = false })
  // Rules start from the bundled whitelist, and its byte hash is stored so that an identical
  // downloaded whitelist is not parsed again.
  private val validationRuleStorage = SimpleValidationRuleStorage(
    javaClass.getResourceAsStream("/fus-whitelist.json").let { stream ->
      val embeddedWhitelist = stream.readAllBytes()
      parseMetadata(embeddedWhitelist.toString(Charsets.UTF_8)).also {
        lastProcessedWhitelistHash = embeddedWhitelist.contentHashCode()
      }
    },
    dataVersionConverter = {
      EventLogBuild.fromString(it)
    },
  )
  private val validator = SensitiveDataValidator(validationRuleStorage)

  override val logger: FeatureUsageLogger

  init {
    // Applies the saved enabled flag (which opens the log when it is true) and releases the mutex.
    // After a 5-second pause it then loops every 5 minutes: daily states, baseline, a send if due,
    // then a heartbeat.
    coroutineScope.launch {
      enableUnsafe(settingsManager.settings.value.statistics.enabled)
      eventLogFileMutex.unlock()

      // Initialization done, now we can start reading user settings and other (background) consumers
      delay(5.seconds)
      while (true) {
        addStates()
        addBaselineMetrics()
        backgroundSend()
        delay(5.minutes)
        heartbeat()
      }
    }
    // Drains the channel for the object's lifetime, validating each event only when the internal
    // validateStats setting is on.
    coroutineScope.launch {
      for (logEvent in logEventChannel) {
        val event = if (settingsManager.settings.value.internal.validateStats) {
          validator.validateEvent(logEvent)
        } else {
          logEvent
        }
        if (event != null) {
          // The write needs the lock, enabled and an open sink, so events that arrive while
          // statistics are disabled are dropped.
          eventLogFileMutex.withLock {
            if (enabled) {
              eventLogFileSink?.let {
                oneLineJson.encodeToBufferedSink(
                  serializer = LogEvent.serializer(),
                  value = event,
                  sink = it,
                )
                it.writeUtf8(System.lineSeparator())
              }
            }
          }
        } else {
          Logger.debug("Anonymizing Linux version")
          // A rejected OS-version event is not dropped: it is stored rewritten with os Linux/other
          // and an empty version. Every other rejected event is only logged as a warning.
          if (logEvent.isOSVersion()) {
            eventLogFileMutex.withLock {
              if (enabled) {
                eventLogFileSink?.let {
                  oneLineJson.encodeToBufferedSink(
                    serializer = LogEvent.serializer(),
                    value = logEvent.fixOSVersion(),
                    sink = it,
                  )
                  it.writeUtf8(System.lineSeparator())
                }
              }
            }
          } else {
            Logger.warn("Validation failed for event ${json.encodeToString(LogEvent.serializer(), logEvent)}")
          }
        }
      }
    }
    // Bridges the synchronous logger API to the channel, so logging callers never wait on file
    // I/O.
    val logWriter = object: FeatureUsageLogWriter {
      override fun writeEvent(event: LogEvent) {
        logEventChannel.trySend(event)
      }
    }
    // Every event carries the per-process session id and a bucket derived from the device id.
    logger =
      FeatureUsageLogger(
        schemaVersion = 1,
        sessionId = sessionId,
        build = Build.buildNumber,
        bucket = userIdToBucket(deviceId),
        writer = logWriter,
      )
  }

  private suspend fun backgroundSend() {
    // Returns until statisticsPeriod has passed since the last send attempt. For example, with a
    // one-hour period and an attempt 20 minutes ago, the loop skips this round.
    if (Clock.System.now() < myLastSendAt.plus(settingsManager.settings.value.internal.statisticsPeriod))
      return

    flushReadSendAndReset()
  }

  // Refreshes the assistant if it is due, then flushes under the lock and picks one outcome. If
  // disabled, the log is reset. If the log is empty, nothing happens. If sending is not permitted,
  // the batch is recorded as discarded and the log reset. Otherwise the batch is uploaded.
  private suspend fun flushReadSendAndReset() {
    updateFusAssistant.performIfNecessary()
    if (!fusAssistantProcessed) {
      Logger.warn("FUS assistant not processed, can't send feature usage statistics")
      // Advancing myLastSendAt postpones the next attempt by a full period even though nothing was
      // sent, and the log keeps collecting events.
      myLastSendAt = Clock.System.now()
      return
    }
    eventLogFileMutex.withLock {
      // Flushing first puts buffered lines on disk before the file is read back.
      flushEventLogFileUnsafe()
      if (!enabled) {
        resetLogFileUnsafe()
        return@withLock
      }
      // An empty log returns without touching myLastSendAt, so the next loop iteration tries
      // again.
      val events = readMetricsFromFileUnsafe() ?: return@withLock
      if (!actualSendingPermitted) {
        reportSendingEventsUnsafe(events, true)
        resetLogFileUnsafe()
        myLastSendAt = Clock.System.now()
        return@withLock
      }

      sendMetricsAndResetLogFileUnsafe(events)
    }
  }

  override suspend fun flushEventLogFile() = eventLogFileMutex.withLock { flushEventLogFileUnsafe() }

  private suspend fun flushEventLogFileUnsafe() {
    if (enabled) {
      eventLogFileSink?.flush()
    }
  }

  override suspend fun enable(enabled: Boolean) = eventLogFileMutex.withLock {
    enableUnsafe(enabled)
  }

  // A repeated value is a no-op. A change closes the current sink and opens a fresh, truncated log
  // only when enabling; enabling also logs baseline metrics if a day has passed.
  private suspend fun enableUnsafe(enabled: Boolean) {
    if (this.enabled == enabled) {
      return
    }
    this.enabled = enabled
    resetLogFileUnsafe()
    if (enabled) {
      addBaselineMetrics()
    }
  }

  private fun heartbeat() {
    val now = Clock.System.now()
    // Refreshes performance data and counts a heartbeat at most once per 5 minutes.
    if (now >= myHeartbeatDumpedAt.plus(5.minutes)) {
      performanceMetrics?.updatePerformanceData()
      logger.log(Fus.Counters.Performance.heartbeat)
      myHeartbeatDumpedAt = Clock.System.now()
    }
  }

  override suspend fun forceSend() {
    flushReadSendAndReset()
  }

  // Logs each toolbox setting only if it changed, or all of them when forced; addStates forces
  // this with a default SelfSettings as the old value.
  override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
    if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically)
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_TOOLBOX, newSettings.update.installAutomatically)
    if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically)
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS, newSettings.tools.updateAllAutomatically)
    if (forced || oldSettings.tools.createStartMenuShortcuts != newSettings.tools.createStartMenuShortcuts)
      addToolboxSettingsState(ToolboxSettingsField.START_MENU_SHORTCUT_ALL_TOOLS, newSettings.tools.createStartMenuShortcuts)
    if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey)
      // Reports only whether any hotkey is set.
      addToolboxSettingsState(ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.isNotEmpty())
    if (forced || newSettings.channelHistory != oldSettings.channelHistory)
      // Counts as on when channelHistory is greater than 1.
      addToolboxSettingsState(ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
    if (forced || oldSettings.autostart != newSettings.autostart)
      addToolboxSettingsState(ToolboxSettingsField.AUTORUN, newSettings.autostart)
    if (forced || oldSettings.startMenuShortcut != newSettings.startMenuShortcut)
      addToolboxSettingsState(ToolboxSettingsField.START_MENU_SHORTCUT, newSettings.startMenuShortcut)
    if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled)
      addToolboxSettingsState(ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
    val installLocation = newSettings.install_location
    if (forced || oldSettings.install_location != installLocation)
      addToolboxSettingsState(
        ToolboxSettingsField.CUSTOM_LOCATION,
        !installLocation.isNullOrEmpty() && installLocation != StandardPaths.toolboxDataLocation.toString()
      )
    if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
      // Logs the chosen theme together with the theme currently in effect, dark or light.
      logger.log(Fus.States.Settings.theme, newSettings.ui.theme, if (themeManager.isDarkTheme.value) Theme.Dark else Theme.Light)
    }
    if (forced ||
      oldSettings.ui.language != newSettings.ui.language ||
      oldSettings.tools.localizeTools != newSettings.tools.localizeTools
    ) {
      logger.log(Fus.States.Settings.language, newSettings.ui.language, newSettings.tools.localizeTools)
    }

    if (forced) {
      logger.log(Fus.States.Settings.proxy, newSettings.proxy.let { if (it.enabled) it.type else ProxyType.DISABLED })
    } else {
      // Turning the proxy off reports DISABLED, turning it on or changing its type reports the new
      // type, and no change logs nothing.
      val newProxyType = when {
        oldSettings.proxy.enabled != newSettings.proxy.enabled && !newSettings.proxy.enabled ->  ProxyType.DISABLED
        oldSettings.proxy.enabled != newSettings.proxy.enabled && newSettings.proxy.enabled -> newSettings.proxy.type
        oldSettings.proxy.type != newSettings.proxy.type -> newSettings.proxy.type
        else -> null
      }
      if (newProxyType != null) {
        logger.log(Fus.States.Settings.proxy, newProxyType)
      }
    }
  }

  // The built Fus keeps its services event private and the build has no Datalore or Space service
  // instances to count, so the service state logs nothing.
  override fun addServiceState(serviceManager: ServiceManager) {
  }

  override fun addRegionState(region: UIRegion) {
    logger.log(Fus.States.Settings.region, region)
  }

  override suspend fun addToolStatuses(tools: Map<ChannelId, ToolInstance>) {
    // A full dump of all tools and the tool count happens at most daily. An empty map never counts
    // as a dump, so it does not restart the daily timer.
    val shouldDump = isTimeToDump(myToolsStatesDumpedAt) && tools.isNotEmpty()

    addToolStates(tools, shouldDump)
    addToolCountStates(tools, shouldDump)

    if (shouldDump) myToolsStatesDumpedAt = Clock.System.now()
  }

  private fun addStates() {
    // The daily dump compares the current settings against defaults with forced set, then logs the
    // selected tab and the OS name, version, architecture and keychain backend.
    if (isTimeToDump(myStateDumpedAt)) {
      addSettingsStates(settingsManager.settings.value, SelfSettings(), true)

      logger.log(Fus.States.UI.tabs, storageManager.storage.value.selectedMainPageTab)

      logger.log(Fus.States.OperatingSystem.name, OSforStatistics)
      logger.log(Fus.States.OperatingSystem.version, OSFlavorForStatistics, OSVersionForStatistics)
      logger.log(Fus.States.OperatingSystem.architecture, OS.cpuArch)
      keychainBackend(keychain)?.let { logger.log(Fus.States.OperatingSystem.keychain, it) }
      myStateDumpedAt = Clock.System.now()
    }
  }

  override fun addUserStates(accountManager: AccountManager) {
    if (isTimeToDump(myUserStateDumpedAt)) {
      // Records whether there is an active JBA account, any space account and an active enterprise
      // account.
      logger.log(
        Fus.States.User.authenticated,
        accountManager.jba.activeAccount.value != null,
        accountManager.space.accounts.value.isNotEmpty(),
        accountManager.enterprise.activeAccount.value != null,
      )
      myUserStateDumpedAt = Clock.System.now()
    }
  }

  // Reads the log line by line on the IO dispatcher and skips blank lines. A line that fails to
  // decode is logged and skipped instead of aborting the read.
  private suspend fun getRawEventsUnsafe(): List<LogEvent> = withContext(Dispatchers.IO) {
    buildList {
      fileSystem.source(logFile).buffer().use {
        while (!it.exhausted()) {
          val string = it.readUtf8Line()?.nullIfBlank ?: continue
          try {
            val logEvent = json.decodeFromString(LogEvent.serializer(), string)
            add(logEvent)
          } catch (t: Throwable) {
            // Prevent de-serialization exceptions from bubbling up and messing with events
            Logger.error(t, "Invalid event log entry encountered: $string ${t.message}")
          }
        }
      }
    }
  }

  private suspend fun resetLogFileUnsafe() {
    // When disabled, the closed sink stays referenced, but every write and flush checks enabled
    // first.
    eventLogFileSink?.close()
    if (enabled) {
      initLogFileUnsafe()
    }
  }

  // Opening the sink replaces any existing log content, so a reset discards events that were
  // already read or sent.
  private suspend fun initLogFileUnsafe() {
    logFile.parent?.let { fileSystem.createDirectories(it) }
    eventLogFileSink = fileSystem.sink(logFile).buffer()
  }

  private fun addToolStates(tools: Map<ChannelId, ToolInstance>, shouldDump: Boolean) {
    // A dump clears channelsDumped so that every tool is logged again and the counters cover all
    // of them; between dumps the counters cover only new channels and are not logged.
    if (shouldDump) channelsDumped.clear()

    var customSettingsLocations = 0
    var customNames = 0
    var eapEnabled = 0
    tools.forEach { (channelId, tool) ->
      if (channelsDumped.contains(channelId)) return@forEach

      val installedTool = tool.tool
      val installedToolChannel = tool.channel
      // The tool counts toward eapEnabled when quality.order exceeds 10000.
      val quality = installedToolChannel.updateFilter.quality
      val hasCustomSettingsDirectory = installedToolChannel.intellij?.configDirectoriesOverride != null
      if (hasCustomSettingsDirectory) customSettingsLocations++

      val hasCustomName = installedToolChannel.customName != null
      if (hasCustomName) customNames++

      if (quality.order > 10000) eapEnabled++

      logger.logVararg(Fus.States.Common.installedTools) {
        product = installedTool.toolId
        build = installedTool.buildNumber
        stayOn = installedToolChannel.updateFilter.version?.name
        stayOnEnabled = installedToolChannel.updateFilter.version != null
        autoupdateEnabled = installedToolChannel.autoUpdate
        customDirectory = FusEnums.State.of(hasCustomSettingsDirectory)
        customName = FusEnums.State.of(hasCustomName)
        manuallyInstalled = false
        this.quality = quality.name.lowercase()
        // heapSize is set only when xmx is present and non-blank.
        installedToolChannel.intellij?.xmx?.nullIfBlank?.let {
          heapSize = it
        }
      }

      // Marking after logging means each channel is logged once until the next daily dump clears
      // the set.
      channelsDumped.add(channelId)
    }
    if (shouldDump) {
      // Each counter is logged as a tool setting that is on when at least one tool uses it; for
      // example, 2 renamed tools log RENAME_USAGES as on with amount 2.
      addToolSettingsState(ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES, customSettingsLocations > 0, numberOfTimes = customSettingsLocations)
      addToolSettingsState(ToolSettingsField.RENAME_USAGES, customNames > 0, numberOfTimes = customNames)
      addToolSettingsState(ToolSettingsField.EAP_ENABLED, eapEnabled > 0, numberOfTimes = eapEnabled)
    }
  }


  private fun addToolCountStates(tools: Map<ChannelId, ToolInstance>, shouldDump: Boolean) {
    if (shouldDump) {
      logger.log(Fus.States.Common.toolCount, tools.size, 0)
    }
  }

  private fun addToolboxSettingsState(field: ToolboxSettingsField, state: Boolean) {
    logger.log(Fus.States.Settings.toolbox, field, FusEnums.State.of(state))
  }

  private fun addToolSettingsState(field: ToolSettingsField, state: Boolean, numberOfTimes: Int? = null) {
    logger.logVararg(Fus.States.Settings.tools) {
      this.field = field
      this.state = FusEnums.State.of(state)
      numberOfTimes?.let { amount = it }
    }
  }

  private fun isTimeToDump(time: Instant): Boolean {
    // True once more than a day has passed since the given time, so EPOCH is always due.
    return Clock.System.now() > time.plus(1.days)
  }

  private fun addBaselineMetric(group: EventLogGroup) = logger.logBaseline(group)

  private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
    val session = downloadManager.createSession()
    return session.getAsync(url, 1024L * 1024)
  }

  // Returns null when the download is Failed or NotConnected or the bytes do not parse as XML; any
  // other result counts as a successful download.
  private suspend fun downloadFUSAssistant(): Document? {
    val (result, data) = loadFile("https://resources.example/storage/fus/config/TB/lion-v3-assistant.xml")

    if (result is DownloadResult.Failed || result is DownloadResult.NotConnected) {
      val errorMessage = if (result is DownloadResult.Failed) result.error else "Not connected"
      Logger.error("Failed to download fus-assistant.xml: $errorMessage")
      return null
    }

    Logger.info("Downloaded fus-assistant.xml")

    val docFactory = DocumentBuilderFactory.newInstance()
    // The document comes from the network, so external entities and DTDs must not be resolved
    docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
    docFactory.isExpandEntityReferences = false
    val docBuilder = docFactory.newDocumentBuilder()
    return try {
      ByteArrayInputStream(data).use {
        docBuilder.parse(it)
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to parse fus-assistant.xml: ${t.message ?: "Unknown error"}")
      null
    }
  }

  // Uses only the first service element. Its url becomes the upload endpoint, its
  // white-list-service value plus TB.json becomes the whitelist URL, and percent-traffic gates
  // sending. A non-numeric percentage throws, is logged, and leaves fusAssistantProcessed
  // unchanged.
  private suspend fun processFUSAssistant(document: Document): Boolean {
    try {
      val services = document.getElementsByTagName("service")
      val serviceElement = (0 until services.length).asSequence().map { services.item(it) }.filterIsInstance<Element>()
        .firstOrNull() ?: return false

      url = serviceElement.getAttribute("url")
      val serviceUrl = serviceElement.getAttribute("white-list-service") + "TB.json"
      val percent = serviceElement.getAttribute("percent-traffic").toInt()
      // Sending requires the device to fall inside the percentage and a non-empty upload URL.
      actualSendingPermitted = isEnabled(percent) && url.isNotEmpty()

      // Whitelist failures are logged inside this call and do not stop the assistant from counting
      // as processed.
      fetchAndProcessWhitelist(serviceUrl)

      fusAssistantProcessed = true
      return true
    } catch (t: Throwable) {
      Logger.error(t, "Failed to process fus-assistant.xml: ${t.message ?: "Unknown error"}")
      return false
    }
  }

  // Only a Failed result returns early. Parsing is skipped when the bytes hash to the last
  // processed value, for example when an unchanged whitelist is downloaded on consecutive days.
  private suspend fun fetchAndProcessWhitelist(url: String) {
    val (result, data) = loadFile(url)

    if (result is DownloadResult.Failed) {
      Logger.error("Failed to load statistics whitelist ${result.error}")
      return
    }

    try {
      if (lastProcessedWhitelistHash != data.contentHashCode()) {
        lastProcessedWhitelistHash = data.contentHashCode()
        validationRuleStorage.update(parseMetadata(data.toString(Charsets.UTF_8)))
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to parse FUS whitelist: ${t.message ?: "Unknown error"}")
    }
  }

  // Returns null for an empty log. Otherwise it groups events into records of at most 200, so 450
  // events become records of 200, 200 and 50, and validates the whole report.
  private suspend fun readMetricsFromFileUnsafe(): ValidatedFusReport? {
    val rawEvents = getRawEventsUnsafe()
    if (rawEvents.isEmpty()) {
      return null
    }
    return validator.validateReport(
      ValidatedFusReport(
        "TB",
        com.jetbrains.toolbox.deviceId(),
        "TB",
        null,
        rawEvents.chunked(200).map { events ->
          ValidatedFusRecord(events)
        },
      )
    )
  }

  private suspend fun sendMetricsAndResetLogFileUnsafe(events: ValidatedFusReport) {
    withContext(Dispatchers.IO) {
      val session = downloadManager.createSession()
      val wrappedEvents = json.encodeToJsonElement(ValidatedFusReportSerializer(), events).jsonObject
      val (result, data) = session.post(
        url = url,
        requestBody = wrappedEvents,
      )
      // On NotConnected only the send time advances, so the log is kept and retried after a
      // period. On a server error the batch is recorded as not successful and the log is still
      // reset.
      val isSuccessful = if (result is DownloadResult.NotConnected) {
        Logger.error("Network error when sending statistics: ${result.error}")
        myLastSendAt = Clock.System.now()
        return@withContext
      } else if (result is DownloadResult.Failed) {
        Logger.error("Statistics server error when sending statistics: ${result.error} ${data.toString(Charsets.UTF_8)}")
        false
      } else true
      reportSendingEventsUnsafe(events, isSuccessful)
      resetLogFileUnsafe()
      myLastSendAt = Clock.System.now()
    }
  }

  // Overwrites sentEventsFile, so it holds only the latest batch. The info line lists the event
  // count of each record, for example Sent 200, 50 events.
  private fun reportSendingEventsUnsafe(events: ValidatedFusReport, isSuccessful: Boolean) {
    Logger.info("${if (isSuccessful) "Sent" else "Discarded"} ${events.records.joinToString { it.events.count().toString() }} events")
    sentEventsFile.parent?.let { fileSystem.createDirectories(it) }
    fileSystem.sink(sentEventsFile, false).buffer().use {
      json.encodeToBufferedSink(ValidatedFusReport.serializer(), value = events, sink = it)
    }
  }

  private fun isEnabled(percent: Int): Boolean {
    // Buckets the device by the hash of its id into 0 to 99 and admits buckets below percent. For
    // example, a hash of 1234 falls in bucket 34 and sends when percent is 50.
    return (deviceId.hashCode().absoluteValue % 100) < percent
  }

  private fun addBaselineMetrics() {
    // Logs a baseline for every counter group and state group at most once a day.
    if (isTimeToDump(myBaselineDumpedAt)) {
      for (group in (Fus.Counters.groups + Fus.States.groups)) {
        addBaselineMetric(group)
      }
      myBaselineDumpedAt = Clock.System.now()
    }
  }

  private fun parseMetadata(metadataJson: String) = json.decodeFromString(EventGroupRemoteDescriptors.serializer(), metadataJson)

  companion object {
    // Identifies the OS-version state event by matching both its group id and its event id.
    private fun LogEvent.isOSVersion(): Boolean =
      this.group.id == Fus.States.OperatingSystem.group.id &&
        this.event.id == Fus.States.OperatingSystem.version.eventId

    // Copies the event with os set to Linux/other and version emptied; adding the map replaces
    // those keys if they already exist.
    private fun LogEvent.fixOSVersion() = LogEvent(
      recorderVersion, session, build, bucket, time, group,
      LogEventAction(event.id, event.state, event.count, event.data + mapOf("os" to "Linux/other", "version" to "")),
    )

    // The last 12 characters of a random UUID; as a companion value, it is shared by every
    // instance in the process.
    private val sessionId = UUID.randomUUID().toString().substring(24, 36) // Random id of the current session for statistics events
  }
}
