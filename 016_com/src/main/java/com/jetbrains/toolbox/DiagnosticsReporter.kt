/*
 * Records diagnostic and usage events as JSON reports, buffers them, appends them to a local state
 * file, and periodically uploads the stored reports. Reports are checked against group specs
 * parsed from a bundled resource before they are queued. queueReport adds session and time fields,
 * buffers each report as one line, and schedules a delayed flush; flushPending then appends the
 * buffer to the state file. start loads a remote XML config, which may replace the group specs and
 * sets a rollout decision, then uploads the stored lines. Daemon timers drive hourly, five-minute
 * and daily tasks, and three locks guard the enabled flag, the buffer and the cache file.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f2
import com.a.a.c.j.fR
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W8
import org.w3c.dom.Element

/**
 * settingsPath names the state file that holds queued report lines, and cachePath names the file
 * overwritten with the last uploaded report. The init block needs settingsManager already set,
 * because it reads the diagnostics flag before anything else.
 */
class DiagnosticsReporter(
    private val productId: String,
    val settingsPath: String,
    private val cachePath: String,
    private val fileStorage: ProgressTracker,
    private val settingsManager: SettingsManager
) {

    /**
     * Passing true makes each Timer a daemon, so none of the timers keeps the JVM running. This
     * timer is started only when setEnabled switches from disabled to enabled.
     */
    private val hourlyTimer: Timer = Timer(stringTable[171], true)
    private var flushTimer: Timer = Timer(stringTable[33], true)
    /**
     * A UUID string is 36 characters, so substring(24, 36) keeps only its final group of 12 hex
     * digits; queueReport stamps this value into every report.
     */
    private val sessionId: String = UUID.randomUUID().toString().substring(24, 36)
    /**
     * Holds one JSON report per line; flushPending appends to it, collectPendingReports reads it,
     * and resetStateFile truncates it.
     */
    private val stateFile: File = File(this.settingsPath)
    /**
     * writeReport overwrites this file with the compact JSON of the most recently uploaded report.
     */
    private val reportFile: File = File(this.cachePath)
    private var enabled = false
    private val fiveMinuteTimer = Timer(stringTable[129], true)
    private var lastCheck = Instant.EPOCH
    private val dailyTimer = Timer(stringTable[124], true)
    /**
     * Gates the once-per-24-hours summary and path reset in reportFileStates.
     */
    private var lastSettingsReport = Instant.EPOCH
    /**
     * Absolute directory paths already reported during the current 24-hour window of
     * reportFileStates.
     */
    private var reportedPaths = mutableSetOf<String>()
    private var lastCommonStatesReport = Instant.EPOCH
    private var lastPerformanceCheck = Instant.EPOCH
    private val startTime = Instant.now()
    /**
     * Newline-separated reports not yet written to disk; it is read and written only while logLock
     * is held.
     */
    private var pendingLog: String = ""
    /**
     * queueLock guards writes to reportFile, logLock guards pendingLog and writes to the state
     * file, and stateLock guards enabled and the check in start.
     */
    private val queueLock = ReentrantLock()
    private val logLock = ReentrantLock()
    private val stateLock = ReentrantLock()
    /**
     * Receives one system CPU load sample for each sampleMemory call, including calls that skip
     * the memory samples.
     */
    private val cpuLoadHistory = RingBuffer<Double>(200)
    private val heapHistory = RingBuffer<MemoryUsage>()
    private val nonHeapHistory = RingBuffer<MemoryUsage>()
    /**
     * The com.sun.management subtype is needed for processCpuTime and systemCpuLoad, which the
     * plain java.lang.management interface lacks.
     */
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()
    private var latestVersion: String = ""
    private var updateAvailable = false
    /**
     * Maps a group name to the spec that its report specs must match; applyConfig replaces the map
     * when the remote config content differs.
     */
    private var stateGroups: Map<String, ValueWrapper> = emptyMap()
    private var initialized = false
    /**
     * Content hash of the config bytes last parsed, so that applyConfig reparses only when the
     * downloaded bytes change.
     */
    private var configHash: Int = 0
    private val chunkSize = 200

    /**
     * setEnabled runs first, so a disabled reporter empties the state file before anything is
     * queued, and reportAllGroups runs last because queued reports need enabled set. Any failure
     * is only logged, which can leave stateGroups empty; every later reportState call then logs
     * and drops its report.
     */
    init {
        try {
            setEnabled(this.settingsManager.settings.diagnosticsEnabled)
            if (!this.stateFile.exists()) {
                val parent = this.stateFile.parentFile
                // mkdir creates only the last directory level, so a missing grandparent directory
                // makes this check fail and log.
                if ((!parent.exists() && !parent.mkdir()) || !this.stateFile.createNewFile()) {
                    W8.i.d(stringTable[64])
                }
            }
            // The same bytes are both parsed into groups and hashed, so a later remote config that
            // is byte-identical is not parsed again.
            val resourceStream = this::class.java.getResourceAsStream(stringTable[26])
            val configBytes = resourceStream.readAllBytes()
            this.stateGroups = formatter.parseGroups(configBytes)
            this.configHash = configBytes.contentHashCode()
            startFiveMinuteTimer()
            startDailyTimer()
            reportAllGroups()
        } catch (e: Throwable) {
            W8.i.d(stringTable[125])
        }
    }

    /**
     * Uses schedule rather than scheduleAtFixedRate: the first run comes after 3,600,000 ms (one
     * hour) and each later run one hour after the previous one.
     */
    private fun startHourlyTimer() {
        this.hourlyTimer.schedule(TimerCancelTask(this), 3600000, 3600000)
    }

    /**
     * Zero initial delay makes the performance task run at once, then every 300,000 ms (five
     * minutes).
     */
    private fun startFiveMinuteTimer() {
        this.fiveMinuteTimer.scheduleAtFixedRate(PerformanceReportTask(this), 0, 300000)
    }

    /**
     * Zero initial delay runs the OS details task immediately, then every 86,400,000 ms (24
     * hours).
     */
    private fun startDailyTimer() {
        this.dailyTimer.scheduleAtFixedRate(OsDetailsTask(this), 0, 86400000L)
    }

    /**
     * On any platform other than Linux the name is returned unchanged. On Linux it is checked
     * against an allowed list from the OS details group, or from a fallback group when that list
     * is absent. A match returns the name; an unmatched name becomes one fixed table string; no
     * list at all returns the name.
     */
    private fun resolveOsDetail(name: String): String {
        if (!PlatformInfo.isLinux) {
            return name
        }
        val detailGroup = stateGroups[StateGroup.OS_DETAILS_GROUP.groupName]
        var osNames = (detailGroup?.value as fN?).getByPath(stringTable[153]).asObject().a(stringTable[6])
        if (osNames == null) {
            // The fallback key is the OS details group name wrapped in a table prefix and suffix.
            val fallbackGroup =
                stateGroups["${stringTable[105]}${StateGroup.OS_DETAILS_GROUP.groupName}${stringTable[97]}"]
            osNames = (fallbackGroup?.value as fN?).getByPath().asObject().a("")
        }
        if (osNames != null) {
            for (node in osNames) {
                val jsonNode = node.toJsonString()
                // wildcard entries are turned into a regular expression
                if (jsonNode.contains(stringTable[18]) &&
                    Regex(jsonNode.replace(stringTable[168], stringTable[99])).matches(name)
                ) {
                    return name
                }
                // Entries with this prefix hold a pipe-separated list: substring(6, length - 1)
                // drops the six-character prefix and the final character, so a body of "a|b"
                // yields ["a", "b"].
                if (jsonNode.startsWith(stringTable[54])) {
                    val localized = jsonNode.substring(6, jsonNode.length - 1).split("|")
                    if (name in localized) {
                        return name
                    }
                }
            }
            return stringTable[98]
        }
        return name
    }

    /**
     * Holding stateLock keeps the transition check and the write of enabled together, so the
     * hourly timer starts only on a false-to-true change. Disabling always truncates the state
     * file, which discards any reports stored there.
     */
    fun setEnabled(value: Boolean) {
        this.stateLock.lock()
        try {
            if (!this.enabled && value) {
                startHourlyTimer()
            }
            this.enabled = value
            if (!this.enabled) {
                resetStateFile()
            }
        } finally {
            this.stateLock.unlock()
        }
    }

    /**
     * Each non-blank line is parsed on its own, and a parse failure is logged and skipped, so one
     * damaged line does not lose the others. A report is kept only if its group still exists in
     * stateGroups and its spec still matches, which matters after applyConfig has replaced the
     * groups.
     */
    fun collectPendingReports(): List<fR> {
        val reports = ArrayList<fR>()
        for (value in this.stateFile.readLines()) {
            if (value.isNotEmpty()) {
                try {
                    val parsed = JsonSerializer.instance.parseString(value)
                    val localGroup = parsed.a(stringTable[138]).asObject().a(stringTable[76]).toJsonString()
                    if (localGroup in this.stateGroups) {
                        val groupSpec = this.stateGroups[localGroup]
                        val groupName = parsed.a(stringTable[40]).asObject().a(stringTable[135]).toJsonString()
                        checkNotNull(groupSpec) { "${stringTable[121]}$localGroup" }
                        if (formatter.matchesSpec(groupSpec, groupName)) {
                            reports.add(parsed)
                        } else {
                            W8.i.b("${stringTable[133]}$localGroup${stringTable[68]}$groupName${stringTable[148]}")
                        }
                    } else {
                        W8.i.b("${stringTable[152]}$localGroup${stringTable[38]}")
                    }
                } catch (e: Throwable) {
                    W8.i.d(e, "${stringTable[91]}$value ${e.message}")
                }
            }
        }
        return reports
    }

    /**
     * An empty buffer returns early without touching the timer. Otherwise the buffer is appended
     * to the state file and cleared under logLock, so reports queued at the same time are not lost
     * between the two steps.
     */
    fun flushPending() {
        this.logLock.lock()
        try {
            if (this.pendingLog.isEmpty()) return
            this.stateFile.appendText(this.pendingLog)
            this.pendingLog = ""
            this.flushTimer.cancel()
        } finally {
            this.logLock.unlock()
        }
    }

    /**
     * Replaces the whole file rather than appending, so it always holds exactly the last report
     * passed in.
     */
    fun writeReport(report: fR) {
        this.queueLock.lock()
        try {
            this.reportFile.writeText(JsonSerializer.instance.writeCompact(report))
        } finally {
            this.queueLock.unlock()
        }
    }

    /**
     * Builds the standard envelope of group and label, spec with its count field set to 1, the
     * value and a status, then queues it. An unknown group or a spec that does not match is logged
     * and dropped rather than thrown. It differs from reportStateChange only in the inner flag key
     * and the default status.
     */
    fun reportState(
        group: String,
        spec: String,
        value: fR = buildObject(),
        label: String = "",
        status: String = stringTable[42]
    ) {
        if (group !in this.stateGroups) {
            W8.i.b("${stringTable[2]}$group${stringTable[188]}")
            return
        }

        this.stateGroups[group]?.let { groupSpec ->
            if (formatter.matchesSpec(groupSpec, spec)) {
                queueReport(
                    objectOf(
                        stringTable[51] to objectOf(
                            stringTable[135] to group,
                            stringTable[6] to label
                        ),
                        stringTable[32] to objectOf(
                            stringTable[135] to spec,
                            stringTable[170] to 1,
                            stringTable[149] to value
                        ),
                        stringTable[0] to status
                    )
                )
            } else {
                W8.i.b("${stringTable[16]}${group}${stringTable[31]}$spec${stringTable[151]}")
            }
        } ?: throw IllegalStateException("${stringTable[176]}$group")
    }

    /**
     * Mutates the given builder by writing one of two fixed table strings for the boolean, then
     * sends it through reportStateChange with that function's default label and status.
     */
    fun reportFlag(group: String, spec: String, builder: fR, value: Boolean) {
        builder.a(stringTable[130], if (value) stringTable[82].toJsonElement() else stringTable[111].toJsonElement())
        reportStateChange(group, spec, builder)
    }

    /**
     * Same validation and envelope as reportState, but the inner object carries a boolean true
     * flag and the default status is a different table string.
     */
    fun reportStateChange(
        group: String,
        spec: String,
        value: fR = buildObject(),
        label: String = "",
        status: String = stringTable[178]
    ) {
        if (group !in this.stateGroups) {
            W8.i.b("${stringTable[2]}$group${stringTable[188]}")
            return
        }

        this.stateGroups[group]?.let { groupSpec ->
            if (formatter.matchesSpec(groupSpec, spec)) {
                queueReport(
                    objectOf(
                        stringTable[51] to objectOf(
                            stringTable[135] to group,
                            stringTable[6] to label
                        ),
                        stringTable[32] to objectOf(
                            stringTable[135] to spec,
                            stringTable[130] to true,
                            stringTable[149] to value
                        ),
                        stringTable[0] to status
                    )
                )
            } else {
                W8.i.b("${stringTable[2]}$group${stringTable[31]}$spec${stringTable[151]}")
            }
        } ?: throw IllegalStateException("${stringTable[176]}$group")
    }

    /**
     * Truncates instead of deleting, so later appends in flushPending still find the file. logLock
     * keeps the truncation from interleaving with a flush append.
     */
    private fun resetStateFile() {
        if (!this.stateFile.exists()) return
        this.logLock.lock()
        try {
            this.stateFile.writeText("")
        } finally {
            this.logLock.unlock()
        }
    }

    /**
     * sendPerformanceSummary runs first and flushes the buffer, so fresh performance reports are
     * on disk before upload. stateLock is held only while the job is launched; the download, parse
     * and upload run later on the Dispatcher and do not see later changes to enabled until
     * sendReport checks it.
     */
    fun start() {
        sendPerformanceSummary()
        this.stateLock.lock()
        try {
            if (this.enabled) {
                Dispatcher.launch {
                    loadRemoteConfig()
                    if (updateAvailable) {
                        buildReportPayload()?.let { sendReport(it) }
                    }
                }
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * With fromStart true every setting is reported whatever its value; otherwise only changed
     * ones are. The flag values are derived: a proxy address counts when non-empty, versionsToKeep
     * counts when above 1 (3 gives true, 1 gives false), and installLocation counts only when
     * non-empty and different from InstallDefaults.defaultLocation.
     */
    fun reportSettingsChanges(current: ToolboxSettings, previous: ToolboxSettings, fromStart: Boolean = false) {
        if (fromStart || previous.updatesEnabled != current.updatesEnabled) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[7], objectOf(), current.updatesEnabled)
        }
        if (fromStart || previous.startOnLogin != current.startOnLogin) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[119], objectOf(), current.startOnLogin)
        }
        if (fromStart || previous.proxyAddress != current.proxyAddress) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[119], objectOf(), current.proxyAddress.isNotEmpty())
        }
        if (fromStart || current.versionsToKeep != previous.versionsToKeep) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[119], objectOf(), current.versionsToKeep > 1)
        }
        if (fromStart || previous.useProxy != current.useProxy) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[119], objectOf(), current.useProxy)
        }
        if (fromStart || previous.autoAttach != current.autoAttach) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[119], objectOf(), current.autoAttach)
        }
        val installLocation = current.installLocation
        if (fromStart || previous.installLocation != installLocation) {
            reportFlag(
                StateGroup.SETTINGS_GROUP.groupName,
                stringTable[119],
                objectOf(),
                installLocation.isNotEmpty() && installLocation != InstallDefaults.defaultLocation
            )
        }
        if (fromStart || previous.channel != current.channel) {
            reportStateChange(StateGroup.SETTINGS_GROUP.groupName, stringTable[44], objectOf())
        }
    }

    /**
     * When more than 24 hours have passed since the last summary and the list is non-empty, the
     * reported-path set is cleared and a summary is sent after the loop. Otherwise directories
     * already reported in this window are skipped, so each directory is reported at most once per
     * window.
     */
    fun reportFileStates(fileStates: List<ToolboxItemState>) {
        var needsReparse = false

        if (Instant.now().isAfter(this.lastSettingsReport.plusMillis(86400000L)) && fileStates.isNotEmpty()) {
            this.reportedPaths.clear()
            needsReparse = true
        }

        var updated = 0
        var decryptFailed = 0
        var matchingSpecs = 0

        for (fileState in fileStates) {
            if (fileState.current.directory.absolutePath in this.reportedPaths) {
                continue
            }

            val previous = fileState.previousState
            val current = fileState.state
            val itemSpec = ItemSpec(
                fileState.state.a(stringTable[24]).asObjectNode().a(stringTable[74]).asObjectNode()
            )

            // A non-empty nested value on the previous state marks the item as updated and
            // increments the counter used in the summary.
            val propValidation = if (previous.a(stringTable[183]).asObject().a(stringTable[37]).toJsonString().isEmpty()) {
                stringTable[102]
            } else {
                updated++
                stringTable[175]
            }

            // A non-empty value under this key on the current state increments decryptFailed and
            // selects the other of the two flag strings.
            val integrityState = if (current.a(stringTable[50]).toJsonString().isEmpty()) {
                stringTable[111]
            } else {
                decryptFailed++
                stringTable[82]
            }

            if (ItemSpec(objectOf(stringTable[39] to 10000, stringTable[86] to stringTable[41])).matches(itemSpec)) {
                matchingSpecs++
            }
            val rawVersion = fileState.state.a(stringTable[122]).asObjectNode().a(stringTable[145]).asObjectNode()
                .a(stringTable[55]).toJsonString()
            val osVersion = objectOf(
                stringTable[72] to fileState.primaryInfo.name,
                stringTable[78] to fileState.primaryInfo.version,
                stringTable[52] to rawVersion.ifEmpty { stringTable[111] },
                stringTable[108] to (if (current.a(stringTable[169]).toBooleanValue()) stringTable[161] else stringTable[182]),
                stringTable[90] to previous.a(stringTable[100]).asObject().a(stringTable[95]).toJsonString(),
                stringTable[79] to propValidation,
                stringTable[185] to integrityState,
                stringTable[56] to (if (fileState.isReady) stringTable[43] else stringTable[155])
            )
            // Items that are not ready additionally carry their spec name, lowercased with the
            // default locale.
            if (!fileState.isReady) {
                osVersion.a(stringTable[53], itemSpec.name.lowercase(Locale.getDefault()).toJsonElement())
            }
            reportStateChange(StateGroup.COMMON_STATES_GROUP.groupName, stringTable[70], osVersion)
            this.reportedPaths.add(fileState.current.directory.absolutePath)
        }

        // The three counters cover only items not skipped in this call. For example, three new
        // directories with one updated give the string "1" and a true flag. lastSettingsReport
        // moves only here, so the 24-hour window restarts only when a summary is sent.
        if (needsReparse) {
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[131], objectOf(
                stringTable[158] to stringTable[13],
                stringTable[128] to updated.toString()
            ), updated > 0)
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[144], objectOf(
                stringTable[158] to stringTable[136],
                stringTable[173] to decryptFailed.toString()
            ), decryptFailed > 0)
            reportFlag(StateGroup.SETTINGS_GROUP.groupName, stringTable[144], objectOf(
                stringTable[158] to stringTable[167],
                stringTable[173] to matchingSpecs.toString()
            ), matchingSpecs > 0)
            lastSettingsReport = Instant.now()
        }
    }

    /**
     * Sends at most one report per 24 hours and only for a non-empty list. It counts all items,
     * customized sources, configured scripts and sources with a non-empty mount path, each
     * converted to a string.
     */
    fun reportCommonStates(items: List<ProjectEntry>) {
        if (Instant.now().isAfter(this.lastCommonStatesReport.plusMillis(86400000L)) && items.isNotEmpty()) {
            reportStateChange(
                StateGroup.COMMON_STATES_GROUP.groupName,
                stringTable[57],
                objectOf(
                    stringTable[162] to items.size.toString(),
                    stringTable[48] to items.count { it.source.isCustomized }.toString(),
                    stringTable[109] to this.settingsManager.settings.scripts.size.toString(),
                    stringTable[45] to items.count { it.source.mountPath.isNotEmpty() }.toString()
                )
            )
            lastCommonStatesReport = Instant.now()
        }
    }

    /**
     * Drops the report when disabled; otherwise it stamps four fields, including the current epoch
     * milliseconds and sessionId. The check and set of the shared FlushScheduler flag happen under
     * logLock, so only one 60,000 ms delayed flush task is scheduled until that flag is cleared
     * elsewhere.
     */
    private fun queueReport(report: fR) {
        if (!this.enabled) return

        report.a(stringTable[163], "".toJsonElement())
        report.a(stringTable[150], stringTable[186].toJsonElement())
        report.a(stringTable[101], f2(Instant.now().toEpochMilli()))
        report.a(stringTable[25], this.sessionId.toJsonElement())

        this.logLock.lock()
        try {
            this.pendingLog += "${report}\n"

            if (!FlushScheduler.scheduled.get()) {
                this.flushTimer.schedule(CallbackFinishTask(this, report), 60000L)
                FlushScheduler.scheduled.set(true)
            }
        } finally {
            this.logLock.unlock()
        }
    }

    /**
     * latestVersion from the remote config is used as the upload URL, with a response limit of
     * 1,048,576 bytes (1 MiB). A failure only logs the response body; the report is written to the
     * cache file and the state file is truncated whether or not the upload succeeded.
     */
    private fun sendReport(report: fR) {
        if (!this.enabled) return

        val downloader = HttpDownloader(this.settingsManager)
        val progressTask = this.fileStorage.addTask(stringTable[73], ProgressVisibility.HIDDEN)
        val (res, data) = downloader.download(this.latestVersion, null, 1048576L, progressTask, report)
        progressTask.dispose()
        if (res is DownloadError && data.isNotEmpty()) {
            val response = String(data, Charsets.UTF_8)
            W8.i.d(stringTable[106] + response)
        }
        writeReport(report)
        this.resetStateFile()
    }

    /**
     * Assigns the product a fixed bucket from 0 to 99. For example, a hash of -1234 gives abs 1234
     * and bucket 34, which is inside a 35 percent rollout but outside 34. A percentage of zero
     * returns false without hashing.
     */
    private fun isInRollout(percentage: Int): Boolean {
        if (percentage == 0) return false
        return Math.abs(this.productId.hashCode()) % 100 < percentage
    }

    /**
     * Runs at most once per instance: initialized is set after both loops, so a second call
     * returns at once. Plugins and extensions are queued with different spec strings.
     */
    fun reportInitialLists(pluginIds: List<String>, extensionIds: List<String>) {
        if (this.initialized) return

        for (pluginId in pluginIds) {
            this.reportEmptyState(pluginId, stringTable[19])
        }
        for (extensionId in extensionIds) {
            this.reportEmptyState(extensionId, stringTable[77])
        }
        this.initialized = true
    }

    /**
     * Queues one empty-state report per enum entry; action groups and state groups use different
     * spec strings.
     */
    private fun reportAllGroups() {
        for (stateGroup in ActionGroup.values()) {
            this.reportEmptyState(stateGroup.groupName, stringTable[20])
        }
        for (stateGroup in StateGroup.values()) {
            this.reportEmptyState(stateGroup.groupName, stringTable[189])
        }
    }

    /**
     * Each call takes a sample, but logging happens at most once every 60,000 ms unless
     * forceReport is set. processCpuTime is in nanoseconds, so dividing by 1E9 gives seconds.
     * Forced runs also log uptime (for example 1 day, 2 h, 3 min, 4 s gives parts 1, 2, 3 and 4),
     * report a performance state and send the summary.
     */
    fun updatePerformance(skipHeap: Boolean, forceReport: Boolean) {
        sampleMemory(skipHeap)
        if (Instant.now().isAfter(this.lastPerformanceCheck.plusMillis(60000L)) || forceReport) {
            this.lastPerformanceCheck = Instant.now()
            val avgCpuLoad = formatter.formatNumber(cpuLoadHistory.getItems().filter { !it.isNaN() }.average())
            W8.i.b(
                "${stringTable[49]}$avgCpuLoad${stringTable[120]}${stringTable[47]}" +
                    "${formatter.formatNumber(osBean.processCpuTime / 1E9)}${stringTable[81]}${osBean.systemLoadAverage}"
            )
            // Sums the used bytes across every stored sample, not the latest value alone.
            val heapUsed = formatSize(heapHistory.getItems().map { it.used }.sum())
            val nonHeapUsed = formatSize(nonHeapHistory.getItems().map { it.used }.sum())
            W8.i.b("${stringTable[92]}$heapUsed${stringTable[110]}${stringTable[94]}$nonHeapUsed.")
            if (heapHistory.getItems().isNotEmpty() && heapHistory.getItems().isNotEmpty()) {
                // The maximum is taken from the first stored sample only.
                val maxHeap = heapHistory.getItems()[0].max
                val maxNonHeap = nonHeapHistory.getItems()[0].max
                W8.i.b("${stringTable[65]}${formatSize(maxHeap)}${stringTable[110]}${stringTable[177]}${formatSize(maxNonHeap)}.")
            }
            if (forceReport) {
                val uptime = Duration.between(this.startTime, Instant.now())
                val readable = formatter.formatDuration(uptime)
                val duration = "${uptime.toDays()}${stringTable[117]}${uptime.toHoursPart()}${stringTable[62]}" +
                    "${uptime.toMinutesPart()}${stringTable[22]}${uptime.toSecondsPart()}${stringTable[140]}"
                W8.i.b("${stringTable[139]}$readable${stringTable[29]}$duration)")
                reportState(ActionGroup.PERFORMANCE_GROUP.groupName, stringTable[154], objectOf())
                sendPerformanceSummary()
            }
        }
    }

    /**
     * CPU load is recorded even when skip is true; skip omits only the heap and non-heap samples.
     */
    private fun sampleMemory(skip: Boolean = false) {
        cpuLoadHistory.add(osBean.systemCpuLoad)
        if (skip) return
        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * NaN and -1.0 CPU samples are excluded before averaging, and processCpuTime is added only
     * when it is not -1. For memory, -1 maximums are filtered and the first defined one is used.
     * The closing flushPending writes these reports to disk immediately rather than waiting for
     * the delayed flush.
     */
    private fun sendPerformanceSummary() {
        val avgCpuLoad = cpuLoadHistory.getItems().filterNot { it.isNaN() || it == -1.0 }.average()
        val cpuResource = objectOf(stringTable[142] to "${formatter.formatNumber(avgCpuLoad)}%")

        val processCpuTime = osBean.processCpuTime
        if (processCpuTime != -1L) {
            cpuResource.a(stringTable[9], formatter.formatNumber(processCpuTime / 1E9).toJsonElement())
        }

        reportState(ActionGroup.PERFORMANCE_GROUP.groupName, stringTable[172], cpuResource)

        val memoryResource = objectOf(
            stringTable[21] to formatSize(heapHistory.getItems().map { it.used }.sum(), decimal = false),
            stringTable[112] to formatSize(nonHeapHistory.getItems().map { it.used }.sum(), decimal = false)
        )
        val heapMax = heapHistory.getItems().map { it.max }.filterNot { it == -1L }.firstOrNull()
        heapMax?.let { memoryResource.a(stringTable[61], formatSize(it, decimal = false).toJsonElement()) }
        val nonHeapMax = nonHeapHistory.getItems().map { it.max }.filterNot { it == -1L }.firstOrNull()
        nonHeapMax?.let { memoryResource.a(stringTable[164], formatSize(it, decimal = false).toJsonElement()) }

        reportState(ActionGroup.PERFORMANCE_GROUP.groupName, stringTable[104], memoryResource)
        flushPending()
    }

    /**
     * Skips the group and spec checks that reportState and reportStateChange perform, so these
     * reports are queued even when stateGroups is empty.
     */
    private fun reportEmptyState(group: String, spec: String) {
        queueReport(
            objectOf(
                stringTable[51] to objectOf(
                    stringTable[135] to group,
                    stringTable[6] to ""
                ),
                stringTable[32] to objectOf(
                    stringTable[135] to spec,
                    stringTable[30] to true,
                    stringTable[149] to buildObject()
                ),
                stringTable[0] to stringTable[178]
            )
        )
    }

    /**
     * Downloads at most 1,048,576 bytes under a hidden progress task, which is disposed before the
     * result is returned.
     */
    private fun fetchResource(url: String): Pair<DownloadResult, ByteArray> {
        val downloader = HttpDownloader(this.settingsManager)
        val progress = this.fileStorage.addTask(stringTable[147], ProgressVisibility.HIDDEN)
        val result = downloader.download(url, null, 1_048_576L, progress)
        progress.dispose()
        return result
    }

    /**
     * A download error or any parse failure leaves updateAvailable false, so start uploads nothing
     * in that run.
     */
    private fun loadRemoteConfig() {
        val (status, data) = fetchResource(stringTable[165])

        if (status is DownloadError) {
            W8.i.d("${stringTable[107]}${status.reason}")
            updateAvailable = false
            return
        }

        val documentFactory = DocumentBuilderFactory.newInstance()
        // the document is downloaded, so external entities and DTDs stay disabled
        documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        documentFactory.isExpandEntityReferences = false
        val documentBuilder = documentFactory.newDocumentBuilder()
        try {
            val doc = ByteArrayInputStream(data).use { documentBuilder.parse(it) }
            // Only the first Element among the matching nodes is used. Its attributes set
            // latestVersion and the rollout decision, and its source attribute plus a table suffix
            // is passed to applyConfig. A non-numeric percentage throws NumberFormatException and
            // ends in the catch below.
            val productNodes = doc.getElementsByTagName(stringTable[66])

            for (i in 0..productNodes.length) {
                val node = productNodes.item(i)
                if (node is Element) {
                    latestVersion = node.getAttribute(stringTable[184])
                    val percentage = node.getAttribute(stringTable[160]).toInt()
                    updateAvailable = isInRollout(percentage) && latestVersion.isNotEmpty()
                    applyConfig(node.getAttribute(stringTable[1]) + stringTable[8])
                    break
                }
            }
        } catch (e: Throwable) {
            W8.i.d(e, "${stringTable[123]}${e.message ?: stringTable[28]}")
            updateAvailable = false
        }
    }

    /**
     * Group specs are replaced only when the downloaded bytes hash differently from the current
     * config. A parse failure keeps the previous groups and hash, while a download error also
     * clears updateAvailable.
     */
    private fun applyConfig(source: String) {
        val (status, data) = fetchResource(source)
        if (status is DownloadError) {
            W8.i.d("${stringTable[134]}${status.reason}")
            updateAvailable = false
            return
        }

        try {
            if (configHash != data.contentHashCode()) {
                stateGroups = formatter.parseGroups(data)
                configHash = data.contentHashCode()
            }
        } catch (e: Throwable) {
            W8.i.d(e, "${stringTable[141]}${e.message ?: stringTable[10]}")
        }
    }

    /**
     * Returns null when nothing valid is stored. Reports are sliced into chunks of chunkSize: for
     * 450 reports the starts are 0, 200 and 400, giving slices of 200, 200 and 50, and an empty
     * slice adds nothing. The result wraps the payload with fixed type fields and productId.
     */
    private fun buildReportPayload(): fR? {
        val pendingReports = collectPendingReports()
        if (pendingReports.isEmpty()) return null

        val payload = toJsonArray()
        for (start in 0..pendingReports.size step chunkSize) {
            val chunk = toJsonArray(pendingReports.subList(start, Math.min(start + chunkSize, pendingReports.size)))
            if (!chunk.isEmptyNode()) payload.a(objectOf())
        }

        if (payload.isEmptyNode()) return null

        return objectOf(
            stringTable[17] to stringTable[75],
            stringTable[174] to stringTable[80],
            stringTable[3] to this.productId,
            stringTable[96] to payload
        )
    }

    companion object {
        private val stringTable: Array<String>

        /**
         * Fills stringTable once at class load. Each entry is read from a run of characters whose
         * length comes from the character just before it, with the initial chunkLength giving the
         * first length. The loop handles two blocks with different keys, 120 and then 52, and
         * stops after the second block.
         */
        init {
            val table = arrayOfNulls<String>(190)
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u0006'.code
            var position = -1
            var key = 120
            var lastBlock = false
            while (true) {
                position++
                table[index++] = decrypt(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // the second block is decoded with another key
                data = ""
                dataLength = "".length
                chunkLength = '\u001a'.code
                position = -1
                key = 52
                lastBlock = true
            }
            stringTable = table as Array<String>
        }

        /**
         * Shared ManifestUtils instance used to parse group specs, match specs and format numbers
         * and durations.
         */
        val formatter = ManifestUtils()

        /**
         * A chunk of exactly one character is also XORed with 0xe before decrypt runs.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by position; for key 120 at position 0 the combined value is 120 xor 21 = 109.
         * Interning makes every table entry the shared canonical String instance.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 73
                    2 -> 68
                    3 -> 105
                    4 -> 15
                    5 -> 54
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
