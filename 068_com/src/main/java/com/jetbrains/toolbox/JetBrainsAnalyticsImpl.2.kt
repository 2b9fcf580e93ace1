/*
 * Collects usage events for the app, buffers them in a local log file and periodically sends them
 * as a validated report. Callers record settings, tools, projects, services, users, OS and
 * performance through the feature-usage logger. The logger hands each event to the private writer,
 * which queues it on a channel; one coroutine drains the channel into the file under a mutex.
 * Sending refreshes a remote assistant document that decides whether sending is permitted and
 * supplies the target URL and updated validation rules. Then, under the same mutex, it flushes the
 * file, reads and validates the events, posts or only records them, and truncates the file.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.fus.Fus.Counters
import com.jetbrains.toolbox.fus.Fus.States
import com.jetbrains.toolbox.fus.Fus.States.Common
import com.jetbrains.toolbox.fus.Fus.States.Settings
import com.jetbrains.toolbox.fus.Fus.States.UI
import com.jetbrains.toolbox.fus.Fus.States.User
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.fus.FusEnums.Uptime
import com.jetbrains.toolbox.manager.ServiceManager

import java.io.BufferedWriter
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.UUID

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/**
 * Implements the analytics interface and is its own coroutine scope, so its launches and the
 * log-file I/O run on the supplied context. By default that context is a supervisor job on the IO
 * dispatcher.
 */
