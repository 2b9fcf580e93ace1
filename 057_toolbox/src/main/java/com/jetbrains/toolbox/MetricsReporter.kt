/*
 * Collects usage and performance telemetry, checks each event against per-group configuration,
 * buffers accepted events as JSON lines in memory, appends them to an events file and later
 * uploads them in batches. The recording methods (recordCounter, recordState, recordFlag) pass
 * events through filterEvent, then recordEventInternal adds them to pendingEvents and schedules a
 * flush one minute later that appends them to eventsFile. submit reads that file back, filters it
 * again, splits it into chunks of at most 200 events, posts them to the URL held in latestVersion,
 * saves the posted body to metricsFile and truncates the events file. Configuration is loaded from
 * a bundled resource at construction and can be replaced through refreshConfig and loadConfig,
 * which use a content hash to skip unchanged downloads. setEnabled starts and stops three timers
 * that sample CPU and memory and record performance counters, and the shared state is guarded by
 * stateLock, eventsLock and metricsLock.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.CounterEvent
import com.jetbrains.toolbox.model.EventChunk
import com.jetbrains.toolbox.EventGroup
import com.jetbrains.toolbox.model.GroupConfig
import com.jetbrains.toolbox.model.InstalledTool
import com.jetbrains.toolbox.model.MetricsBatch
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.StateEvent
import com.jetbrains.toolbox.model.TelemetryEvent
import com.jetbrains.toolbox.model.ToolMetadata
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.b.pO
import kotlin.concurrent.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * dataDirectory is used as the path of the events file itself, metricsPath as the file that
 * receives the last uploaded body, and environment feeds both the rollout hash and every batch.
 */
