/*
 * Collects usage events and CPU and memory samples, checks them against per-group rules, buffers
 * them in a file with one event per line, and later sends them in batches. Events from
 * reportEvent, reportState and reportFlag pass through filterEvent, and appendEvent then holds
 * them in pendingEvents until flushEventFile appends them to eventFile. flush reads that file
 * back, splits it into batches of up to 200 and posts the result through sendMetrics, which then
 * writes the payload to metricsFile and empties the event file. setEnabled(true) must come first,
 * because appendEvent and sendMetrics return early while started is false; it also starts the
 * sampling timers. Three separate locks guard the pending buffer, the metrics file and the started
 * flag.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.buildJsonObject
import c.b.e.put
import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.EntryList
import com.jetbrains.toolbox.serialization.EventMessage
import com.jetbrains.toolbox.serialization.IntSetting
import com.jetbrains.toolbox.serialization.BooleanSetting
import com.jetbrains.toolbox.serialization.Project
import com.jetbrains.toolbox.serialization.QualityFilter
import com.jetbrains.toolbox.serialization.ReportEntry
import com.jetbrains.toolbox.serialization.ServerEntry
import com.jetbrains.toolbox.serialization.StringPair
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.UpdateStateTracker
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
import kotlin.concurrent.timerTask
import kotlin.math.abs
import org.tinylog.b.VX
import org.w3c.dom.Element

class MetricsReporter(
    private val installId: String,
    val eventsPath: String,
    private val metricsPath: String,
    private val dispatcher: ProgressTaskManager,
    private val serviceProvider: SettingsStore2,
) {
    /**
     * Daemon timer that runs the single delayed flush scheduled by appendEvent, 60 s after the
     * first event appended while no flush is pending.
     */
    private val flushTimer = Timer(strings[61], true)
    private val eventFile = File(eventsPath)
    private val metricsFile = File(metricsPath)
    /**
     * Set only by setEnabled; while false, appendEvent drops events and sendMetrics sends nothing.
     */
    private var started = false
    /**
     * Makes registerCounters record its events at most once per instance.
     */
    private var countersRegistered = false
    /**
     * Taken from the remote config element in loadRemoteConfig and later passed to fetch in
     * sendMetrics, in the same argument position that downloadConfig uses for the address it
     * downloads.
     */
    private var latestVersion = ""
    /**
     * Rules keyed by group id; filterEvent drops any event whose group has no key here, so every
     * event is dropped while this map is empty.
     */
    private var groupStates = mapOf<String, EventMessage>()
    private var currentSettings = EventMessage()
    /**
     * Set by loadRemoteConfig and cleared on any download or parse failure; flush builds and sends
     * a batch only while it is true.
     */
    private var updateAvailable = false
    private val hourlyTimer = Timer(strings[23], true)
    private val fiveMinuteTimer = Timer(strings[111], true)
    private var lastCheck = Instant.EPOCH
    private val dailyTimer = Timer(strings[97], true)
    /**
     * Starts at EPOCH so the first call to reportLocalEntries always passes the 24-hour check.
     */
    private var lastLocalReport = Instant.EPOCH
    /**
     * Absolute installation directories already reported since the last daily reset, so each one
     * is reported at most once per period.
     */
    private val reportedPaths = mutableSetOf<String>()
    private var lastProjectReport = Instant.EPOCH
    private var lastSystemReport = Instant.EPOCH
    private val startTime = Instant.now()
    /**
     * Newline-terminated JSON events not yet written to eventFile; guarded by eventsLock.
     */
    private var pendingEvents = ""
    private val metricsLock = ReentrantLock()
    private val eventsLock = ReentrantLock()
    private val stateLock = ReentrantLock()
    private val cpuLoadHistory = SampleHistory<Double>(200)
    private val heapHistory = SampleHistory<MemoryUsage>()
    private val nonHeapHistory = SampleHistory<MemoryUsage>()
    private val osBean: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * Content hash of the rule bytes currently applied; applyConfig skips reparsing when
     * downloaded bytes hash to the same value.
     */
    private var settingsHash = 0

    /**
     * Loads the bundled rules resource. Any failure is only logged, which leaves groupStates empty
     * so filterEvent rejects every event until applyConfig succeeds.
     */
    init {
        try {
            resolveVersion(serviceProvider.getSettings().systemInfo.osVersion)

            val data = javaClass.getResourceAsStream(strings[105]).readAllBytes()
            val parsed = json.parseRules(data)
            groupStates = json.toRulesMap(parsed)
            currentSettings = parsed.metadata ?: EventMessage()
            // Storing the hash of the bundled bytes means an identical remote copy is never parsed
            // again.
            settingsHash = data.contentHashCode()
        } catch (e: Throwable) {
            VX.j.d(strings[90])
        }
    }

    /**
     * Upper size of each EntryList in buildMetricsBatch; for example 450 pending events become
     * lists of 200, 200 and 50.
     */
    private val maxBatchSize = 200

    /**
     * First run comes one hour after enabling and then repeats with a one-hour delay;
     * reportPerformance also flushes the buffer to the event file.
     */
    private fun scheduleHourly() {
        val task = object : TimerTask() {
            override fun run() {
                reportPerformance()
            }
        }
        hourlyTimer.schedule(task, 3600000L, 3600000L)
    }

    /**
     * Fixed-rate sampling every five minutes; logResourceUsage writes its log lines at most once
     * per minute, so each run both samples and logs.
     */
    private fun scheduleFiveMinutes() {
        val task = object : TimerTask() {
            override fun run() {
                logResourceUsage(false, false)
            }
        }
        fiveMinuteTimer.scheduleAtFixedRate(task, 300000, 300000)
    }

    /**
     * Returns the version unchanged except on Linux, where it builds a one-field object and checks
     * it against the OS-details rule. If validation flags exactly that field, a fixed replacement
     * string is returned instead of the raw version.
     */
    private fun resolveVersion(version: String): String {
        if (!OperatingSystem.isLinux()) {
            return version
        }
        val filter = json.resolveRules(groupStates[DetailGroups.OS_DETAILS_GROUP.id], currentSettings)
        val untypedRequest = JsonHelper.fromPairs(strings[112] to version)
        return if (json.validateEvent(filter, untypedRequest) == listOf(strings[112])) strings[114] else version
    }

    /**
     * First run 15 s after enabling, then every 24 hours; sampleMemory(true) records only the CPU
     * load.
     */
    private fun scheduleDaily() {
        val task = object : TimerTask() {
            override fun run() {
                sampleMemory(true)
            }
        }
        dailyTimer.scheduleAtFixedRate(task, 15000, 86400000)
    }

    /**
     * The first enable creates the event file and its parent directory if needed, only logging a
     * failure, then records the group registrations and starts the three sampling timers. Any
     * disable empties the event file and cancels those timers. Runs under stateLock, the same lock
     * flush holds when it reads started.
     */
    fun setEnabled(enabled: Boolean) {
        stateLock.lock()
        try {
            if (!started && enabled) {
                if (!eventFile.exists() &&
                    ((!eventFile.parentFile.exists() && !eventFile.parentFile.mkdir()) || !eventFile.createNewFile())
                ) {
                    VX.j.d(strings[136])
                }
                // Must be true before registerGroups, because recordEvent goes through
                // appendEvent, which returns early while started is false.
                started = true
                registerGroups()
                scheduleFiveMinutes()
                scheduleDaily()
                scheduleHourly()
            }

            // Covers both directions; enabling again while already started changes nothing else.
            started = enabled
            if (!started) {
                deleteEventFile()
                fiveMinuteTimer.cancel()
                dailyTimer.cancel()
                hourlyTimer.cancel()
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * Returns the same event object, edited in place, or null. It returns null when the group has
     * no rule or the rule does not allow the event name. Otherwise every field that validateEvent
     * reports as invalid is removed from the event's JSON. The ignore prefix only labels the log
     * lines, so loadPendingEvents can tag events rejected at reload time.
     */
    fun filterEvent(event: ReportEntry, ignore: String = strings[40]): ReportEntry? {
        val category = event.source.group

        if (groupStates.containsKey(category)) {
            val filterEvent = json.resolveRules(groupStates[category], currentSettings)
            val name = event.target.name
            if (json.isAllowed(filterEvent, name)) {
                val invalidFields = json.validateEvent(filterEvent, event.target.json)

                // Each pass rebuilds the JSON from the already-reduced object, so with two invalid
                // fields both are gone after the loop.
                for ((field, value) in invalidFields) {
                    VX.j.b("$ignore${strings[51]}$field${strings[101]}$value${strings[44]}${category}${strings[29]}$name'")
                    val filtered = event.target.json.filterKeys { it != field }
                    event.target.json = JsonHelper.fromMap(filtered)
                }

                return event
            }
            VX.j.b(ignore + strings[109] + category + strings[2] + name + strings[135])
        } else {
            VX.j.b(
                "$ignore${strings[16]}$category${strings[56]}${groupStates.keys.joinToString()})"
            )
        }
        return null
    }

    /**
     * Reads the whole event file and reapplies filterEvent under the rules current now, so events
     * stored under older rules can still be dropped or trimmed. A line that fails to parse is
     * logged and skipped without losing the other lines.
     */
    fun loadPendingEvents(): List<ReportEntry> {
        val events = mutableListOf<ReportEntry>()

        for (line in eventFile.readLines()) {
            if (line.isNotEmpty()) {
                try {
                    val event = ToolboxSettings.json.decodeFromJsonElement(ReportEntry.serializer(), JsonParser.instance.parseText(line))
                    filterEvent(event, strings[86])?.let { events.add(it) }
                } catch (e: Throwable) {
                    VX.j.d(e, "${strings[141]}$line${' '}${e.message}")
                }
            }
        }
        return events
    }

    /**
     * Appends the buffered lines to the event file and clears the buffer under eventsLock; returns
     * at once when nothing is buffered.
     */
    fun flushEventFile() {
        eventsLock.lock()
        try {
            if (pendingEvents.isEmpty()) return
            eventFile.appendText(pendingEvents)
            pendingEvents = ""

            flushTimer.cancel()
        } finally {
            eventsLock.unlock()
        }
    }

    /**
     * Overwrites metricsFile with the full JSON text under metricsLock, keeping only the most
     * recently sent payload.
     */
    private fun writeMetricsFile(metrics: JsonObject) {
        metricsLock.lock()
        try {
            metricsFile.writeText(JsonParser.instance.toJsonText(metrics))
        } finally {
            metricsLock.unlock()
        }
    }

    /**
     * Wraps the event name and data as an IntSetting target; reportState differs only in using
     * BooleanSetting. Both go through filterEvent before being buffered.
     */
    fun reportEvent(group: String, event: String, data: JsonObject = JsonHelper.emptyObject(), version: String = "") {
        filterEvent(ReportEntry(StringPair(group, version), IntSetting(event, data)))?.let(::appendEvent)
    }

    fun reportState(group: String, state: String, data: JsonObject = JsonHelper.emptyObject(), version: String = "") {
        filterEvent(ReportEntry(StringPair(group, version), BooleanSetting(state, data)))?.let(::appendEvent)
    }

    /**
     * Truncates rather than deletes, so later appends still find the file; eventsLock keeps it
     * from racing flushEventFile.
     */
    private fun deleteEventFile() {
        if (eventFile.exists()) {
            eventsLock.lock()
            try {
                eventFile.writeText("")
            } finally {
                eventsLock.unlock()
            }
        }
    }

    /**
     * reportPerformance runs first so the latest samples are flushed into the event file before it
     * is read. The started check happens under stateLock, but the send itself runs later in a
     * launched coroutine.
     */
    fun flush() {
        reportPerformance()
        stateLock.lock()
        try {
            if (started) {
                CoroutineLauncher.launch {
                    if (updateAvailable) {
                        buildMetricsBatch()?.let { sendMetrics(it) }
                    }
                }
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * Reports each setting only when it changed or when forced is true. The proxy host is reported
     * as whether it is non-empty, download threads as whether there are more than one, and the
     * install location as whether it is non-empty and differs from the default path. Proxy mode
     * and shell-script changes are sent as states with empty data.
     */
    fun reportSettingsChanges(newSettings: ToolboxSettings, oldSettings: ToolboxSettings, forced: Boolean = false) {
        if (forced || oldSettings.autoUpdate.enabled != newSettings.autoUpdate.enabled) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[74], strings[130], newSettings.autoUpdate.enabled)
        }
        if (forced || oldSettings.notifications.enabled != newSettings.notifications.enabled) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[70], strings[139], newSettings.notifications.enabled)
        }
        if (forced || oldSettings.proxy.host != newSettings.proxy.host) {
            reportFlag(
                DetailGroups.SETTINGS_GROUP.id,
                strings[70],
                strings[21],
                newSettings.proxy.host.isNotEmpty()
            )
        }
        if (forced || newSettings.downloadThreads != oldSettings.downloadThreads) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[70], strings[69], newSettings.downloadThreads > 1)
        }
        if (forced || oldSettings.launchAtLogin != newSettings.launchAtLogin) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[70], strings[88], newSettings.launchAtLogin)
        }
        if (forced || oldSettings.appearance.darkTheme != newSettings.appearance.darkTheme) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[70], strings[34], newSettings.appearance.darkTheme)
        }
        val path = newSettings.installLocation
        if (forced || oldSettings.installLocation != path) {
            reportFlag(
                DetailGroups.SETTINGS_GROUP.id,
                strings[70],
                strings[24],
                path.isNotEmpty() && path != ToolboxPaths.instance.defaultInstallLocation
            )
        }
        if (forced || oldSettings.proxy.mode != newSettings.proxy.mode) {
            reportState(DetailGroups.SETTINGS_GROUP.id, strings[120], JsonHelper.fromPairs())
        }
        if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
            reportState(DetailGroups.SETTINGS_GROUP.id, strings[143], JsonHelper.fromPairs())
        }
    }

    /**
     * Once 24 hours have passed since the last reset and the list is non-empty, the reported-path
     * set is cleared and the aggregate flags are sent after the loop. Each unreported installation
     * gets one state event. For example, three new entries where one has a sharing path and two
     * pass the quality filter give withShared = 1 and privileges = 2. An empty list never resets,
     * so the next non-empty call still does.
     */
    fun reportLocalEntries(localEntries: List<UpdateStateTracker>) {
        var resetReported = false
        if (Instant.now().isAfter(lastLocalReport.plusMillis(86400000))) {
            if (localEntries.isNotEmpty()) {
                reportedPaths.clear()
                resetReported = true
            }
        }
        var withShared = 0
        var withPrivileged = 0
        var privileges = 0

        for (entry in localEntries) {
            // Skipped paths also stay out of the counters, so the aggregates count only entries
            // reported in this call.
            if (reportedPaths.contains(entry.installation.directory.absolutePath)) {
                continue
            }

            val ms = entry.getSettings()
            val info = entry.channel ?: ChannelInfo()
            val policy = info.config.policy
            val shared = if (ms.sharing?.path.isNullOrEmpty()) {
                strings[117]
            } else {
                withShared += 1
                strings[89]
            }
            val privileged = if (info.customDirectory.isNullOrEmpty()) {
                strings[117]
            } else {
                withPrivileged += 1
                strings[89]
            }
            // Counts entries whose channel policy this QualityFilter accepts; the count goes into
            // the third aggregate flag.
            val meetsQualityLevel = QualityFilter(name = strings[60], level = 10000).accepts(policy)
            if (meetsQualityLevel) {
                privileges += 1
            }

            val version = info.config.release?.version ?: ""
            val builder = buildJsonObject {
                put(strings[124], entry.product.id)
                put(strings[11], entry.product.buildNumber)
                put(strings[64], version.ifEmpty { strings[117] })
                put(strings[41], if (info.isEnabled) strings[48] else strings[47])
                put(strings[25], shared)
                put(strings[17], privileged)
                put(strings[62], if (entry.isManaged) strings[35] else strings[71])
                // Only unmanaged entries carry the policy name, lowercased with the default
                // locale.
                if (!entry.isManaged) {
                    put(strings[31], policy.name.lowercase(Locale.getDefault()))
                }
                if (ms.sharing?.owner != null) {
                    put(strings[129], ms.sharing?.owner)
                }
            }

            reportState(DetailGroups.COMMON_STATES_GROUP.id, strings[33], builder)
            // Recorded after the state is reported, so a duplicate directory later in the same
            // list is skipped.
            reportedPaths.add(entry.installation.directory.absolutePath)
        }

        if (resetReported) {
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[67], strings[110], withShared > 0, withShared)
            reportFlag(
                DetailGroups.SETTINGS_GROUP.id,
                strings[66],
                strings[123],
                withPrivileged > 0,
                withPrivileged
            )
            reportFlag(DetailGroups.SETTINGS_GROUP.id, strings[66], strings[39], privileges > 0, privileges)

            // Updated only when a reset happened, which keeps the 24-hour window tied to the last
            // reset.
            lastLocalReport = Instant.now()
        }
    }

    /**
     * At most one project summary per 24 hours, and only for a non-empty list. It counts all
     * projects, pinned ones, configured project roots and custom-named ones, each as a string. The
     * timestamp is not moved for an empty list.
     */
    fun reportProjectEntries(projectEntries: List<Project>) {
        if (Instant.now().isAfter(lastProjectReport.plusMillis(86400000))) {
            if (projectEntries.isNotEmpty()) {
                reportState(
                    DetailGroups.COMMON_STATES_GROUP.id,
                    strings[73],
                    JsonHelper.fromPairs(
                        strings[52] to projectEntries.size.toString(),
                        strings[107] to projectEntries.count { it.settings.isPinned }.toString(),
                        strings[15] to serviceProvider.getSettings().projectRoots.size.toString(),
                        strings[148] to projectEntries.count { it.settings.customName.isNotEmpty() }.toString()
                    )
                )
                lastProjectReport = Instant.now()
            }
        }
    }

    /**
     * Builds an object holding the field name and a two-valued marker. The amount is added only
     * when state is true and amount is given, so a flag with withShared = 0 carries no count.
     */
    fun reportFlag(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
        val builder = buildJsonObject {
            put(strings[116], field)
            put(strings[65], JsonHelper.fromString(if (state) strings[50] else strings[84]))
            if (state && amount != null) {
                put(strings[93], amount.toString())
            }
        }
        reportState(group, event, builder)
    }

    /**
     * Encodes the event as one JSON line in the buffer and schedules a single flush 60 s later
     * when none is pending, as tracked by flushScheduled. Events are discarded while the reporter
     * is not started.
     */
    private fun appendEvent(event: ReportEntry) {
        if (!started) return
        eventsLock.lock()
        try {
            val encoded = ToolboxSettings.json.encodeToString(ReportEntry.serializer(), event)
            pendingEvents += "$encoded\n"

            if (!flushScheduled.get()) {
                flushTimer.schedule(timerTask { flushEventFile() }, 60000)
                flushScheduled.set(true)
            }
        } finally {
            eventsLock.unlock()
        }
    }

    /**
     * Goes straight to appendEvent, so registration events skip the group rules in filterEvent.
     */
    private fun recordEvent(group: String, name: String) {
        appendEvent(ReportEntry(StringPair(group, ""), BooleanSetting(name)))
    }

    /**
     * Runs the fetch under a hidden progress task and finishes the task once fetch returns. The
     * outcome and body are returned together for the caller to check.
     */
    suspend fun downloadConfig(f: String): Pair<SealedOutcome, ByteArray> {
        val downloader = HttpDownloader(serviceProvider)
        val progressBox = dispatcher.startTask(strings[53], TaskVisibility.HIDDEN)
        val response = downloader.fetch(f, null, 1048576, progressBox)
        progressBox.finish()
        return response
    }

    /**
     * A TargetSetting outcome or any parse error turns sending off. Only the first Element with
     * the wanted tag is used: it sets latestVersion and the sampling decision, then hands its
     * address plus a fixed suffix to applyConfig. A non-numeric completion attribute makes toInt
     * throw, which lands in the catch and also turns sending off.
     */
    suspend fun loadRemoteConfig() {
        val (result, data) = downloadConfig(strings[79])
        if (result is TargetSetting) {
            VX.j.d("${strings[126]}${result.reason}")
            updateAvailable = false
            return
        }

        val factory = DocumentBuilderFactory.newInstance()
        // These features stop the parser from resolving external entities or loading external DTDs
        // from the downloaded XML.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(data).use { builder.parse(it) }

            val nodes = document.getElementsByTagName(strings[81])
            for (i in 0 until nodes.length) {
                val node = nodes.item(i)
                if (node !is Element) continue

                latestVersion = node.getAttribute(strings[12])
                val completion = node.getAttribute(strings[32]).toInt()
                // Sending needs both that this install falls inside the sample percentage and that
                // a non-empty value was read.
                updateAvailable = isInSample(completion) && latestVersion.isNotEmpty()

                val url = node.getAttribute(strings[49]) + strings[118]
                applyConfig(url)
                return
            }
        } catch (e: Throwable) {
            VX.j.d(e, "${strings[42]}${e.message ?: strings[63]}")
            updateAvailable = false
        }
    }

    /**
     * Replaces the rules only when the downloaded bytes differ from the current hash. A parse
     * error is logged and leaves the previous rules and hash in place.
     */
    suspend fun applyConfig(f: String) {
        val (result, data) = downloadConfig(f)
        if (result is TargetSetting) {
            VX.j.d("${strings[28]}${result.reason}")
            updateAvailable = false
            return
        }

        try {
            if (settingsHash != data.contentHashCode()) {
                val settings = json.parseRules(data)
                groupStates = json.toRulesMap(settings)
                currentSettings = settings.metadata ?: EventMessage()
                settingsHash = data.contentHashCode()
            }
        } catch (e: Throwable) {
            VX.j.d(e, "${strings[94]}${e.message ?: strings[127]}")
        }
    }

    /**
     * Returns null when no event survives reloading and filtering; otherwise splits the events
     * into consecutive lists of at most maxBatchSize and wraps them with installId.
     */
    private fun buildMetricsBatch(): ServerEntry? {
        val events = loadPendingEvents()
        if (events.isEmpty()) return null

        val lists = mutableListOf<EntryList>()
        for (i in events.indices step maxBatchSize) {
            val batch = events.subList(i, minOf(i + maxBatchSize, events.size))
            if (batch.isNotEmpty()) {
                lists.add(EntryList(batch))
            }
        }

        if (lists.isEmpty()) return null
        return ServerEntry(strings[119], strings[102], installId, lists)
    }

    /**
     * Encodes the batch to JSON and posts it. On a TargetSetting outcome the response body is only
     * logged. Either way the payload is written to metricsFile and the event file is truncated
     * afterwards.
     */
    suspend fun sendMetrics(metrics: ServerEntry) {
        if (!started) return
        val downloader = HttpDownloader(serviceProvider)
        val progressHandle = dispatcher.startTask(strings[98], TaskVisibility.HIDDEN)

        val payload = JsonHelper.fromJson(
            ToolboxSettings.json.encodeToJsonElement(ServerEntry.serializer(), metrics)
        )

        val (result, data) = downloader.fetch(latestVersion, null, 1048576, progressHandle, payload)
        progressHandle.finish()
        if (result is TargetSetting) {
            if (data.isNotEmpty()) {
                VX.j.d("${strings[30]}${data.decodeToString()}")
            }
        }

        writeMetricsFile(payload)
        deleteEventFile()
    }

    /**
     * Deterministic for each installId. For example, a hash of -1234 gives 1234 % 100 = 34, which
     * is in the sample for percent 50 and not for 30. A percent of 0 always excludes.
     */
    private fun isInSample(percent: Int): Boolean {
        if (percent == 0) return false
        val hash = installId.hashCode()
        return abs(hash) % 100 < percent
    }

    /**
     * The first call records one event per given group and has no effect after that. Like
     * registerGroups it bypasses the rule filter.
     */
    fun registerCounters(eventCounters: List<String>, stateCounters: List<String>) {
        if (!countersRegistered) {
            for (group in eventCounters) {
                recordEvent(group, strings[59])
            }
            for (group in stateCounters) {
                recordEvent(group, strings[83])
            }

            countersRegistered = true
        }
    }

    /**
     * Records one registration event for each group in each of the two enums; it runs during the
     * first enable, after started is set.
     */
    private fun registerGroups() {
        for (group in MetricGroups.values()) {
            recordEvent(group.id, strings[103])
        }

        for (group in DetailGroups.values()) {
            recordEvent(group.id, strings[20])
        }
    }

    /**
     * Samples first, then logs averages and peaks at most once every 60 s, or always when onQuit
     * is true. On quit it also logs the uptime broken into days, hours, minutes and seconds,
     * records a quit event and sends a final performance report.
     */
    fun logResourceUsage(cpuOnly: Boolean, onQuit: Boolean) {
        sampleMemory(cpuOnly)
        if (Instant.now().isAfter(lastSystemReport.plusMillis(60000)) || onQuit) {
            lastSystemReport = Instant.now()
            // NaN samples are dropped before averaging; with no valid samples the average is NaN.
            val avgCpu = cpuLoadHistory.samples.filterNot { it.isNaN() }.average()
            VX.j.b(
                "${strings[96]}${json.formatValue(avgCpu)}${strings[38]}${strings[87]}" +
                        "${json.formatValue(osBean.processCpuTime / 1E9)}${strings[151]}${osBean.systemLoadAverage}"
            )
            VX.j.b(
                "${strings[85]}${FileUtils.formatBytes(heapHistory.samples.map { it.used }.max())}" +
                        "${strings[142]}${strings[7]}" +
                        "${FileUtils.formatBytes(nonHeapHistory.samples.map { it.used }.max())}."
            )
            if (heapHistory.samples.isNotEmpty() && heapHistory.samples.isNotEmpty()) {
                VX.j.b(
                    "${strings[115]}${FileUtils.formatBytes(heapHistory.samples[0].max)}" +
                            "${strings[142]}${strings[8]}" +
                            "${FileUtils.formatBytes(nonHeapHistory.samples[0].max)}."
                )
            }

            if (onQuit) {
                val uptime = Duration.between(startTime, Instant.now())
                val formatted = json.formatDuration(uptime)

                val uptimeStr = "${uptime.toDays()}${strings[43]}${uptime.toHoursPart()}" +
                        "${strings[72]}${uptime.toMinutesPart()}${strings[150]}" +
                        "${uptime.toSecondsPart()}${strings[113]}"

                VX.j.b("${strings[78]}$formatted${strings[108]}$uptimeStr)")

                reportEvent(MetricGroups.PERFORMANCE_GROUP.id, strings[99], JsonHelper.fromPairs())
                reportPerformance()
            }
        }
    }

    /**
     * cpuOnly stops after the CPU sample, which is how the daily timer records load without
     * memory.
     */
    private fun sampleMemory(cpuOnly: Boolean = false) {
        var cpuLoad = osBean.systemCpuLoad
        cpuLoadHistory.add(cpuLoad)

        if (cpuOnly) return

        var heapUsage = memoryBean.heapMemoryUsage
        if (heapUsage != null) {
            heapHistory.add(heapUsage)
        }

        val nonHeapUsage = memoryBean.nonHeapMemoryUsage
        if (nonHeapUsage != null) {
            nonHeapHistory.add(nonHeapUsage)
        }
    }

    /**
     * Sends two PERFORMANCE_GROUP events, then flushes the buffer so they reach the event file.
     * The CPU average ignores NaN and -1.0 samples, and process CPU time is converted from
     * nanoseconds to seconds only when it is not -1. Memory reports the peak used values and the
     * first defined maximum, since MemoryUsage reports an undefined maximum as -1.
     */
    private fun reportPerformance() {
        val cpuTime = osBean.processCpuTime

        val cpuLoadBuilder = buildJsonObject {
            val avgLoad = cpuLoadHistory.samples
                .filter { !it.isNaN() && it != -1.0 }
                .average()
            put(strings[68], "${json.formatValue(avgLoad)}%")

            if (cpuTime != -1L) {
                put(strings[80], json.formatValue(cpuTime / 1E9))
            }
        }
        reportEvent(MetricGroups.PERFORMANCE_GROUP.id, strings[95], cpuLoadBuilder)

        val memoryData = buildJsonObject {
            val heapUsed = heapHistory.samples.map { it.used }.max()
            put(strings[147], FileUtils.formatBytes(heapUsed, withUnit = false))

            val nonHeapUsed = nonHeapHistory.samples.map { it.used }.max()
            put(strings[121], FileUtils.formatBytes(nonHeapUsed, withUnit = false))

            val heapMax = heapHistory.samples.map { it.max }.firstOrNull { it != -1L }
            heapMax?.let { put(strings[128], FileUtils.formatBytes(it, withUnit = false)) }

            val nonHeapMax = nonHeapHistory.samples.map { it.max }.firstOrNull { it != -1L }
            nonHeapMax?.let { put(strings[133], FileUtils.formatBytes(it, withUnit = false)) }
        }
        reportEvent(MetricGroups.PERFORMANCE_GROUP.id, strings[26], memoryData)

        flushEventFile()
    }

    /**
     * Class loading builds the string table used throughout, the shared RuleMatcher and a
     * per-process sessionId made of the last 12 characters of a random UUID.
     */
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>
        val json: RuleMatcher
        @JvmStatic
        val sessionId: String

        /**
         * count keeps running across both source strings, so the second one fills the slots after
         * the first within the 152-slot array.
         */
        init {
            val decrypted = arrayOfNulls<String>(152)
            var count = 0
            for ((encrypted, key) in arrayOf("" to 124, "" to 109)) {
                // The first chunk is five characters long, every further chunk is preceded by its length
                var length = 5
                var pos = 0
                while (true) {
                    decrypted[count++] = decode(key, encrypted.substring(pos, pos + length).toXorChars())
                    pos += length
                    if (pos >= encrypted.length) break
                    length = encrypted[pos].code
                    pos++
                }
            }
            strings = decrypted as Array<String>
            json = RuleMatcher()
            sessionId = UUID.randomUUID().toString().substring(24, 36)
        }

        /**
         * XORs each character with the key combined with a value that cycles over seven positions,
         * then interns the result so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val shift = when (j % 7) {
                    0 -> 79
                    1 -> 16
                    2 -> 16
                    3 -> 67
                    4 -> 105
                    5 -> 15
                    else -> 118
                }
                chars[j] = (chars[j].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Single-character chunks get one extra XOR before decode; longer chunks pass through
         * unchanged.
         */
        private fun String.toXorChars(): CharArray {
            val chars = this.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 118).toChar()
            }
            return chars
        }
    }
}