class JetBrainsAnalyticsImpl(
  private val deviceId: String,
  override val logFilePath: String,
  sentEventsFile: String,
  private val progressManager: ProgressManager,
  val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storageManager: StorageManagerImpl,
  private val performanceMetrics: PerformanceMetrics,
  private val keychain: Keychain,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : JetBrainsAnalytics, CoroutineScope {

  /**
   * Only changed through enable; while false, the log writer drops incoming events and no log file
   * writer is open.
   */
  override var enabled: Boolean = false
    private set

  override val logger: FeatureUsageLogger

  /**
   * Null whenever analytics is disabled; the channel consumer then discards events instead of
   * writing them.
   */
  private var eventLogFileWriter: BufferedWriter? = null
  private val sentEvents = File(sentEventsFile)
  /**
   * Report endpoint taken from the assistant document; stays empty until one has been processed.
   */
  private var url: String = ""
  /**
   * Set once an assistant document has been read successfully; until then every send attempt is
   * skipped.
   */
  private var fusAssistantProcessed: Boolean = false
  private var actualSendingPermitted: Boolean = false
  /**
   * The dump timestamps start at EPOCH, so the first check against each of them always passes.
   */
  private var myHeartbeatDumpedAt = Instant.EPOCH
  private var myStateDumpedAt = Instant.EPOCH
  private var myUserStateDumpedAt = Instant.EPOCH
  private var myServiceStateDumpedAt = Instant.EPOCH
  private var myToolsStatesDumpedAt = Instant.EPOCH
  /**
   * Absolute application directories already reported as installed tools since the last daily
   * dump; a tool is logged again only after the set is cleared.
   */
  private val myToolsDumped = mutableSetOf<String>()
  private var myProjectsStatesDumpedAt = Instant.EPOCH
  private var myPerformanceDumpedToLogAt = Instant.EPOCH
  private var myBaselineDumpedAt = Instant.EPOCH
  private var myLastSendAt = Instant.EPOCH
  private val myStartTime = Instant.now()
  private val eventLogFileMutex = Mutex(true)
  /**
   * Hash of the last applied metadata bytes, so an unchanged download does not rebuild the
   * validation rules.
   */
  private var lastProcessedWhitelistHash = 0


  /**
   * Buffered channel of capacity EVENT_BUFFER_SIZE; trySend in the writer fails without blocking
   * once it holds 1000 unconsumed events, and such events are lost.
   */
  private val logEventChannel = Channel<LogEvent>(EVENT_BUFFER_SIZE)

  /**
   * Runs through performIfNecessary with a one-day period; the block yields false when the
   * download fails and otherwise the result of processing the document.
   */
  private val updateFusAssistant = RepeatAfterPeriod(Duration.ofDays(1)) {
    downloadFUSAssistant()?.let { processFUSAssistant(it) } ?: false
  }
  private val validationRuleStorage: SimpleValidationRuleStorage<EventLogBuild>
  val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>>
  private val logWriter: FeatureUsageLogWriter

  val json = Json(jsonx) {}
  private val jsonPrettyPrinted = Json(jsonxPrettyPrinted) {}

  init {
    // The bundled metadata resource must exist, or construction fails; its content seeds the
    // validation rules before any remote update.
    val bs = this.javaClass.getResourceAsStream(stringTable[53])!!.readAllBytes()

    val descriptors = this.parseMetadata(bs.toString(Charsets.UTF_8))
    validationRuleStorage = SimpleValidationRuleStorage<EventLogBuild>(descriptors, { EventLogBuild.fromString(it) })
    validator = SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>>(validationRuleStorage)
    // Hashing the bundled bytes means a remote copy identical to them is never parsed again.
    lastProcessedWhitelistHash = Arrays.hashCode(bs)

    // The log file lock is held from construction until the startup coroutine runs
    launch {
      eventLogFileMutex.unlock()
    }

    // Logged events are appended to the log file, one per line
    launch {
      // The loop holds the mutex per event, so a write never interleaves with a flush, read or
      // reset of the same file.
      for (event in logEventChannel) {
        eventLogFileMutex.withLock {
          eventLogFileWriter?.apply {
            write(json.encodeToString(LogEvent.serializer(), event))
            newLine()
          }
        }
      }
    }

  // The writer must exist before the logger, which receives it as its output.
  logWriter = LogWriter(this)

  logger =
    FeatureUsageLogger(1, sessionId, Build.version, userIdToBucket(deviceId), logWriter)
  }

  suspend fun backgroundSend() {
    // Sends only when the configured statistics period in milliseconds has passed since the last
    // send attempt, not only since the last success.
    if (Instant.now().isAfter(myLastSendAt.plusMillis(settingsManager.settings.value.internal.statisticsPeriod))) {
      flushReadSendAndReset()
    }
  }

  /**
   * Control path for one send cycle; it is reached from backgroundSend and forceSend.
   */
  private suspend fun flushReadSendAndReset() {
    updateFusAssistant.performIfNecessary()

    // Without a processed assistant there is no URL or permission, so the attempt time is advanced
    // and the next one waits a full period.
    if (fusAssistantProcessed == false) {
      Logger.warn(stringTable[28])
      myLastSendAt = Instant.now()
      return
    }

    eventLogFileMutex.withLock {
      flushEventLogFileUnsafe()
      if (enabled) {
        // An empty log yields null and leaves the file untouched.
        val metrics = readMetricsFromFileUnsafe() ?: return@withLock
        if (actualSendingPermitted) {
          sendMetricsAndResetLogFileUnsafe(metrics)
        } else {
          // When sending is not permitted, the report is still written to the sent-events file and
          // the log is cleared, so events do not pile up.
          reportSendingEventsUnsafe(metrics, true)
          resetLogFileUnsafe()
          myLastSendAt = Instant.now()
        }
      } else {
        resetLogFileUnsafe()
      }
    }
  }

  override suspend fun flushEventLogFile() = eventLogFileMutex.withLock {
    flushEventLogFileUnsafe()
  }

  /**
   * The Unsafe suffix marks helpers that expect the caller to hold eventLogFileMutex.
   */
  private suspend fun flushEventLogFileUnsafe() {
    withContext(coroutineContext) {
      eventLogFileWriter?.flush()
    }
  }

  override suspend fun enable(enabled: Boolean) = eventLogFileMutex.withLock {
    enableUnsafe(enabled)
  }

  suspend fun enableUnsafe(enabled: Boolean) {
    // Repeating the current value is a no-op, so the log file is not truncated again.
    if (this.enabled == enabled) return
    this.enabled = enabled
    // Closes any open writer and, when enabling, opens a fresh one over the same file.
    resetLogFileUnsafe()
    if (enabled) addBaselineMetrics()
  }

  fun heartbeat() {
    // Throttles heartbeats to one per 300,000 ms, i.e. five minutes.
    if (Instant.now() < myHeartbeatDumpedAt.plusMillis(300_000)) return
    performanceMetrics.updatePerformanceData()
    logger.log(Counters.Performance.heartbeat)
    myHeartbeatDumpedAt = Instant.now()
  }

  /**
   * Adds current CPU and memory figures before sending, so they are part of this report.
   */
  override suspend fun forceSend() {
    addPerformance()
    flushReadSendAndReset()
  }

  /**
   * Logs each setting only when forced or when it differs between the old and new settings; the
   * flags are reduced to on/off states.
   */
  override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
    if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically)
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_TOOLBOX, newSettings.update.installAutomatically)
    if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically)
      addToolboxSettingsState(ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS, newSettings.tools.updateAllAutomatically)
    if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey)
      addToolboxSettingsState(ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.length > 0)
    if (forced || newSettings.channelHistory != oldSettings.channelHistory)
      // Rollback counts as enabled only when more than one channel version is kept; a value of 1
      // gives off.
      addToolboxSettingsState(ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
    if (forced || oldSettings.autostart != newSettings.autostart)
      addToolboxSettingsState(ToolboxSettingsField.AUTORUN, newSettings.autostart)
    if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled)
      addToolboxSettingsState(ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
    val customLocation = newSettings.applicationInstallDirectory
    if (forced || oldSettings.applicationInstallDirectory != customLocation)
      // Custom location is on when the directory is set and differs from the default application
      // data location.
      addToolboxSettingsState(
        ToolboxSettingsField.CUSTOM_LOCATION,
        customLocation.isNotEmpty() && customLocation != StandardPaths.appLocalDataLocation
      )
    if (forced || oldSettings.ui.theme != newSettings.ui.theme)
      logger.log(Settings.theme, newSettings.ui.theme)
    if (forced || oldSettings.ui.language != newSettings.ui.language)
      logger.log(Settings.language, newSettings.ui.language.toString())
    if (forced) {
      val type = if (newSettings.proxy.enabled) {
        newSettings.proxy.type
      } else {
        ProxyType.DISABLED
      }
      logger.log(Settings.proxy, type)
    } else {
      // Switching the proxy off logs DISABLED; switching it on, or changing its type, logs the new
      // type. For example, enabled HTTP to disabled logs DISABLED, while no change logs nothing.
      val type = if (oldSettings.proxy.enabled != newSettings.proxy.enabled && !newSettings.proxy.enabled) {
        ProxyType.DISABLED
      } else if (oldSettings.proxy.enabled != newSettings.proxy.enabled && newSettings.proxy.enabled
        || oldSettings.proxy.type != newSettings.proxy.type
      ) {
        newSettings.proxy.type
      } else {
        null
      }
      if (type != null) logger.log(Settings.proxy, type)
    }
  }

  override fun addServiceState(serviceManager: ServiceManager) {
    // Logs the counts of the two service instance types at most once per 24 hours.
    if (!isTimeToDump(myServiceStateDumpedAt)) return
    val instances: List<ServiceInstance> = serviceManager.serviceInstances.value
    val dataloreNumber = instances.count { it is DataloreServiceInstance }
    val spacesUrls = instances.count { it is SpaceServiceInstance }
    logger.log(Common.services, dataloreNumber, spacesUrls)
    myServiceStateDumpedAt = Instant.now()
  }

  override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    // The daily dump requires both the elapsed day and a non-empty list; without it, only tools
    // not yet reported are logged.
    var shouldDump = isTimeToDump(myToolsStatesDumpedAt)
    shouldDump = shouldDump && localEntries.isNotEmpty()
    addToolsStates(localEntries, shouldDump)
    addToolsCountStates(localEntries, shouldDump)
    // Aggregate counters are emitted only on a dump, and the timestamp advances after both helpers
    // have run.
    if (shouldDump) {// record the time only when all metrics are done
      myToolsStatesDumpedAt = Instant.now()
    }
  }

  override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
    if (!isTimeToDump(myProjectsStatesDumpedAt)) return
    if (projectEntries.isEmpty()) return
    // Project types other than Local are all counted as remote.
    val localProjectsCount = projectEntries.filter { it.project.type == ProjectType.Local }
    val remoteProjectsCount = projectEntries.filter { it.project.type != ProjectType.Local }
    logger.logVararg(Common.localProjectCount) { localProjectsCount.size }
    logger.logVararg(Common.remoteProjectCount) { remoteProjectsCount.size }
    myProjectsStatesDumpedAt = Instant.now()
  }

  override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) {
      try {
        performanceMetrics.updatePerformanceData(cpuOnly)
        // Performance data is refreshed on every call but written to the log at most once per
        // 60,000 ms, or always on quit.
        if (Instant.now().isAfter(myPerformanceDumpedToLogAt.plusMillis(60_000)) || onQuit) {
          myPerformanceDumpedToLogAt = Instant.now()
          performanceMetrics.logMetrics()
          if (onQuit) {
            // Uptime runs from construction. For example, 26 hours 3 minutes 4 seconds gives days
            // 1, hours 2, minutes 3, seconds 4.
            val uptimeDuration = Duration.between(myStartTime, Instant.now())
            val uptime = Uptime.of(uptimeDuration)
            val days = uptimeDuration.toDays()
            val hours = uptimeDuration.toHoursPart()
            val minutes = uptimeDuration.toMinutesPart()
            val seconds = uptimeDuration.toSecondsPart()
            val formatted = "${days}${stringTable[57]}${hours}${stringTable[33]}${minutes}${stringTable[41]}${seconds}${stringTable[24]}"
            Logger.info(stringTable[62] + uptime + stringTable[61] + formatted + "")
            logger.log(Counters.Performance.uptime, uptime)
            addPerformance()
          }
        }
      }catch (e: Throwable) {
        Logger.info(e, stringTable[15])
      }
  }

  fun addStates() {
    if (!isTimeToDump(myStateDumpedAt)) return
    // Passing default settings as the old value with forced set makes every setting be logged as a
    // full daily snapshot.
    addSettingsStates(settingsManager.settings.value, SelfSettings(), true)
    logger.log(UI.tabs, storageManager.storage.value.selectedMainPageTab)
    logger.log(States.OS.name, OSforStatistics)
    logger.log(States.OS.version, OSFlavorForStatistics, OSVersionForStatistics)
    logger.log(States.OS.architecture, OS.cpuArch)
    // The keychain event is skipped when keychainBackend returns null.
    keychainBackend(keychain)?.let {
      logger.log(States.OS.keychain, it)
    }
    myStateDumpedAt = Instant.now()
  }

  override fun addUserStates(accountManager: AccountManager) {
    if (!isTimeToDump(myUserStateDumpedAt)) return
    // Records only whether each of the two account lists has any entry.
    logger.log(
      User.authenticated,
      accountManager.jba.accounts.value.isNotEmpty(),
      accountManager.space.accounts.value.isNotEmpty()
    )
    myUserStateDumpedAt = Instant.now()
  }

  private suspend fun getRawEventsUnsafe(): List<LogEvent> {
    return withContext(Dispatchers.IO) {
      // Blank lines are skipped, and lines that fail to decode are logged and dropped, so one bad
      // line does not fail the whole report.
      File(logFilePath).readLines().mapNotNull {
        if (it.isEmpty()) null else {
          try {
            json.decodeFromString(LogEvent.serializer(), it)
          } catch (e: Throwable) {
            Logger.error(e, rawEventsStrings[0] + it + " " + e.message)
            null
          }
        }
      }
    }
  }

  private suspend fun resetLogFileUnsafe() {
    withContext(coroutineContext) {
      // The writer is closed even when disabling; a new one is opened only while enabled.
      eventLogFileWriter?.close()
      if (enabled) initLogFileUnsafe()
    }
  }

  private suspend fun initLogFileUnsafe() {
    withContext(coroutineContext) {
      val logFile = File(logFilePath)
      logFile.parentFile.mkdirs()
      // The writer opens the file for overwriting, so this truncates events that were already sent
      // or discarded.
      eventLogFileWriter = logFile.writer().buffered()
    }
  }

  private fun addToolsStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {
    // A dump clears the reported set, so every tool is logged again once per day.
    if (shouldDump) {
      myToolsDumped.clear()
    }
    var changedCustomDir = 0
    var changedRenaming = 0
    var newEAPtools = 0
    for (entry in localEntries) {
      val toolPath = entry.localItem.applicationDir.absolutePath
      if (myToolsDumped.contains(toolPath)) continue
      val rootItem = entry.rootItem
      val settingsModel = entry.settingsModel
      val toolSettings = entry.settings ?: ChannelSettings()
      val toolQuality = toolSettings.filter.quality
      // Counts tools whose data location setting is non-empty as using a custom settings
      // directory.
      val dataLocation = if (settingsModel.intellij?.dataLocation.isNullOrEmpty()) {
        stringTable[40]
      } else {
        changedCustomDir++
        stringTable[39]
      }
      val toolName =
        if (toolSettings.customName.isNullOrEmpty()) stringTable[32] else {
          changedRenaming++
          stringTable[54]
        }
      // A tool counts toward the EAP total when the reference quality built here, with order
      // 10000, is better than the tool's channel quality.
      if (ApplicationQuality(name = stringTable[8], order = 10000).isBetterThan(toolQuality)) newEAPtools++
      logger.logVararg(Common.installedTools) {
        addToolsStatesFields(
          rootItem,
          toolSettings,
          dataLocation,
          toolName,
          entry,
          toolQuality,
          settingsModel
        )
      }
      myToolsDumped.add(toolPath)
    }
    // The three totals are logged only on a dump, even though they are computed on every call.
    if (shouldDump) {
      addToolSettingsState(
        ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES,
        changedCustomDir > 0, changedCustomDir
      )
      addToolSettingsState(ToolSettingsField.RENAME_USAGES, changedRenaming > 0, changedRenaming)
      addToolSettingsState(ToolSettingsField.EAP_ENABLED, newEAPtools > 0, newEAPtools)
    }
  }

  private fun addToolsCountStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {
    if (!shouldDump) return
    // Detected tools are counted as active and the rest as inactive.
    val inactiveCount = localEntries.count { !it.isDetected }
    val activeCount = localEntries.count { it.isDetected }
    logger.log(Common.toolCount, inactiveCount, activeCount)
  }

  private fun addToolboxSettingsState(field: ToolboxSettingsField, state: Boolean) {
    logger.log(Settings.toolbox, field, State.of((state)))
  }

  private fun addToolSettingsState(field: ToolSettingsField, state: Boolean, amount: Int? = null) {
    logger.logVararg(Settings.tools) {
      listOf(
        field,
        State.of(state),
        amount
      )
    }
  }

  /**
   * True once more than 86,400,000 ms (24 hours) have passed since the given time; with EPOCH it
   * is true at once.
   */
  private fun isTimeToDump(time: Instant): Boolean = Instant.now().isAfter(time.plusMillis(86_400_000))

  private fun addBaselineMetric(group: EventLogGroup) = logger.logBaseline(group)

  /**
   * Downloads with a hidden progress that is closed afterwards; the result and body are returned
   * as a pair.
   */
  private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
    val session = downloadManager.createSession()
    val actionProgress = progressManager.createProgress(stringTable[35], ActionProgress.ProgressType.HIDDEN)
    val result = session.getAsync(url, 1024 * 1024, actionProgress)
    actionProgress.close()
    return result
  }

  suspend fun downloadFUSAssistant(): Document? {
    val (result, body) = loadFile(stringTable[18])
    // Failed and NotConnected both yield null; any other result is parsed as XML.
    if (result is DownloadResult.Failed || result is DownloadResult.NotConnected) {
      val error = if (result is DownloadResult.Failed) result.error else stringTable[42]
      Logger.error(stringTable[38] + error)
      return null
    }
    Logger.info(stringTable[5])
    // External entities and external DTDs are not loaded, so parsing uses only the downloaded
    // bytes.
    val documentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
      setFeature("http://xml.org/sax/features/external-general-entities", false)
      setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      isExpandEntityReferences = false
    }
    val documentBuilder = documentBuilderFactory.newDocumentBuilder()
    return try {
      body.inputStream().use(documentBuilder::parse)
    } catch (e: Throwable) {
      Logger.error(e, stringTable[19] + (e.message ?: stringTable[25]))
      null
    }
  }


  /**
   * Reads the first element with the response tag. It then sets the URL, the sending permission
   * and the rules source, and marks the assistant processed only when all of this succeeded.
   */
  suspend fun processFUSAssistant(document: Document): Boolean {
    try {
      val dataNodes = document.getElementsByTagName(stringTable[58])
      val responseData = (0 until dataNodes.length).asSequence()
        .map { dataNodes.item(it) }
        .filterIsInstance<Element>()
        .firstOrNull() ?: return false

      url = responseData.getAttribute(stringTable[59])
      // The attribute is a percentage threshold for isEnabled, and sending also needs a non-empty
      // URL. A non-numeric value throws and the method returns false.
      actualSendingPermitted = responseData.getAttribute(stringTable[14]).toInt().isEnabled() && url.isNotEmpty()  //if url is empty, don't activate sending stats event
      fetchAndProcessWhitelist(responseData.getAttribute(stringTable[17]) + stringTable[27])
      fusAssistantProcessed = true
      return true
    } catch (e: Throwable) {
      Logger.error(e, stringTable[60] + (e.message ?: stringTable[47]))
      return false
    }
  }

  private suspend fun fetchAndProcessWhitelist(whiteListUrl: String) {
    val (result, body) = loadFile(whiteListUrl)
    if (result is DownloadResult.Failed) {
      Logger.error(stringTable[49] + result.error)
      return
    }
    try {
      // Rules are rebuilt only when the downloaded bytes hash differently from the last applied
      // ones; parse failures are logged and the old rules are kept.
      if (lastProcessedWhitelistHash != Arrays.hashCode(body)) {
        lastProcessedWhitelistHash = Arrays.hashCode(body)
        validationRuleStorage.update(parseMetadata(body.toString(Charsets.UTF_8)))
      }
    } catch (e: Throwable) {
      Logger.error(e, stringTable[51] + (e.message ?: stringTable[25]))
    }
  }

  private suspend fun readMetricsFromFileUnsafe(): ValidatedFusReport? {
    val rawEvents = getRawEventsUnsafe()
    if (rawEvents.isEmpty()) return null
    // Events are grouped into records of RECORD_SIZE; for example, 450 events give three records
    // of 200, 200 and 50.
    val records = rawEvents.chunked(RECORD_SIZE).map { ValidatedFusRecord(it) }
    val rawReport = ValidatedFusReport(stringTable[23], com.jetbrains.toolbox.deviceId(), stringTable[7], null, records)

    // The validator filters the report against the current rule storage before it is sent or
    // recorded.
    return validator.validateReport(rawReport)
  }

  private suspend fun sendMetricsAndResetLogFileUnsafe(report: ValidatedFusReport) {
    withContext(Dispatchers.IO) {
      val session = downloadManager.createSession()
      val actionProgress = progressManager.createProgress(sendStrings[4], ActionProgress.ProgressType.HIDDEN)
      val encodedReport = json.encodeToJsonElement(ValidatedFusReportSerializer(), report)
      val (result, responseBody) = session.post(url, encodedReport.jsonObject)
      actionProgress.close()
      // When not connected, the method returns early without resetting, so the events stay in the
      // file for the next attempt.
      val isSent = if (result is DownloadResult.NotConnected) {
        Logger.error(sendStrings[3] + result.error)
        myLastSendAt = Instant.now()
        return@withContext
      } else if (result is DownloadResult.Failed) {
        Logger.error(sendStrings[1] + result.error + " " + responseBody.toString(Charsets.UTF_8))
        false
      } else {
        true
      }
      reportSendingEventsUnsafe(report, isSent)
      resetLogFileUnsafe()
      myLastSendAt = Instant.now()
    }
  }

  private fun reportSendingEventsUnsafe(report: ValidatedFusReport, isSent: Boolean) {
    Logger.info((if (isSent) stringTable[9] else stringTable[16]) + " " + report.records.joinToString { "" } + stringTable[45])
    // Overwrites the sent-events file with the latest report, pretty-printed, whether or not it
    // was sent.
    sentEvents.writeText(jsonPrettyPrinted.encodeToString(ValidatedFusReport.serializer(), report))
  }

  /**
   * Places the device in a stable bucket from 0 to 99 and checks it against this percentage. For
   * example, a hash whose absolute value ends in 67 passes only for values above 67.
   */
  private fun Int.isEnabled() = abs(deviceId.hashCode()) % 100 < this

  fun addBaselineMetrics() {
    // Logs a baseline for every counter and state group, at most once per 24 hours.
    if (!isTimeToDump(myBaselineDumpedAt)) return
    val eventGroups = Counters.groups + States.groups
    eventGroups.forEach(this::addBaselineMetric)
    myBaselineDumpedAt = Instant.now()
  }

  fun addPerformance()
  {
    // The vararg lambdas let the metrics object fill each event's fields itself.
    logger.logVararg(Counters.Performance.cpu) {
      performanceMetrics.dumpCpuPerformance(this)
    }
    logger.logVararg(Counters.Performance.memory) {
      performanceMetrics.dumpMemory(this)
    }
  }

  /**
   * Decodes the rules metadata JSON; malformed input throws to the caller.
   */
  private fun parseMetadata(metadata: String): EventGroupRemoteDescriptors {
    val serializer = json.serializersModule.serializer<EventGroupRemoteDescriptors>()
    return json.decodeFromString(serializer, metadata)
  }

  /**
   * Bridge from the logger to the channel: each serialized event is decoded back into a LogEvent
   * and queued.
   */
  private class LogWriter(private val impl: JetBrainsAnalyticsImpl) : FeatureUsageLogWriter {

    override fun write(str: String?) {
      if (str == null) return
      val record = impl.json.decodeFromString(LogEvent.serializer(), str)
      if (impl.enabled) {
        // OS version events get two data entries replaced before queuing.
        if (isOSVersion(record)) {
          fixOSVersion(record)
        }
        impl.logEventChannel.trySend(record)
      }
    }
  }

  companion object {
    /**
     * Capacity of the event channel.
     */
    private const val EVENT_BUFFER_SIZE = 1000
    /**
     * Events per record in a report.
     */
    private const val RECORD_SIZE = 200

    private val mainKeys = intArrayOf(108, 34, 112, 35, 21, 63, 4)
    private val rawEventsKeys = intArrayOf(72, 119, 24, 121, 34, 101, 46)
    private val sendKeys = intArrayOf(22, 6, 19, 12, 122, 82, 73)
    private val osVersionKeys = intArrayOf(58, 17, 4, 48, 101, 105, 66)

    /**
     * Indices into stringTable refer to the two decoded lists joined in order.
     */
    private val stringTable: Array<String> = (
      decodeChunks("", 14) { decryptChars(103, toXorCharArray(it, 4), mainKeys) } +
        decodeChunks("", 14) { decryptChars(31, toXorCharArray(it, 4), mainKeys) }
      ).toTypedArray()

    private val rawEventsStrings: List<String> by lazy {
      decodeChunks("", 37) { decryptChars(97, toXorCharArray(it, 0x2e), rawEventsKeys) }
    }

    private val sendStrings: List<String> by lazy {
      decodeChunks("", 5) { decryptChars(67, toXorCharArray(it, 0x49), sendKeys) } +
        decodeChunks("", 18) { decryptChars(61, toXorCharArray(it, 0x49), sendKeys) }
    }

    private val osVersionStrings: List<String> by lazy {
      decodeChunks("", 2) { decryptChars(112, toXorCharArray(it, 0x42), osVersionKeys) }
    }

    /**
     * A UUID string has 36 characters, so characters 24 to 36 give its last group of 12 hex
     * digits.
     */
    val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

    internal fun isOSVersion(logEvent: LogEvent): Boolean {
      // Matches on both the group id and the event id of the OS version event.
      return logEvent.group.id == States.OS.group.id && logEvent.event.id == States.OS.version.eventId
    }

    internal fun fixOSVersion(logEvent: LogEvent) {
      // Writes two entries from osVersionStrings into a mutable map built from the event data.
      val data = logEvent.event.data.toMutableMap()
      data[osVersionStrings[0]] = osVersionStrings[2]
      data[osVersionStrings[1]] = ""
    }

    // Encoded strings are stored as chunks, each one followed by the length of the next
    private fun decodeChunks(encoded: String, firstLength: Int, decode: (String) -> String): List<String> {
      // Decodes the first chunk of firstLength characters. Each following chunk's length is the
      // code of the character just after the previous chunk. With 14, the chunk covers 0 to 14,
      // the character at 14 gives the next length, and the next chunk starts at 15.
      val result = ArrayList<String>()
      var length = firstLength
      var index = -1
      while (true) {
        index++
        result.add(decode(encoded.substring(index, index + length)))
        index += length
        // Stops when the index reaches the end, so the last chunk must end the string exactly.
        if (index >= encoded.length) return result
        length = encoded[index].code
      }
    }

    private fun toXorCharArray(s: String, singleXor: Int): CharArray {
      val cs = s.toCharArray()
      // Single-character strings get an extra XOR with singleXor; longer ones are returned
      // unchanged.
      if (cs.size < 2) {
        cs[0] = (singleXor xor cs[0].code).toChar()
      }
      return cs
    }

    private fun decryptChars(key: Int, cs: CharArray, keys: IntArray): String {
      for (i in cs.indices) {
        // Each character is XORed with the key combined with the key array, cycling through it;
        // with seven keys, index 8 uses keys[1].
        cs[i] = (cs[i].code xor (key xor keys[i % keys.size])).toChar()
      }
      // Interned, so equal decoded strings share one instance.
      return String(cs).intern()
    }

  }
}