class MetricsReporter(
    private val environment: String,
    val dataDirectory: String,
    private val metricsPath: String,
    private val taskRunner: TaskManager,
    private val settingsManager: SettingsManager,
    private val helperEnv: ToolboxEnvironment
) {
    /**
     * Daemon timer that runs the delayed flush tasks, so it does not keep the JVM running;
     * flushEvents cancels it after writing.
     */
    private var flushTimer = Timer(strings[136], true)
    private val eventsFile: File = File(dataDirectory)
    private val metricsFile: File = File(metricsPath)
    /**
     * Gates recordEventInternal and send; it is written under stateLock in setEnabled, but
     * recordEventInternal and send read it without that lock.
     */
    private var enabled = false
    /**
     * Makes registerEvents do its work only once per instance.
     */
    private var countersSent = false
    /**
     * Filled from an attribute of the remote config document, and send passes it to the HTTP
     * client as the upload URL.
     */
    private var latestVersion = ""
    /**
     * Per-group configuration keyed by group id; filterEvent drops every event whose group is
     * missing here, so all filtered events are dropped while it is empty.
     */
    private var settingsMap: Map<String, GroupConfig> = emptyMap()
    /**
     * Default configuration that resolveConfig combines with a group's own entry.
     */
    private var currentConfig = GroupConfig()
    /**
     * Set to false whenever a download or parse fails, and in refreshConfig it becomes true only
     * when the rollout check passes and latestVersion is non-empty.
     */
    private var configValid = false
    private val hourlyTimer = Timer(strings[109], true)
    private val fiveMinuteTimer = Timer(strings[62], true)
    private var lastSentAt: Instant = Instant.EPOCH
    private val dailyTimer = Timer(strings[102], true)
    /**
     * Starts at the epoch, so the first reportLocalTools call always counts as more than a day
     * since the last dump.
     */
    private var lastLocalEntriesSent: Instant = Instant.EPOCH
    /**
     * Absolute install directories already reported since the last daily dump;
     * reportLocalToolStates skips these.
     */
    private var sentPaths = mutableSetOf<String>()
    private var lastProjectSent: Instant = Instant.EPOCH
    private var lastPerformanceSent: Instant = Instant.EPOCH
    private val startTime = Instant.now()
    /**
     * Newline-separated JSON events not yet written to eventsFile; guarded by eventsLock.
     */
    private var pendingEvents = ""
    private val metricsLock = ReentrantLock()
    private val eventsLock = ReentrantLock()
    private val stateLock = ReentrantLock()
    private val cpuLoadSamples = SampleBuffer<Double>(200)
    private val heapSamples = SampleBuffer<MemoryUsage>()
    private val nonHeapSamples = SampleBuffer<MemoryUsage>()
    /**
     * The com.sun.management variant of the bean is needed for processCpuTime and systemCpuLoad.
     */
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()
    /**
     * contentHashCode of the config bytes parsed last; loadConfig compares a fresh download
     * against it.
     */
    private var configHash: Int = 0
    private val maxBatchSize = 200

    /**
     * setEnabled runs before the bundled config is parsed, but the startup events it records go
     * through recordEventName, which skips filterEvent and so does not need settingsMap. If
     * reading or parsing the resource throws, the failure is logged and settingsMap stays empty,
     * which drops every filtered event until loadConfig succeeds.
     */
    init {
        try {
            setEnabled(settingsManager.settings.statistics.isEnabled)
            val bytes = this.javaClass.getResourceAsStream(strings[131]).readAllBytes()
            val create = parseConfig(bytes)
            settingsMap = groupConfigs(create)
            currentConfig = create.defaultConfig ?: GroupConfig()
            configHash = bytes.contentHashCode()
        } catch (e: Throwable) {
            Logger.c(strings[49])
        }
    }

    /**
     * Fixed-delay scheduling: the first run comes one hour after enabling, and each later run
     * comes one hour after the previous one ends.
     */
    private fun scheduleHourlyTask() = hourlyTimer.schedule(object : TimerTask() {
        override fun run() = reportPerformance()
    }, TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(1))

    /**
     * Every five minutes, adds one CPU sample and, because cpuOnly defaults to false, one heap and
     * one non-heap sample.
     */
    private fun scheduleFiveMinuteTask() = fiveMinuteTimer.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            sampleCpu()
        }
    }, TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5))

    /**
     * First report 15 seconds after enabling, then one every day at a fixed rate.
     */
    private fun scheduleDailyTask() = dailyTimer.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            reportPerformance()
        }
    }, TimeUnit.SECONDS.toMillis(15), TimeUnit.DAYS.toMillis(1))

    /**
     * Returns the version unchanged except on Linux when the OS-details group config rejects
     * exactly one field, the version key, in a one-field object holding it. In that case a fixed
     * replacement string is returned instead.
     */
    private fun filterVersion(version: String): String {
        if (!OsInfo.current.isLinux) {
            return version
        }
        val config = resolveConfig(settingsMap[StateGroups.OS_DETAILS_GROUP.id], currentConfig)

        val contains = disallowedFields(config, jsonObjectOf(strings[23] to version)) == listOf(strings[23])

        return if (contains) strings[8] else version
    }

    /**
     * The work inside the first branch runs only on a false-to-true change. Enabling again while
     * already enabled only reassigns the flag.
     */
    fun setEnabled(enabled: Boolean) {
        stateLock.withLock {
            if (!this.enabled && enabled) {
                val parent = eventsFile.parentFile
                // Creates missing parent directories and then the file. A failure is only logged,
                // and enabling still goes ahead.
                if (!eventsFile.exists() && (!(parent.isDirectory || parent.mkdirs()) || !eventsFile.createNewFile())) {
                    Logger.c(strings[112])
                }

                // Set before recordStateStartup because recordEventInternal ignores events while
                // enabled is false.
                this.enabled = true

                recordStateStartup()

                scheduleFiveMinuteTask()
                scheduleDailyTask()
                scheduleHourlyTask()
            }

            // Any call with false, even when already disabled, truncates the events file and
            // cancels the three periodic timers.
            this.enabled = enabled
            if (!this.enabled) {
                deleteEventsFile()
                fiveMinuteTimer.cancel()
                dailyTimer.cancel()
                hourlyTimer.cancel()
            }
        }
    }

    /**
     * Has three outcomes: the group is unknown to settingsMap (null), the event id is not allowed
     * by the resolved config (null), or the event is returned with each disallowed payload field
     * removed. The event passed in is changed in place rather than copied, and ignore only
     * prefixes the log lines.
     */
    fun filterEvent(event: TelemetryEvent, ignore: String = strings[159]): TelemetryEvent? {
        val aValue = event.group.id

        if (settingsMap.containsKey(aValue)) {
            val filteredEvents = resolveConfig(settingsMap[aValue], currentConfig)
            val bValue = event.payload.id

            if (isAllowed(filteredEvents, bValue)) {
                for ((key, value) in disallowedFields(filteredEvents, event.payload.data)) {
                    Logger.info(ignore + strings[29] + key +
                            strings[94] + value +
                            strings[66] + aValue + strings[144] +
                            bValue + '\''
                    )

                    // Rebuilds the payload once per rejected field. For example, data {a, b, c}
                    // with a and c rejected goes to {b, c} and then to {b}.
                    event.payload.data = jsonObjectFrom(event.payload.data.filterKeys { it != key })
                }
                return event
            }
            Logger.info(ignore + strings[25] + aValue + strings[45] + bValue + strings[15])
        } else {
            Logger.info(ignore + strings[122] + aValue + strings[151] +
                    settingsMap.keys.joinToString() + ')'
            )
        }

        return null
    }

    /**
     * Applies the current configuration again, so fields or events disallowed after they were
     * stored are still dropped before upload. A line that fails to parse or decode is logged and
     * skipped without stopping the rest.
     */
    fun readStoredEvents(): List<TelemetryEvent> {
        val array = mutableListOf<TelemetryEvent>()
        for (line in eventsFile.readLines()) {
            if (line.isNotEmpty()) {
                try {
                    val event = AppSettings.json.decodeFromJsonElement(TelemetryEvent.serializer(), JsonCodec.parse(line))

                    val result = filterEvent(event, strings[85])
                    if (result != null) {
                        array.add(result)
                    }
                } catch (e: Throwable) {
                    Logger.error(e, strings[22] + line + ' ' + e.message)
                }
            }
        }

        return array
    }

    /**
     * Moves the in-memory buffer to the end of eventsFile under eventsLock. An empty buffer
     * returns at once and leaves the timer untouched.
     */
    fun flushEvents() {
        eventsLock.withLock {
            if (pendingEvents.isEmpty()) {
                return
            }

            eventsFile.appendText(pendingEvents)

            pendingEvents = ""
            flushTimer.cancel()
        }
    }

    /**
     * Overwrites the file, so it holds only the most recent body.
     */
    private fun saveMetrics(metrics: JsonObject) {
        metricsLock.withLock {
            metricsFile.writeText(JsonCodec.encode(metrics))
        }
    }

    /**
     * The version defaults to empty and becomes part of the event's group; the event is recorded
     * only if filterEvent returns it.
     */
    fun recordCounter(group: String, event: String, data: JsonObject = emptyJsonObject(), version: String = "") {
        filterEvent(TelemetryEvent(EventGroup(group, version), CounterEvent(event, data)))?.let { recordEventInternal(it) }
    }

    fun recordState(group: String, state: String, data: JsonObject = emptyJsonObject(), version: String = "") {
        filterEvent(TelemetryEvent(EventGroup(group, version), StateEvent(state, data)))?.let { recordEventInternal(it) }
    }

    /**
     * Truncates the file instead of deleting it, so later appends in flushEvents find it in place.
     */
    private fun deleteEventsFile() {
        if (eventsFile.exists()) {
            eventsLock.withLock {
                eventsFile.writeText("")
            }
        }
    }

    /**
     * reportPerformance runs first and ends by flushing, so the fresh performance counters are
     * already in the file when buildBatch reads it. Building and sending then run in a background
     * coroutine, and only while enabled.
     */
    fun submit() {
        reportPerformance()
        stateLock.withLock {
            if (enabled) {
                BackgroundScope.launch {
                    buildBatch()?.let { send(it) }
                }
            }
        }
    }

    /**
     * With forced, every setting is recorded; otherwise only settings that differ between old and
     * new. Most values become a boolean flag rather than the raw value.
     */
    fun onSettingsChanged(newSettings: AppSettings, oldSettings: AppSettings, forced: Boolean = false) {
        val ds = strings

        if (forced || oldSettings.updates.isEnabled != newSettings.updates.isEnabled) {
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[74], ds[20], newSettings.updates.isEnabled)
        }
        if (forced || oldSettings.startup.isEnabled != newSettings.startup.isEnabled) {
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[128], newSettings.startup.isEnabled)
        }
        if (forced || oldSettings.proxy.host != newSettings.proxy.host) {
            // Only whether a proxy host is set is recorded, not the host itself.
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[153], newSettings.proxy.host.isNotEmpty())
        }
        if (forced || newSettings.scale != oldSettings.scale) {
            // A scale of 1.5 gives true and 1 gives false.
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[30], newSettings.scale > 1)
        }
        if (forced || oldSettings.keepPreviousVersions != newSettings.keepPreviousVersions) {
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[88], newSettings.keepPreviousVersions)
        }
        if (forced || oldSettings.scripts.isEnabled != newSettings.scripts.isEnabled) {
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[64], newSettings.scripts.isEnabled)
        }
        val a = newSettings.installLocation
        if (forced || oldSettings.installLocation != a) {
            // True only when a location is set and it differs from InstallPaths.defaultLocation.
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[11], ds[44], a.isNotEmpty() && a != InstallPaths.defaultLocation)
        }
        if (forced || oldSettings.proxy.mode != newSettings.proxy.mode) {
            // These three record only that the value changed, with empty data.
            recordState(StateGroups.SETTINGS_GROUP.id, ds[81], jsonObjectOf())
        }
        if (forced || oldSettings.proxy.authentication != newSettings.proxy.authentication) {
            recordState(StateGroups.SETTINGS_GROUP.id, ds[120], jsonObjectOf())
        }
        if (forced || oldSettings.locale.tag != newSettings.locale.tag) {
            recordState(StateGroups.SETTINGS_GROUP.id, ds[43], jsonObjectOf())
        }
        if (forced) {
            // Recorded only on a forced pass, as a "true" or "false" string saying whether an
            // account id is present.
            recordState(StateGroups.USER_STATES_GROUP.id, ds[92], jsonObjectOf(ds[0] to newSettings.account.id.isNotEmpty().toString()))
        }
    }

    fun onStorageChanged(newStorage: StorageSettings, oldStorage: StorageSettings? = null) {
        // A null old value means there is nothing to compare against, so the state is always
        // recorded.
        if (oldStorage == null || oldStorage.location != newStorage.location) {
            recordState(StateGroups.UI_STATES_GROUP.id, strings[80], jsonObjectOf())
        }
    }

    /**
     * A dump happens only when more than a day has passed since the last one and the list is
     * non-empty. The timestamp moves only when a dump happens, so an empty list keeps the next
     * call eligible.
     */
    fun reportLocalTools(localEntries: List<InstalledTool>) {
        val shouldDump = if (isOlderThanOneDay(lastLocalEntriesSent)) localEntries.isNotEmpty() else false

        reportLocalToolStates(localEntries, shouldDump)
        reportLocalToolSummary(localEntries, shouldDump)
        if (shouldDump) {
            lastLocalEntriesSent = Instant.now()
        }
    }

    /**
     * On a dump, sentPaths is cleared so every tool is reported again. Between dumps only tools at
     * paths not yet seen are reported, so a newly installed tool appears at once.
     */
    private fun reportLocalToolStates(localEntries: List<InstalledTool>, shouldDump: Boolean) {
        val ds = strings
        if (shouldDump) {
            sentPaths.clear()
        }

        // These counts cover only the tools reported in this call, but because a dump clears
        // sentPaths first, on a dump they cover the whole list.
        var cleanCount = 0
        var vulnerableCount = 0
        var lastScheduledNumber = 0

        for (c in localEntries) {
            val absolutePath = c.installation.directory.absolutePath
            if (!sentPaths.contains(absolutePath)) {
                val i = c.info
                val q = c.configuration
                val metadata = c.metadata ?: ToolMetadata()
                val b = metadata.release.version

                // When the override value is present, the field gets the second string and
                // cleanCount goes up; the also block runs only in that branch.
                val notMalaware = if (q.override?.value.isNullOrEmpty()) ds[27] else ds[100].also { cleanCount = cleanCount.inc() }
                val vulnerability = if (metadata.customName.isNullOrEmpty()) ds[27] else ds[100].also { vulnerableCount = vulnerableCount.inc() }
                // Counts tools whose release version matches this fixed BuildVersion.
                if (BuildVersion(name = ds[106], build = 10000).matches(b)) {
                    lastScheduledNumber++
                }

                val state = buildJsonObject {
                    put(ds[127], i.toolId)
                    put(ds[116], i.buildNumber)
                    put(ds[96], metadata.release.channel?.id ?: ds[27])
                    put(ds[57], if (metadata.isManaged) ds[3] else ds[37])
                    put(ds[99], notMalaware)
                    put(ds[54], vulnerability)
                    put(ds[104], if (c.isLinked) ds[18] else ds[154])
                    // The release kind is added only for tools that are not linked.
                    if (!c.isLinked) {
                        put(ds[36], b.kind.lowercase(Locale.getDefault()))
                    }

                    if (q.override?.source != null) {
                        put(ds[55], q.override?.source)
                    }
                }

                recordState(StateGroups.COMMON_STATES_GROUP.id, ds[101], state)
                sentPaths.add(absolutePath)
            }
        }

        // The three count flags are recorded only on a dump, and a zero count gives false with no
        // amount attached.
        if (shouldDump) {
            recordFlag(
                StateGroups.SETTINGS_GROUP.id,
                ds[72],
                ds[76],
                cleanCount > 0,
                cleanCount
            )
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[121], ds[150],
                vulnerableCount > 0, vulnerableCount
            )
            recordFlag(StateGroups.SETTINGS_GROUP.id, ds[121], ds[56],
                lastScheduledNumber > 0, lastScheduledNumber
            )
        }
    }

    /**
     * Puts each tool into exactly one bucket: linked wins over hidden, so a hidden linked tool
     * counts as linked.
     */
    private fun reportLocalToolSummary(localEntries: List<InstalledTool>, shouldDump: Boolean) {
        if (!shouldDump) {
            return
        }

        var validCount = 0
        var userCount = 0
        var validCountIcon = 0
        for (e in localEntries) {
            if (e.isLinked) {
                userCount++
            } else if (e.isHidden) {
                validCountIcon++
            } else {
                validCount++
            }
        }

        recordState(StateGroups.COMMON_STATES_GROUP.id, strings[9], jsonObjectOf(
            strings[130] to validCount.toString(),
            strings[93] to userCount.toString(),
            strings[39] to validCountIcon.toString()
        ))
    }

    /**
     * At most once a day, records only counts: total projects, favorites, configured project roots
     * and projects with a non-empty display name.
     */
    fun reportProjects(projectEntries: List<ProjectEntry>) {
        if (isOlderThanOneDay(lastProjectSent) && projectEntries.isNotEmpty()) {
            val ds = strings

            recordState(StateGroups.COMMON_STATES_GROUP.id, ds[73], jsonObjectOf(
                ds[111] to projectEntries.size.toString(),
                ds[143] to projectEntries.count {
                    it.project.isFavorite
                }.toString(),
                ds[156] to settingsManager.settings.projectRoots.size.toString(),
                ds[84] to projectEntries.count { entry ->
                    entry.project.displayName.isNotEmpty()
                }.toString()
            ))
            lastProjectSent = Instant.now()
        }
    }

    /**
     * The amount is attached only when state is true and an amount is given. For example, state
     * false with amount 3 records no amount.
     */
    fun recordFlag(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
        val jsonObject = buildJsonObject {
            put(strings[68], field)
            put(strings[14], jsonPrimitive(if (state) strings[40] else strings[87]))
            if (state && amount != null) {
                put(strings[157], amount.toString())
            }
        }

        recordState(group, event, jsonObject)
    }

    /**
     * True strictly after 24 hours have passed; for Instant.EPOCH it is always true.
     */
    private fun isOlderThanOneDay(time: Instant) = Instant.now().isAfter(time.plusMillis(TimeUnit.DAYS.toMillis(1)))

    /**
     * Events are dropped while disabled. Only when flushScheduled reads false is a one-minute
     * flush scheduled, and the flag is then set, so a burst of events shares one flush.
     */
    private fun recordEventInternal(e: TelemetryEvent) {
        if (enabled) {
            eventsLock.withLock {
                val encodeToString = AppSettings.json.encodeToString(TelemetryEvent.serializer(), e)

                pendingEvents = pendingEvents + encodeToString + "\n"
                val ab = flushScheduled
                if (!ab.get()) {
                    val maybeTimer = flushTimer
                    val task: TimerTask = object : TimerTask() {
                        override fun run() {
                            flushEvents()
                        }
                    }
                    maybeTimer.schedule(task, TimeUnit.MINUTES.toMillis(1))
                    ab.set(true)
                }
            }
        }
    }

    /**
     * Builds a state event with an empty version and records it without filterEvent, so it is kept
     * even for groups missing from settingsMap.
     */
    private fun recordEventName(group: String, name: String) {
        val event = TelemetryEvent(
            EventGroup(group, ""),
            StateEvent(name)
        )
        recordEventInternal(event)
    }

    /**
     * Runs the request under a hidden task and finishes the task after the request returns.
     */
    internal suspend fun download(url: String): Pair<RequestResult, ByteArray> {
        val client = TelemetryHttpClient(settingsManager)
        val task = taskRunner.startTask(strings[126], TaskVisibility.HIDDEN)
        val response = client.request(url, null, 1048576L, task)
        task.finish()
        return response
    }

    /**
     * A failed download clears configValid and leaves the current configuration in place.
     */
    internal suspend fun refreshConfig() {
        val (result, bytes) = download(strings[6])
        if (result is RequestFailure) {
            Logger.c(strings[158] + result.reason)
            configValid = false
            return
        }

        // Turns off external entities, external DTD loading, XInclude and entity expansion, so
        // parsing does not fetch anything outside the downloaded bytes.
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(bytes).use { builder.parse(it) }
            val nodes = document.getElementsByTagName(strings[146])
            for (index in 0..nodes.length) {
                val node = nodes.item(index)
                // Only the first Element with the tag is used. Its attributes supply
                // latestVersion, the rollout percentage and the base of the config URL, and a
                // non-numeric percentage throws into the catch below.
                if (node is Element) {
                    latestVersion = node.getAttribute(strings[5])
                    val percent = node.getAttribute(strings[141]).toInt()
                    configValid = if (isInRollout(percent)) latestVersion.isNotEmpty() else false
                    // loadConfig is called whether or not the rollout check passed.
                    loadConfig(node.getAttribute(strings[79]) + strings[107])
                    break
                }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[50] + (e.message ?: strings[152]))
            configValid = false
        }
    }

    /**
     * Identical bytes skip parsing. A parse error is logged and keeps the previous settingsMap,
     * currentConfig and configHash.
     */
    internal suspend fun loadConfig(url: String) {
        val (result, bytes) = download(url)
        if (result is RequestFailure) {
            Logger.c(strings[28] + result.reason)
            configValid = false
            return
        }

        try {
            // The hash is updated only after a successful parse, so a download that failed to
            // parse is tried again next time.
            if (configHash != bytes.contentHashCode()) {
                val config = parseConfig(bytes)
                settingsMap = groupConfigs(config)
                currentConfig = config.defaultConfig ?: GroupConfig()
                configHash = bytes.contentHashCode()
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[31] + (e.message ?: strings[65]))
        }
    }

    private fun buildBatch(): MetricsBatch? {
        val events = readStoredEvents()
        if (events.isEmpty()) {
            return null
        }

        val chunks = mutableListOf<EventChunk>()
        // Splits the events into consecutive slices of maxBatchSize. For 450 events the starts are
        // 0, 200 and 400, giving 200, 200 and 50 events; for 400 events the start 400 yields an
        // empty slice, which is skipped.
        for (start in 0..events.size step maxBatchSize) {
            val chunk = events.subList(start, Math.min(start + maxBatchSize, events.size))
            if (chunk.isNotEmpty()) {
                chunks.add(EventChunk(chunk))
            }
        }

        if (chunks.isEmpty()) {
            return null
        }
        return MetricsBatch(strings[138], strings[124], environment, chunks)
    }

    /**
     * Does nothing while disabled. Otherwise it posts the serialized batch to latestVersion under
     * a hidden task.
     */
    internal suspend fun send(metrics: MetricsBatch) {
        if (!enabled) {
            return
        }

        val client = TelemetryHttpClient(settingsManager)
        val task = taskRunner.startTask(strings[63], TaskVisibility.HIDDEN)
        val body = asJsonObject(AppSettings.json.encodeToJsonElement(MetricsBatch.serializer(), metrics))
        val (result, bytes) = client.request(latestVersion, null, 1048576L, task, body)
        task.finish()

        // A failure body is logged only when the server returned bytes.
        if (result is RequestFailure && bytes.isNotEmpty()) {
            Logger.c(strings[59] + String(bytes))
        }
        // Runs whatever the request result, so the body is saved and stored events are truncated
        // even after a failed post.
        saveMetrics(body)
        deleteEventsFile()
    }

    // The environment hash decides whether this installation falls into the rollout percentage.
    private fun isInRollout(percent: Int): Boolean {
        // Zero always means out. Otherwise the bucket runs from 0 to 99, so with percent 30 the
        // buckets 0 through 29 are in rollout.
        if (percent == 0) {
            return false
        }
        return Math.abs(environment.hashCode()) % 100 < percent
    }

    /**
     * Records one registration event per counter group and per state group, each with a fixed
     * name, and only on the first call.
     */
    fun registerEvents(counters: List<String>, states: List<String>) {
        if (!countersSent) {
            for (counter in counters) {
                recordEventName(counter, strings[139])
            }
            for (state in states) {
                recordEventName(state, strings[149])
            }
            countersSent = true
        }
    }

    /**
     * Records a registration event for every CounterGroups and StateGroups value, through
     * recordEventName so no filtering applies.
     */
    private fun recordStateStartup() {
        for (group in CounterGroups.values()) {
            recordEventName(group.id, strings[105])
        }

        for (group in StateGroups.values()) {
            recordEventName(group.id, strings[82])
        }
    }

    /**
     * Adds a sample on every call, but logs at most once a minute unless onQuit is set.
     */
    fun updatePerformance(cpuOnly: Boolean, onQuit: Boolean) {
        val ct = strings

        sampleCpu(cpuOnly)
        if (Instant.now().isAfter(lastPerformanceSent.plusMillis(TimeUnit.MINUTES.toMillis(1))) || onQuit) {
            lastPerformanceSent = Instant.now()

            // pO is applied to the CPU samples with NaN values removed, and its result is
            // formatted.
            Logger.info(ct[135] +
                    formatNumber(pO.p(cpuLoadSamples.values().filter { !it.isNaN() })) + ct[117] + ct[113] +
                    formatNumber(osBean.processCpuTime / 1E9) + ct[140] +
                    osBean.systemLoadAverage
            )
            Logger.info(ct[12] +
                    formatBytes(pO.o(heapSamples.values().map { it.used })) + ct[119] + ct[35] +
                    formatBytes(pO.o(nonHeapSamples.values().map { it.used })) + '.'
            )
            if (heapSamples.values().isNotEmpty() && heapSamples.values().isNotEmpty()) {
                Logger.info(ct[123] +
                        formatBytes(heapSamples.values()[0].max) + ct[119] + ct[34] +
                        formatBytes(nonHeapSamples.values()[0].max) + '.'
                )
            }

            // On quit, also logs the uptime and records a counter, then calls reportPerformance,
            // which flushes so the data reaches the file before exit.
            if (onQuit) {
                val duration = Duration.between(startTime, Instant.now())
                val s = formatDuration(duration)
                // Uses the part accessors, so an uptime of 26h 3m 5s reads as 1 day, 2 hours, 3
                // minutes and 5 seconds.
                val parts = "" + duration.toDays() + ct[160] + duration.toHoursPart() + ct[47] +
                        duration.toMinutesPart() + ct[83] + duration.toSecondsPart() + ct[110]
                Logger.info(ct[10] + s + ct[1] + parts + ')')

                recordCounter(CounterGroups.PERFORMANCE_GROUP.id, ct[33], jsonObjectOf())
                reportPerformance()
            }
        }
    }

    /**
     * With cpuOnly, memory is not sampled. A null memory usage is skipped rather than stored.
     */
    private fun sampleCpu(cpuOnly: Boolean = false) {
        cpuLoadSamples.add(osBean.systemCpuLoad)

        if (cpuOnly) {
            return
        }

        memoryBean.heapMemoryUsage?.let { heapSamples.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapSamples.add(it) }
    }

    /**
     * Records one CPU counter: pO applied to the samples with NaN and -1.0 removed, plus the
     * process CPU time in seconds when the bean reports it (-1 means it does not).
     */
    private fun reportPerformance() {
        val processCpuTime = osBean.processCpuTime

        val filter = cpuLoadSamples.values().filter { !it.isNaN() && it != -1.0 }

        val cpu = buildJsonObject {
            put(strings[118], formatNumber(pO.p(filter)) + '%')
            if (processCpuTime != -1L) {
                // Nanoseconds divided by 1E9 gives seconds, so 2,500,000,000 ns becomes 2.5.
                put(strings[17], formatNumber(processCpuTime / 1E9))
            }
        }
        recordCounter(CounterGroups.PERFORMANCE_GROUP.id, strings[46], cpu)

        reportPerformanceDetails()
    }

    /**
     * Records one memory counter: pO applied to heap and non-heap usage, plus the first sampled
     * maximum that is defined. MemoryUsage uses -1 for an undefined maximum, so a missing max is
     * left out rather than recorded as -1. It then flushes so the counters reach the file at once.
     */
    private fun reportPerformanceDetails() {
        val memory = buildJsonObject {
            val heapUsage = heapSamples.values().map { it.used }
            put(strings[32], formatBytes(pO.o(heapUsage), useSi = false))

            val nonHeapUsage = nonHeapSamples.values().map { it.used }
            put(strings[98], formatBytes(pO.o(nonHeapUsage), useSi = false))

            val heapMax = heapSamples.values().map { it.max }.find { it != -1L }
            if (heapMax != null) {
                put(strings[21], formatBytes(heapMax, useSi = false))
            }

            val nonHeapMax = nonHeapSamples.values().map { it.max }.find { it != -1L }
            if (nonHeapMax != null) {
                put(strings[52], formatBytes(nonHeapMax, useSi = false))
            }
        }

        recordCounter(CounterGroups.PERFORMANCE_GROUP.id, strings[142], memory)
        flushEvents()
    }

    companion object {

        /**
         * Built once when the class loads, and every log text, field name and resource path in the
         * class is read from it by index.
         */
        private val strings: Array<String> = decodeStrings()
        /**
         * Characters 24 to 36 of the canonical 36-character UUID are its last group of 12 hex
         * digits.
         */
        val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

        // Each block holds length-prefixed chunks; every chunk is XOR-masked with the block's key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(161)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 5, 92), Triple("", 4, 110))) {
                var index = -1
                var length = firstLength
                while (true) {
                    index++
                    table[count++] = xorDecode(key, toXorChars(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) {
                        break
                    }
                    length = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Each character is XORed with the block key combined with a constant chosen by its
         * position modulo 7, and the result is interned.
         */
        private fun xorDecode(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                val i3 = when (i2 % 7) {
                    0 -> 49
                    1 -> 25
                    2 -> 90
                    3 -> 105
                    4 -> 81
                    5 -> 4
                    else -> 68
                }
                cs[i2] = (cs[i2].code xor (i xor i3)).toChar()
            }
            return String(cs).intern()
        }

        /**
         * One-character chunks get one more XOR with 68 before xorDecode; longer chunks pass
         * through unchanged.
         */
        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 68).toChar()
            }
            return charArray
        }
    }
}
