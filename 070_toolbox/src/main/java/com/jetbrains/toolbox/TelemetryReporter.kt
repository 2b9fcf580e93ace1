/*
 * Collects usage and performance telemetry, checks each event against per-group filter rules,
 * buffers accepted events in memory and appends them as JSON lines to an events file that is later
 * batched and uploaded. Construction loads a bundled filter configuration and applies the enabled
 * setting. Enabling starts timers for five-minute sampling, hourly performance snapshots and a
 * daily fetch of a remote config, which supplies the upload URL, the sampling decision and new
 * filter rules. Events flow through sendEvent or sendState, then filterEvent, enqueueEvent,
 * pendingEvents and flushEvents, and are read back and filtered again by flushAll before upload.
 * Separate locks guard the enabled state, the event buffer and events file, and the metrics file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.CounterEvent
import com.jetbrains.toolbox.model.EventBatch
import com.jetbrains.toolbox.model.EventGroup
import com.jetbrains.toolbox.model.FilterConfig
import com.jetbrains.toolbox.model.MetricsReport
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.StateEvent
import com.jetbrains.toolbox.model.TelemetryEvent
import com.jetbrains.toolbox.model.ToolEntry
import com.jetbrains.toolbox.model.ToolPreferences
import com.jetbrains.toolbox.model.UpdateChannel
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

class TelemetryReporter(
  private val deviceId: String,
  private val eventsPath: String,
  private val metricsPath: String,
  private val scheduler: ActivityMonitor,
  private val settingsManager: SettingsManager,
  private val stringTable: StringTable
) {
  /**
   * Despite its name, this timer runs the one-shot flush task that enqueueEvent schedules 60
   * seconds after buffering an event; flushEvents cancels it.
   */
  private var startHourlyTimer = Timer(STRINGS[35], true)
  private val eventsFile: File = File(eventsPath)
  private val metricsFile: File = File(metricsPath)
  /**
   * True while reporting is enabled; enqueueEvent and sendMetrics do nothing when it is false.
   */
  private var isSampled: Boolean = false
  /**
   * Makes reportGroups send its markers only once per instance.
   */
  private var countersSent: Boolean = false
  /**
   * Upload target, taken from the remote config by loadRemoteConfig and used by sendMetrics.
   */
  private var uploadUrl: String = ""
  /**
   * Rules keyed by group id; filterEvent drops any event whose group has no entry here.
   */
  private var groupConfigs: Map<String, FilterConfig> = mapOf()
  private var defaultConfig: FilterConfig = FilterConfig()
  /**
   * Set true only when the remote config loaded, this device is sampled in and the upload URL is
   * non-empty; flushAll uploads only in that state.
   */
  private var configValid: Boolean = false
  private val hourlyTimer = Timer(STRINGS[140], true)
  private val startFiveMinuteTimer = Timer(STRINGS[56], true)
  private var lastDailyTime: Instant = Instant.EPOCH
  private val startDailyTimer = Timer(STRINGS[74], true)
  /**
   * EPOCH makes the first non-empty reportLocalEntries call count as a dump.
   */
  private var lastDumpTime: Instant = Instant.EPOCH
  /**
   * Install directories already reported since the last dump; insertion order is kept by
   * LinkedHashSet.
   */
  private val reportedPaths: MutableSet<String> = LinkedHashSet()
  private var lastProjectTime: Instant = Instant.EPOCH
  private var lastPerformanceTime: Instant = Instant.EPOCH
  private val startTime: Instant = Instant.now()
  /**
   * Newline-separated encoded events not yet written to disk, guarded by eventsLock.
   */
  private var pendingEvents: String = ""
  private val metricsLock: ReentrantLock = ReentrantLock()
  private val eventsLock: ReentrantLock = ReentrantLock()
  private val stateLock: ReentrantLock = ReentrantLock()
  private val cpuLoadHistory = RingBuffer<Double>(200)
  private val heapHistory = RingBuffer<MemoryUsage>()
  private val nonHeapHistory = RingBuffer<MemoryUsage>()
  private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
  private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
  /**
   * Content hash of the filter config bytes last applied, so loadFilterConfig can skip bytes
   * identical to the current rules.
   */
  private var configHash: Int = 0

  /**
   * setEnabled runs before the bundled rules are parsed, so marker events queued by enabling are
   * checked only later, when readEvents filters them. If the resource read or parse fails,
   * groupConfigs stays empty and filterEvent rejects every event until a remote filter config
   * loads.
   */
  init {
    try {
      setEnabled(settingsManager.settings.telemetry.enabled)
      // Bundled filter configuration used until the remote one is loaded
      val bs = javaClass.getResourceAsStream(STRINGS[123]).readAllBytes()
      val config = TelemetryRules.parseConfig(bs)
      groupConfigs = TelemetryRules.groupConfigs(config)
      defaultConfig = config.defaults ?: FilterConfig()
      configHash = bs.contentHashCode()
    } catch (e: Throwable) {
      Logger.c(STRINGS[102])
    }
  }

  /**
   * Events per uploaded batch; for example, 450 events become batches of 200, 200 and 50.
   */
  private val batchSize = 200

  private fun scheduleHourly() {
    // First snapshot one hour after enabling, then repeated with a one-hour fixed delay.
    hourlyTimer.schedule(object : TimerTask() {
      override fun run() {
        sendPerformanceSnapshot()
      }
    }, 3600000L, 3600000L)
  }

  private fun startFiveMinute() {
    // Fixed-rate sampling every five minutes; reportPerformance collects CPU and memory samples
    // and logs at most once a minute.
    startFiveMinuteTimer.scheduleAtFixedRate(object : TimerTask() {
      override fun run() {
        reportPerformance(false, false)
      }
    }, 300000L, 300000L)
  }

  // Replaces the OS version with a fixed value when the OS details group filters it out
  private fun maskOsVersion(version: String): String {
    // When OsInfo has no version details, the version passes through unmasked.
    if (!OsInfo.hasVersionDetails) {
      return version
    }
    val config = TelemetryRules.resolveConfig(groupConfigs[StateGroup.OS_DETAILS_GROUP.id], defaultConfig)
    // The substitute is used only when the filtered-field result equals a one-element list naming
    // the version key.
    return if (TelemetryRules.filteredFields(config, jsonObjectOf(STRINGS[25] to version)) == listOf(STRINGS[25])) {
      STRINGS[160]
    } else {
      version
    }
  }

  private fun startDaily() {
    // First run 15 seconds after enabling, then every 24 hours. The fetch is launched in AppScope
    // because loadRemoteConfig suspends.
    startDailyTimer.scheduleAtFixedRate(object : TimerTask() {
      override fun run() {
        AppScope.launch { loadRemoteConfig() }
      }
    }, 15000L, 86400000L)
  }

  /**
   * The first block runs only on a transition from disabled to enabled. It creates the events file
   * if needed and starts all recurring work. Disabling truncates stored events and cancels the
   * recurring timers.
   */
  fun setEnabled(enabled: Boolean) {
    stateLock.withLock {
      if (!isSampled && enabled) {
        if (!eventsFile.exists() && (!eventsFile.parentFile.mkdir() || !eventsFile.createNewFile())) {
          Logger.c(STRINGS[76])
        }
        // Set before startTimers so that enqueueEvent accepts the marker events startTimers sends.
        isSampled = true
        startTimers()
        startFiveMinute()
        startDaily()
        scheduleHourly()
      }
      // Applied in both directions, so a repeated enable call starts nothing new.
      isSampled = enabled
      if (!isSampled) {
        clearEventsFile()
        startFiveMinuteTimer.cancel()
        startDailyTimer.cancel()
        hourlyTimer.cancel()
      }
    }
  }

  /**
   * Returns the event with rule-matched fields removed, or null when its group has no rules or its
   * event name is not allowed. The ignore argument only prefixes the log lines, which lets callers
   * such as readEvents be told apart. The event's payload data is replaced in place.
   */
  fun filterEvent(event: TelemetryEvent, ignore: String = STRINGS[45]): TelemetryEvent? {
    val group = event.group.id
    if (groupConfigs.containsKey(group)) {
      val validConfig = TelemetryRules.resolveConfig(groupConfigs[group], defaultConfig)
      val event1 = event.payload.name
      if (TelemetryRules.isEventAllowed(validConfig, event1)) {
        for (fieldPath in TelemetryRules.filteredFields(validConfig, event.payload.data)) {
          val path = fieldPath.first
          val rule = fieldPath.second
          Logger.info("$ignore${STRINGS[147]}$path${STRINGS[42]}$rule${STRINGS[131]}$group${STRINGS[143]}$event1'")
          // Each flagged key is removed by rebuilding the payload without that top-level key, one
          // rebuild per flagged field.
          event.payload.data = toJsonObject(event.payload.data.filterKeys { it != path })
        }
        return event
      } else {
        Logger.info("$ignore${STRINGS[64]}$group${STRINGS[50]}$event1${STRINGS[104]}")
      }
    } else {
      val groups = groupConfigs.keys.joinToString()
      Logger.info("$ignore${STRINGS[85]}$group${STRINGS[82]}$groups)")
    }
    return null
  }

  /**
   * Each non-empty line is decoded on its own, so a malformed line is logged and skipped without
   * losing the rest. Events are filtered again against the current rules, which drops stored
   * events that newer rules no longer allow.
   */
  fun readEvents(): List<TelemetryEvent> {
    val events = mutableListOf<TelemetryEvent>()
    for (line in eventsFile.readLines()) {
      if (line.isNotEmpty()) {
        try {
          val event = AppSettings.json.decodeFromJsonElement(TelemetryEvent.serializer(), JsonCodec.parse(line))
          val event3 = filterEvent(event, STRINGS[139])
          if (event3 != null) events.add(event3)
        } catch (e: Throwable) {
          Logger.error(e, "${STRINGS[142]}$line ${e.message}")
        }
      }
    }
    return events
  }

  fun flushEvents() {
    eventsLock.withLock {
      // An empty buffer returns before the file or the flush timer are touched.
      if (pendingEvents.isEmpty()) return
      eventsFile.appendText(pendingEvents)
      pendingEvents = ""
      startHourlyTimer.cancel()
    }
  }

  /**
   * Overwrites the metrics file with the most recent upload payload.
   */
  private fun writeMetrics(metrics: JsonObject) {
    metricsLock.withLock {
      metricsFile.writeText(JsonCodec.format(metrics))
    }
  }

  /**
   * Dropped silently when the filter rejects it or reporting is disabled; the version defaults to
   * empty.
   */
  fun sendEvent(group: String, event: String, data: JsonObject = emptyJsonObject(), version: String = "") {
    filterEvent(TelemetryEvent(EventGroup(group, version), CounterEvent(event, data)))?.let { enqueueEvent(it) }
  }

  fun sendState(group: String, state: String, data: JsonObject = emptyJsonObject(), version: String = "") {
    filterEvent(TelemetryEvent(EventGroup(group, version), StateEvent(state, data)))?.let { enqueueEvent(it) }
  }

  /**
   * The file is truncated rather than deleted, so later appends keep working.
   */
  private fun clearEventsFile() {
    if (!eventsFile.exists()) return
    eventsLock.withLock {
      eventsFile.writeText("")
    }
  }

  fun flushAll() {
    // The snapshot runs first, so current performance data reaches the events file before the
    // report is read from it.
    sendPerformanceSnapshot()
    stateLock.withLock {
      if (!isSampled) return
      // The report is built and sent asynchronously, and only while enabled with a valid remote
      // config; no events means nothing is sent.
      AppScope.launch {
        if (configValid) {
          buildMetrics()?.let { sendMetrics(it) }
        }
      }
    }
  }

  fun onSettingsChanged(newSettings: AppSettings, oldSettings: AppSettings, forced: Boolean = false) {
    // Each setting is reported only when its value changed, or all of them when forced, as for an
    // initial full report.
    if (forced || oldSettings.updates.checkAutomatically != newSettings.updates.checkAutomatically) {
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[119], STRINGS[96], newSettings.updates.checkAutomatically)
    }
    if (forced || oldSettings.notifications.enabled != newSettings.notifications.enabled) {
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[157], newSettings.notifications.enabled)
    }
    if (forced || oldSettings.proxy.host != newSettings.proxy.host) {
      // Only whether a proxy host is set is reported, never the host itself.
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[150], newSettings.proxy.host.isNotEmpty())
    }
    if (forced || newSettings.launchMode != oldSettings.launchMode) {
      // Reported as true only for launchMode values above 1.
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[65], newSettings.launchMode > 1)
    }
    if (forced || oldSettings.startMinimized != newSettings.startMinimized) {
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[29], newSettings.startMinimized)
    }
    if (forced || oldSettings.shell.enabled != newSettings.shell.enabled) {
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[23], newSettings.shell.enabled)
    }
    val downloadsDir = newSettings.installLocation
    if (forced || oldSettings.installLocation != downloadsDir) {
      // An empty location counts as not custom, as does the default install location.
      val isCustomDir = downloadsDir.isNotEmpty() && downloadsDir != AppPaths.defaultInstallLocation
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[159], STRINGS[16], isCustomDir)
    }
    if (forced || oldSettings.proxy.type != newSettings.proxy.type) {
      // These state events carry no data.
      sendState(StateGroup.SETTINGS_GROUP.id, STRINGS[33], jsonObjectOf())
    }
    if (forced || oldSettings.proxy.authentication != newSettings.proxy.authentication) {
      sendState(StateGroup.SETTINGS_GROUP.id, STRINGS[46], jsonObjectOf())
    }
    if (forced || oldSettings.certificates.mode != newSettings.certificates.mode) {
      sendState(StateGroup.SETTINGS_GROUP.id, STRINGS[13], jsonObjectOf())
    }
    // Only on a forced report, and only whether an account token is present, sent as the string
    // true or false.
    if (forced) {
      val props = arrayOf(
        STRINGS[154] to newSettings.account.token.isNotEmpty().toString()
      )
      sendState(StateGroup.USER_STATES_GROUP.id, STRINGS[100], jsonObjectOf(*props))
    }
  }

  fun onStorageChanged(newStorage: AppStorage, oldStorage: AppStorage? = null) {
    // A null previous storage means there is nothing to compare against, so the view mode is
    // always reported.
    if (oldStorage == null || oldStorage.viewMode != newStorage.viewMode) {
      sendState(StateGroup.UI_STATES_GROUP.id, STRINGS[32], jsonObjectOf())
    }
  }

  fun reportLocalEntries(localEntries: List<ToolEntry>) {
    // A dump happens at most once per 24 hours and only with a non-empty list. lastDumpTime is
    // updated after both reports so they see the same decision.
    val shouldDump = isDayPassed(lastDumpTime) && localEntries.isNotEmpty()
    reportToolStates(localEntries, shouldDump)
    reportToolCounts(localEntries, shouldDump)
    if (shouldDump) {
      lastDumpTime = Instant.now()
    }
  }

  /**
   * Between dumps, only installations not yet reported are sent, so newly added tools appear
   * promptly. A dump clears the set, which re-sends every entry, and only then are the aggregate
   * flags emitted. Their counts then cover every distinct install path.
   */
  private fun reportToolStates(localEntries: List<ToolEntry>, shouldDump: Boolean) {
    if (shouldDump) {
      reportedPaths.clear()
    }
    var customizedCount = 0
    var notedCount = 0
    var channelCount = 0
    for (entry in localEntries) {
      val absolutePath = entry.location.directory.absolutePath
      // Each installation is reported once per dump
      if (!reportedPaths.contains(absolutePath)) {
        val product = entry.product
        val configuration = entry.configuration
        val preferences = entry.preferences ?: ToolPreferences()
        val channel = preferences.updates.channel
        val customized: String
        if (configuration.customization?.value.isNullOrEmpty()) {
          customized = STRINGS[108]
        } else {
          customizedCount++
          customized = STRINGS[121]
        }
        val noted: String
        if (preferences.note.isNullOrEmpty()) {
          noted = STRINGS[60]
        } else {
          notedCount++
          noted = STRINGS[129]
        }
        // Counts entries whose channel is included by an UpdateChannel with this fixed id and
        // priority 10000.
        if (UpdateChannel(id = STRINGS[141], priority = 10000).includes(channel)) {
          channelCount++
        }
        val state = buildJsonObject {
          put(STRINGS[68], product.code)
          put(STRINGS[118], product.version)
          put(STRINGS[52], preferences.updates.source?.name ?: STRINGS[60])
          put(STRINGS[36], if (preferences.pinned) STRINGS[7] else STRINGS[149])
          put(STRINGS[138], customized)
          put(STRINGS[48], noted)
          put(STRINGS[88], if (entry.isExternal) STRINGS[91] else STRINGS[81])
          // The channel id is reported only for entries that are not external.
          if (!entry.isExternal) {
            put(STRINGS[144], channel.id.lowercase(Locale.getDefault()))
          }
          // The customization kind is added only when the configuration has one.
          if (configuration.customization?.kind != null) {
            put(STRINGS[71], configuration.customization?.kind)
          }
        }
        sendState(StateGroup.COMMON_STATES_GROUP.id, STRINGS[97], state)
        reportedPaths.add(absolutePath)
      }
    }
    if (shouldDump) {
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[156], STRINGS[95], customizedCount > 0, customizedCount)
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[62], STRINGS[37], notedCount > 0, notedCount)
      sendFlag(StateGroup.SETTINGS_GROUP.id, STRINGS[62], STRINGS[73], channelCount > 0, channelCount)
    }
  }

  /**
   * External entries are counted apart from the others. For example, 5 entries with 1 external and
   * 2 with updates give installed 2, external 1 and updatable 2.
   */
  private fun reportToolCounts(localEntries: List<ToolEntry>, shouldDump: Boolean) {
    if (!shouldDump) return
    var installedCount = 0
    var externalCount = 0
    var updatableCount = 0
    for (entry in localEntries) {
      if (entry.isExternal) {
        externalCount++
        continue
      }
      if (entry.hasUpdate) {
        updatableCount++
      } else {
        installedCount++
      }
    }
    val counts = jsonObjectOf(
      STRINGS[58] to installedCount.toString(),
      STRINGS[54] to externalCount.toString(),
      STRINGS[134] to updatableCount.toString()
    )
    sendState(StateGroup.COMMON_STATES_GROUP.id, STRINGS[24], counts)
  }

  fun reportProjects(projectEntries: List<ProjectEntry>) {
    // Sent at most once per 24 hours with a non-empty list; all counts are sent as strings.
    if (isDayPassed(lastProjectTime) && projectEntries.isNotEmpty()) {
      sendState(
        StateGroup.COMMON_STATES_GROUP.id, STRINGS[94], jsonObjectOf(
          STRINGS[110] to projectEntries.size.toString(),
          STRINGS[9] to projectEntries.count { it.project.isFavorite }.toString(),
          STRINGS[87] to settingsManager.settings.scanDirectories.size.toString(),
          STRINGS[1] to projectEntries.count { it.project.customName.isNotEmpty() }.toString()
        )
      )
      lastProjectTime = Instant.now()
    }
  }

  /**
   * The data holds the field name and a yes/no value. The amount is added only when the state is
   * true and an amount is given, so a count of 0 sends false with no amount.
   */
  fun sendFlag(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
    val data = buildJsonObject {
      put(STRINGS[80], field)
      put(STRINGS[112], jsonPrimitiveOf(if (state) STRINGS[129] else STRINGS[60]))
      if (state && amount != null) {
        put(STRINGS[21], amount.toString())
      }
    }
    sendState(group, event, data)
  }

  private fun isDayPassed(time: Instant): Boolean {
    // True only when strictly more than 24 hours have passed; EPOCH makes the first check true.
    return Instant.now().isAfter(time.plusMillis(86400000L))
  }

  /**
   * Each event is stored as one encoded line. The first event queued while no flush is pending
   * schedules a flush 60 seconds later, so events queued in that window reach the file in one
   * write.
   */
  private fun enqueueEvent(event: TelemetryEvent) {
    if (!isSampled) return
    eventsLock.withLock {
      val eventStr = AppSettings.json.encodeToString(TelemetryEvent.serializer(), event)
      pendingEvents = pendingEvents + eventStr + "\n"
      if (!flushScheduled.get()) {
        val task = object : TimerTask() {
          override fun run() {
            flushEvents()
          }
        }
        startHourlyTimer.schedule(task, 60000L)
        flushScheduled.set(true)
      }
    }
  }

  /**
   * Bypasses filterEvent and sends a data-less StateEvent with an empty version; such events are
   * filtered only when readEvents loads the file.
   */
  private fun sendCounter(group: String, name: String) {
    enqueueEvent(
      TelemetryEvent(
        EventGroup(group, ""),
        StateEvent(name)
      )
    )
  }

  internal suspend fun download(url: String): Pair<FetchResult, ByteArray> {
    val fetcher = HttpFetcher(settingsManager)
    // The fetch runs under a hidden activity, which is finished once the fetch returns.
    val activity = scheduler.start(STRINGS[57], ActivityVisibility.HIDDEN)
    val result = fetcher.fetch(url, null, 1048576L, activity)
    activity.finish()
    return result
  }

  internal suspend fun loadRemoteConfig() {
    val (result, bytes) = download(STRINGS[136])
    // A failed fetch marks the config invalid, so flushAll stops uploading until a later daily run
    // succeeds.
    if (result is FetchFailure) {
      Logger.c(STRINGS[41] + result.reason)
      configValid = false
      return
    }
    val factory = DocumentBuilderFactory.newInstance()
    // Documents containing a DOCTYPE declaration fail to parse and end in the catch below, marking
    // the config invalid.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    val builder = factory.newDocumentBuilder()
    try {
      val document = ByteArrayInputStream(bytes).use { builder.parse(it) }
      val nodes = document.getElementsByTagName(STRINGS[109])
      for (index in 0..nodes.length) {
        val node = nodes.item(index)
        // The first Element with this tag decides everything: the upload URL, the sampling percent
        // and the filter config URL, built from an attribute plus a fixed suffix.
        if (node is Element) {
          uploadUrl = node.getAttribute(STRINGS[17])
          // A non-numeric percent throws NumberFormatException, which the catch turns into an
          // invalid config.
          val percent = node.getAttribute(STRINGS[12]).toInt()
          // configValid is set before the filter config is fetched; a failed fetch there resets it
          // to false.
          configValid = isSampledIn(percent) && uploadUrl.isNotEmpty()
          loadFilterConfig(node.getAttribute(STRINGS[70]) + STRINGS[39])
          return
        }
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[124] + (e.message ?: STRINGS[44]))
      configValid = false
    }
  }

  /**
   * Identical bytes skip the reparse. On a parse error, the previous rules, hash and configValid
   * stay as they were.
   */
  internal suspend fun loadFilterConfig(url: String) {
    val (result, bytes) = download(url)
    if (result is FetchFailure) {
      Logger.c(STRINGS[132] + result.reason)
      configValid = false
      return
    }
    try {
      if (configHash != bytes.contentHashCode()) {
        val config = TelemetryRules.parseConfig(bytes)
        groupConfigs = TelemetryRules.groupConfigs(config)
        defaultConfig = config.defaults ?: FilterConfig()
        configHash = bytes.contentHashCode()
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[28] + (e.message ?: STRINGS[3]))
    }
  }

  private fun buildMetrics(): MetricsReport? {
    // Returns null when no stored event survives filtering, so flushAll then sends nothing.
    val events = readEvents()
    if (events.isEmpty()) return null

    val batches = mutableListOf<EventBatch>()
    for (chunk in events.chunked(batchSize)) {
      if (chunk.isNotEmpty()) {
        batches.add(EventBatch(chunk))
      }
    }
    if (batches.isEmpty()) return null

    return MetricsReport(STRINGS[4], STRINGS[158], deviceId, batches)
  }

  internal suspend fun sendMetrics(metrics: MetricsReport) {
    if (!isSampled) return
    val fetcher = HttpFetcher(settingsManager)
    val activity = scheduler.start(STRINGS[63], ActivityVisibility.HIDDEN)
    val payload = requireJsonObject(AppSettings.json.encodeToJsonElement(MetricsReport.serializer(), metrics))
    val (result, body) = fetcher.fetch(uploadUrl, null, 1048576L, activity, payload)
    activity.finish()

    // Only the failure body is logged. The payload is still saved to the metrics file and the
    // events file is cleared whether or not the upload succeeded.
    if (result is FetchFailure) {
      if (body.isNotEmpty()) {
        Logger.c(STRINGS[6] + String(body, Charsets.UTF_8))
      }
    }
    writeMetrics(payload)
    clearEventsFile()
  }

  // Stable per-device sampling: the device falls into the first `percent` of 100 buckets
  private fun isSampledIn(percent: Int): Boolean {
    if (percent == 0) {
      return false
    }
    return Math.abs(deviceId.hashCode()) % 100 < percent
  }

  fun reportGroups(counters: List<String>, states: List<String>) {
    if (!countersSent) {
      for (s in counters) {
        sendCounter(s, STRINGS[34])
      }
      for (s in states) {
        sendCounter(s, STRINGS[47])
      }
      countersSent = true
    }
  }

  /**
   * Despite its name, this starts no timers: it enqueues one marker event for every CounterGroup
   * and every StateGroup.
   */
  private fun startTimers() {
    for (a in CounterGroup.values()) {
      sendCounter(a.id, STRINGS[10])
    }

    for (a in StateGroup.values()) {
      sendCounter(a.id, STRINGS[117])
    }
  }

  fun reportPerformance(cpuOnly: Boolean, onQuit: Boolean) {
    collectSamples(cpuOnly)
    // Sampling happens on every call, but logging happens at most once per 60 seconds, unless the
    // call is made on quit.
    if (Instant.now().isAfter(lastPerformanceTime.plusMillis(60000L)) || onQuit) {
      lastPerformanceTime = Instant.now()
      // NaN readings are dropped before averaging; with no samples, average() yields NaN.
      val cpuLoad = cpuLoadHistory.snapshot().filter { !it.isNaN() }
      Logger.info(
        STRINGS[69] + TelemetryRules.formatNumber(cpuLoad.average()) + STRINGS[135] + STRINGS[61] +
          TelemetryRules.formatNumber(osBean.processCpuTime / 1E9) + STRINGS[89] + osBean.systemLoadAverage
      )
      Logger.info(
        STRINGS[30] + formatBytes(heapHistory.snapshot().map { it.used }.average()) + STRINGS[67] + STRINGS[98] +
          formatBytes(nonHeapHistory.snapshot().map { it.used }.average()) + '.'
      )
      if (heapHistory.snapshot().isNotEmpty() && heapHistory.snapshot().isNotEmpty()) {
        Logger.info(
          STRINGS[77] + formatBytes(heapHistory.snapshot()[0].max.toDouble()) + STRINGS[67] + STRINGS[114] +
            formatBytes(nonHeapHistory.snapshot()[0].max.toDouble()) + '.'
        )
      }
      if (onQuit) {
        val duration = Duration.between(startTime, Instant.now())
        val uptime = TelemetryRules.formatDuration(duration)
        // Built from whole days plus the hour, minute and second parts of the uptime.
        val details = "${duration.toDays()}${STRINGS[137]}${duration.toHoursPart()}${STRINGS[79]}" +
          "${duration.toMinutesPart()}${STRINGS[153]}${duration.toSecondsPart()}${STRINGS[66]}"
        Logger.info(STRINGS[75] + uptime + STRINGS[99] + details + ')')
        // The quit event is queued before the snapshot, so the snapshot's flush writes both to the
        // file.
        sendEvent(CounterGroup.PERFORMANCE_GROUP.id, STRINGS[92], jsonObjectOf())
        sendPerformanceSnapshot()
      }
    }
  }

  private fun collectSamples(cpuOnly: Boolean = false) {
    // CPU load is always sampled; cpuOnly skips only the memory readings.
    cpuLoadHistory.add(osBean.systemCpuLoad)
    if (cpuOnly) {
      return
    }
    memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
    memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
  }

  private fun sendPerformanceSnapshot() {
    val cpuTimeSec = osBean.processCpuTime
    // Readings of -1.0 and NaN are excluded as unavailable before the average is taken.
    val cpuLoad = cpuLoadHistory.snapshot().filter { !(it == -1.0 || it.isNaN()) }
    val cpuState = buildJsonObject {
      put(STRINGS[128], TelemetryRules.formatNumber(cpuLoad.average()) + "%")
      // The process CPU time is omitted when it reads -1, and is otherwise converted from
      // nanoseconds to seconds.
      if (cpuTimeSec != -1L) {
        put(STRINGS[55], TelemetryRules.formatNumber(cpuTimeSec / 1E9))
      }
    }
    sendEvent(CounterGroup.PERFORMANCE_GROUP.id, STRINGS[22], cpuState)
    val memoryState = buildJsonObject {
      put(STRINGS[5], formatBytes(heapHistory.snapshot().map { it.used }.average(), withUnit = false))
      put(STRINGS[84], formatBytes(nonHeapHistory.snapshot().map { it.used }.average(), withUnit = false))
      // The maximum comes from the first sample whose max is not -1, and is omitted when none has
      // one.
      heapHistory.snapshot().map { it.max }.firstOrNull { it != -1L }?.also {
        put(STRINGS[152], formatBytes(it.toDouble(), withUnit = false))
      }
      nonHeapHistory.snapshot().map { it.max }.firstOrNull { it != -1L }?.also {
        put(STRINGS[51], formatBytes(it.toDouble(), withUnit = false))
      }
    }
    sendEvent(CounterGroup.PERFORMANCE_GROUP.id, STRINGS[115], memoryState)
    // Writes to the file immediately rather than waiting for the scheduled flush.
    flushEvents()
  }

  fun getEventsPath(): String {
    return eventsPath
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * The last 12 characters of a random 36-character UUID string, created once per class load.
     */
    val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

    // The string table is kept encrypted as length-prefixed chunks and decoded once on class load
    private fun decodeStrings(): Array<String> {
      // 161 slots; the second table fills the slots after the count returned by the first.
      val strings = arrayOfNulls<String>(161)
      val count = decodeTable("", 27, 6, strings, 0)
      decodeTable("", 7, 103, strings, count)
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    /**
     * Reads the first chunk with the given length. After each chunk, the code of the following
     * character gives the next chunk's length. Returns the next free slot index.
     */
    private fun decodeTable(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        out[count++] = decode(key, toChars(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
        index++
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-character chunks get an extra XOR before the shared decoding step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles through seven values by position and is combined with the table key.
        val mask = when (i % 7) {
          0 -> 89
          1 -> 116
          2 -> 112
          3 -> 35
          4 -> 86
          5 -> 51
          else -> 106
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interned so that each decoded string is shared.
      return String(chars).intern()
    }
  }

}
