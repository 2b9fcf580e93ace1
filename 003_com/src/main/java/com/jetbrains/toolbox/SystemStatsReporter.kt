/*
 * Collects usage and performance events as one-line records, buffers them in memory, appends them
 * to a state file and later sends a summary of those lines to a server. Each event is accepted
 * only when its group is present in the group configuration map and
 * ReportConverter.matchesSettings passes. It is then stamped by appendLog and added to pendingLog.
 * flush moves pendingLog into the state file, and loadReports reads that file back and drops lines
 * whose group or event no longer qualifies. Background timers drive periodic work through task
 * objects that receive this instance, and a one-shot timer is armed by the first appended record.
 * The state-file text and pendingLog are guarded by logLock, the data file by dataLock, and the
 * enabled switch by enableLock.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f2
import com.a.a.c.j.fR
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import org.tinylog.a.W7
import org.w3c.dom.Element

/**
 * Takes the state-file path that receives buffered event lines, the data-file path that receives
 * the last sent summary, a request store used to open hidden fetch sessions, and a provider whose
 * settings supply the statistics switch and the tool entries.
 */
class SystemStatsReporter(
    private val productCode: String,
    val statePath: String,
    private val dataPath: String,
    private val fileStore: RequestOptions,
    private val appInfoProvider: ItemContext
) {
    /**
     * One-shot daemon timer that runs ReportSendTask after the first appended record; flush
     * cancels it.
     */
    private var reportTimer = Timer(strings[110], true)

    /**
     * A UUID string has 36 characters, and its last dash-separated group spans characters 24 to
     * 35, so this keeps those 12 hex digits; every record from this instance carries them.
     */
    private val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

    private val stateFile = File(statePath)
    private val dataFile = File(dataPath)
    /**
     * Written only inside setEnabled under enableLock; appendLog and sendToServer drop work while
     * it is false.
     */
    private var enabled = false
    private var initialized = false
    private var configVersion = ""
    /**
     * Group name to configuration, first read from a bundled resource and replaced by refreshState
     * when fetched bytes differ.
     */
    private var groups: Map<String, GroupConfig> = emptyMap()
    private var rolloutActive = false
    private val hourlyTimer = Timer(strings[37], true)
    private val fiveMinuteTimer = Timer(strings[125], true)
    private var lastSentTime = Instant.EPOCH
    private val dailyTimer = Timer(strings[52], true)
    private var lastCheckTime = Instant.EPOCH
    /**
     * Absolute tool directories already reported since the last daily reset, so each tool's state
     * event goes out at most once per day.
     */
    private val processedPaths = mutableSetOf<String>()
    private var lastStatesReport: Instant = Instant.EPOCH
    private var lastPerformanceCheck: Instant = Instant.EPOCH
    private val startTime: Instant = Instant.now()
    /**
     * Serialized records waiting for flush, one per line, guarded by logLock.
     */
    private var pendingLog = ""
    private val dataLock = ReentrantLock()
    private val logLock = ReentrantLock()
    private val enableLock = ReentrantLock()
    private val cpuLoadHistory = HistoryBuffer<Double>(200)
    private val heapHistory = HistoryBuffer<MemoryUsage>()
    private val nonHeapHistory = HistoryBuffer<MemoryUsage>()
    private val osBean =
        ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * Content hash of the bytes that produced groups; refreshState compares against it to skip
     * reparsing identical configuration.
     */
    private var dataHash = 0

    /**
     * The statistics switch is applied first, so an enabled setting starts the hourly timer before
     * anything else runs. Any Throwable in this block is logged and swallowed, so a missing
     * resource or parse failure still yields an instance, possibly with an empty groups map and no
     * timers started.
     */
    init {
        try {
            setEnabled(appInfoProvider.settings.sendStatistics)

            // A missing state file is created, making its parent with mkdir when absent; mkdir
            // makes only the last directory level, and a failure is only logged before continuing.
            if (!stateFile.exists() &&
                ((!stateFile.parentFile.exists() && !stateFile.parentFile.mkdir()) || !stateFile.createNewFile())
            ) {
                W7.i.d(strings[106])
            }

            // If the resource is absent, getResourceAsStream returns null and the call throws,
            // which the catch below absorbs.
            val bytes = javaClass.getResourceAsStream(strings[172]).readAllBytes()

            groups = ReportConverter.fromBytes(bytes)
            // Recorded from the same bytes just parsed, so a later fetch of identical content is
            // recognised as unchanged.
            dataHash = bytes.contentHashCode()
            startFiveMinuteTimer()
            startDailyTimer()
            reportAllGroups()
        } catch (e: Throwable) {
            W7.i.d(strings[182])
        }
    }

    private val chunkSize = 200

    /**
     * 3600000 ms is one hour; the task first runs after one hour and then with a fixed delay of
     * one hour between runs.
     */
    private fun startHourlyTimer() {
        val interval = 3600000L

        hourlyTimer.schedule(HourlyReportTask(this), interval, interval)
    }

    /**
     * 300000 ms is five minutes; the first run is immediate, and later runs keep a fixed rate.
     */
    private fun startFiveMinuteTimer() {
        val interval = 300000L

        fiveMinuteTimer.scheduleAtFixedRate(PerformanceReportTask(this), 0L, interval)
    }

    /**
     * Off Linux the path is returned untouched. On Linux the OS-details group supplies a list of
     * patterns, and the path is kept if any pattern accepts it. If a list exists but nothing
     * matches, a fixed replacement string is returned instead. If no list is found under either
     * lookup, the path passes through unchanged.
     */
    private fun checkOsDetails(path: String): String {
        if (!FeatureFlags.PlatformInfo.isLinux()) {
            return path
        }
        var patternsVariants =
            (groups[ReportGroup.OS_DETAILS_GROUP.groupName]?.handle)[strings[173]].asObjectOrEmpty().a(strings[134])

        // Fallback lookup under a group key built by wrapping the OS-details group name between
        // two fixed strings.
        if (patternsVariants == null) {
            patternsVariants =
                (groups[strings[122] + ReportGroup.OS_DETAILS_GROUP.groupName + strings[127]]?.handle).get()
                    .asObjectOrEmpty().a("")
        }

        if (patternsVariants != null) {
            for (patterns in patternsVariants) {
                val rawPattern = patterns.asString()

                // Patterns containing a marker have a substring substituted and are then used as a
                // regular expression, accepting the path on any partial match.
                if (rawPattern.contains(strings[120])) {
                    val regexPattern = rawPattern.replace(strings[10], strings[61])

                    if (Regex(regexPattern).containsMatchIn(path)) {
                        return path
                    }
                }

                // Other prefixed patterns are literal alternatives: the first six characters and
                // the last one are dropped and the rest is split on "|". A 12-character pattern
                // yields characters 6 to 10, so a middle of "a|b|c" gives three literals that must
                // equal the whole path.
                if (rawPattern.startsWith(strings[26])) {
                    val literals = rawPattern.substring(6, rawPattern.length - 1).split("|")

                    for (literal in literals) {
                        if (path == literal) {
                            return path
                        }
                    }
                }
            }

            return strings[156]
        }

        return path
    }

    /**
     * 86400000 ms is 24 hours; the first run is immediate, at a fixed rate afterwards.
     */
    private fun startDailyTimer() {
        val interval = 86400000L

        dailyTimer.scheduleAtFixedRate(OsDetailsReportTask(this), 0L, interval)
    }

    /**
     * Serialised by enableLock so the transition check and the assignment act as one step.
     */
    fun setEnabled(e: Boolean) {
        enableLock.withLock {
            // The hourly timer is started only on a false-to-true change; repeated true calls do
            // not schedule it again.
            if (!enabled && e) {
                startHourlyTimer()
            }

            enabled = e

            // Disabling truncates the state file, so lines collected while enabled are discarded;
            // pendingLog itself is left as is.
            if (!enabled) {
                resetStateFile()
            }
        }
    }

    /**
     * Parses each non-empty line of the state file into a report, reads its group name and event
     * name, and keeps it only if both still pass the current configuration. A line that fails to
     * parse or check is logged and skipped, so one bad line does not lose the rest.
     */
    fun loadReports(): List<fR> {
        val list = mutableListOf<fR>()

        for (line in stateFile.readLines()) {
            if (line.isNotEmpty()) {
                try {
                    val report = NodeCodec.instance.fromString(line)
                    val group = report.a(strings[103]).asObjectOrEmpty().a(strings[92]).asString()

                    // Lines whose group has since disappeared from the configuration are logged
                    // and dropped rather than sent.
                    if (groups.containsKey(group)) {
                        val reportGroup = groups[group]
                        val event = report.a(strings[180]).asObjectOrEmpty().a(strings[19]).asString()

                        check(reportGroup != null) { strings[171] + group }

                        if (ReportConverter.matchesSettings(reportGroup, event)) {
                            list.add(report)
                        } else {
                            W7.i.b(strings[94] + group + strings[51] + event + strings[181])
                        }
                    } else {
                        W7.i.b(strings[64] + group + strings[93])
                    }
                } catch (e: Throwable) {
                    W7.i.d(e, strings[136] + line + ' ' + e.message)
                }
            }
        }

        return list
    }

    /**
     * With an empty buffer it returns at once and leaves the send timer running. Otherwise it
     * appends the buffer to the state file, clears it, and cancels the one-shot send timer.
     */
    fun flush() {
        logLock.withLock {
            if (pendingLog.isEmpty()) {
                return
            }

            stateFile.appendText(pendingLog)
            pendingLog = ""
            reportTimer.cancel()
        }
    }

    /**
     * Overwrites the data file with the whole serialized report each time; it does not append.
     */
    fun writeReport(report: fR) {
        dataLock.withLock {
            dataFile.writeText(NodeCodec.instance.serialize(report))
        }
    }

    /**
     * Builds a record holding the group with a value, the event with a count of 1 and its params,
     * and a type. It passes the record to appendLog only when the group is known and the event
     * passes matchesSettings. Otherwise it logs the reason and drops the event.
     */
    fun reportEvent(
        group: String,
        event: String,
        params: fR = newObject(),
        value: String = "",
        eventType: String = strings[72]
    ) {
        if (groups.containsKey(group)) {
            val reportGroup = groups[group]

            // Throws IllegalStateException if the key maps to null, which containsKey alone does
            // not exclude.
            check(reportGroup != null) { strings[23] + group }

            if (ReportConverter.matchesSettings(reportGroup, event)) {
                appendLog(
                    objectOf(
                        strings[59] to objectOf(
                            strings[19] to group,
                            strings[152] to value
                        ),
                        strings[168] to objectOf(strings[19] to event, strings[20] to 1, strings[75] to params),
                        strings[85] to eventType
                    )
                )

                return
            }

            W7.i.b(strings[14] + group + strings[6] + event + strings[187])

            return
        }

        W7.i.b(strings[82] + group + strings[123])
    }

    /**
     * Same gating as reportEvent, but the event object carries a true flag instead of a count. The
     * group value comes from contents, and the default type differs.
     */
    fun reportEventWithFlag(
        group: String,
        event: String,
        params: fR = newObject(),
        contents: String = "",
        eventType: String = strings[160]
    ) {
        if (groups.containsKey(group)) {
            val reportGroup = groups[group]

            check(reportGroup != null) { strings[23] + group }

            if (ReportConverter.matchesSettings(reportGroup, event)) {
                appendLog(
                    objectOf(
                        strings[59] to objectOf(
                            strings[19] to group,
                            strings[152] to contents
                        ),
                        strings[168] to objectOf(strings[19] to event, strings[116] to true, strings[75] to params),
                        strings[85] to eventType
                    )
                )

                return
            }

            W7.i.b(strings[82] + group + strings[6] + event + strings[187])

            return
        }

        W7.i.b(strings[82] + group + strings[123])
    }

    /**
     * Clears the file under logLock so it cannot interleave with flush appending to it.
     */
    private fun resetStateFile() {
        if (stateFile.exists()) {
            logLock.withLock {
                stateFile.writeText("")
            }
        }
    }

    /**
     * The performance report runs first and ends in flush, so buffered lines reach the state file
     * before buildSummary reads it on a background thread. Nothing is sent while disabled, but the
     * performance events are still produced.
     */
    fun sendCollected() {
        sendPerformanceReport()

        enableLock.withLock {
            if (enabled) {
                BackgroundTasks.instance.execute {
                    buildSummary()?.let { sendToServer(it) }
                }
            }
        }
    }

    /**
     * For each setting that changed, or for all of them when force is true, reports a boolean
     * under the settings group with the current value reduced to true or false.
     */
    fun reportSettingsChanges(current: AppSettings, previous: AppSettings, force: Boolean = false) {
        if (force || previous.launchAtStartup != current.launchAtStartup) {
            reportBoolean(ReportGroup.SETTINGS_GROUP.groupName, strings[167], objectOf(), current.launchAtStartup)
        }

        if (force || previous.autoUpdate != current.autoUpdate) {
            reportBoolean(ReportGroup.SETTINGS_GROUP.groupName, strings[153], objectOf(), current.autoUpdate)
        }

        // The shell-scripts location is reported only as set or not: true for any non-empty path.
        if (force || previous.shellScriptsLocation != current.shellScriptsLocation) {
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[153],
                objectOf(),
                current.shellScriptsLocation.isNotEmpty()
            )
        }

        // True only when more than one version is kept: 2 gives true, 1 gives false.
        if (force || current.keptVersions != previous.keptVersions) {
            reportBoolean(ReportGroup.SETTINGS_GROUP.groupName, strings[153], objectOf(), current.keptVersions > 1)
        }

        if (force || previous.updateToolsAutomatically != current.updateToolsAutomatically) {
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[153],
                objectOf(),
                current.updateToolsAutomatically
            )
        }

        if (force || previous.showNotifications != current.showNotifications) {
            reportBoolean(ReportGroup.SETTINGS_GROUP.groupName, strings[153], objectOf(), current.showNotifications)
        }

        val location = current.installLocation

        // True only for a non-empty location that differs from the default tools location.
        if (force || previous.installLocation != location) {
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[153],
                objectOf(),
                location.isNotEmpty() && location != AppPaths.defaults.toolsLocation
            )
        }
    }

    /**
     * Reports one flagged state event per installed tool not yet seen today. On a daily reset it
     * also reports three settings booleans that summarise how many tools were configured,
     * customized or given more memory.
     */
    fun reportToolStates(tools: List<InstalledTool>) {
        var dailyReset = false

        // A reset needs more than 24 hours since lastCheckTime and a non-empty list. Because
        // lastCheckTime starts at EPOCH, the first non-empty call always resets, while an empty
        // list leaves lastCheckTime unchanged.
        if (Instant.now().isAfter(lastCheckTime.plusMillis(86400000L))) {
            if (tools.isNotEmpty()) {
                processedPaths.clear()
                dailyReset = true
            }
        }

        var configuredCount = 0
        var customizedCount = 0
        var raisedMemoryCount = 0

        for (tool in tools) {
            // The counters grow only for tools reported in this call, so they are complete only on
            // reset calls, when processedPaths has just been cleared.
            if (!processedPaths.contains(tool.location.directory.absolutePath)) {
                val metadata = tool.metadata
                val settings = tool.settings
                val memoryOption =
                    MemoryOption(tool.settings.a(strings[170]).asObject().a(strings[56]).asObject())

                val configuredState = if (metadata.a(strings[179]).asObjectOrEmpty().a(strings[54]).asString()
                        .isEmpty()
                ) {
                    strings[164]
                } else {
                    configuredCount++
                    strings[46]
                }

                val customizedState = if (settings.a(strings[107]).asString().isEmpty()) {
                    strings[42]
                } else {
                    customizedCount++
                    strings[169]
                }

                // Counts the tool when a baseline option built from 10000 and a fixed unit is
                // lower than the tool's own memory option.
                if (MemoryOption(objectOf(strings[105] to 10000, strings[63] to strings[57])).isLowerThan(memoryOption)) {
                    raisedMemoryCount++
                }

                val nestedValue =
                    tool.settings.a(strings[184]).asObject().a(strings[161]).asObject().a(strings[162]).asString()
                val params = objectOf(
                    strings[98] to tool.product.code,
                    strings[0] to tool.product.version,
                    strings[7] to (if (nestedValue.isEmpty()) strings[42] else nestedValue),
                    strings[126] to (if (settings.a(strings[28]).asBoolean()) strings[84] else strings[5]),
                    strings[16] to metadata.a(strings[74]).asObjectOrEmpty().a(strings[176]).asString(),
                    strings[78] to configuredState,
                    strings[3] to customizedState,
                    strings[91] to (if (tool.isManaged) strings[47] else strings[124])
                )

                // Only unmanaged tools add their memory unit, lowercased.
                if (!tool.isManaged) {
                    params.a(strings[44], toNode(memoryOption.unit.toLowerCase()))
                }

                reportEventWithFlag(ReportGroup.COMMON_STATES_GROUP.groupName, strings[88], params)
                // Recorded after reporting so a later call on the same day skips this directory.
                processedPaths.add(tool.location.directory.absolutePath)
            }
        }

        if (dailyReset) {
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[89],
                objectOf(strings[62] to strings[178], strings[69] to configuredCount.toString()),
                configuredCount > 0
            )
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[121],
                objectOf(strings[60] to strings[22], strings[144] to customizedCount.toString()),
                customizedCount > 0
            )
            reportBoolean(
                ReportGroup.SETTINGS_GROUP.groupName,
                strings[121],
                objectOf(strings[60] to strings[143], strings[144] to raisedMemoryCount.toString()),
                raisedMemoryCount > 0
            )

            // Moved forward only after a reset, so the next reset is due 24 hours from now.
            lastCheckTime = Instant.now()
        }
    }

    /**
     * Sends at most one flagged common-states event per 24 hours, and only for a non-empty list.
     * It carries the total entry count, the enabled count, the number of configured tool entries
     * in settings and the number of entries with a custom path.
     */
    fun reportCommonStates(entries: List<ToolEntry>) {
        if (Instant.now().isAfter(lastStatesReport.plusMillis(86400000L))) {
            if (entries.isNotEmpty()) {
                reportEventWithFlag(
                    ReportGroup.COMMON_STATES_GROUP.groupName,
                    strings[142],
                    objectOf(
                        strings[43] to entries.size.toString(),
                        strings[4] to entries.count { it.options.isEnabled }.toString(),
                        strings[33] to appInfoProvider.settings.toolEntries.size.toString(),
                        strings[67] to entries.count { it.options.customPath.isNotEmpty() }.toString()
                    )
                )

                lastStatesReport = Instant.now()
            }
        }
    }

    /**
     * Mutates the caller's params in place by adding the boolean as one of two fixed strings, then
     * reports it through reportEventWithFlag.
     */
    fun reportBoolean(group: String, name: String, params: fR, value: Boolean) {
        params.a(strings[116], toNode(if (value) strings[169] else strings[42]))
        reportEventWithFlag(group, name, params)
    }

    /**
     * Drops the record while disabled. Otherwise it stamps the record with fixed fields, the
     * current epoch milliseconds and the session id, then appends it as one line to pendingLog
     * under logLock.
     */
    private fun appendLog(report: fR) {
        if (!enabled) {
            return
        }

        report.a(strings[185], toNode(""))
        report.a(strings[53], toNode(strings[38]))
        report.a(strings[158], f2(Instant.now().toEpochMilli()))
        report.a(strings[50], toNode(sessionId))

        logLock.withLock {
            pendingLog += report.toString() + "\n"

            // The one-shot send is armed only while ReportFlags.initialized is unset and then the
            // flag is set, so only the first record after that reset schedules a send 60000 ms
            // (one minute) later.
            if (!ReportFlags.initialized.get()) {
                val delay = 60000L

                reportTimer.schedule(ReportSendTask(this, report), delay)
                ReportFlags.initialized.set(true)
            }
        }
    }

    /**
     * Builds the same flagged record as reportEventWithFlag with empty params, but skips the group
     * and settings checks entirely.
     */
    private fun reportOutcome(group: String, name: String) {
        appendLog(
            objectOf(
                strings[59] to objectOf(
                    strings[19] to group,
                    strings[152] to ""
                ),
                strings[168] to objectOf(strings[19] to name, strings[116] to true, strings[75] to newObject()),
                strings[85] to strings[160]
            )
        )
    }

    /**
     * Fetches a URL through a hidden session capped at 1048576 bytes (1024 × 1024, one MiB) and
     * returns the status with the body bytes.
     */
    private fun readCachedFile(url: String): Pair<FetchResult, ByteArray> {
        val client = HttpFetcher(appInfoProvider)
        val opts = fileStore.createSession(strings[128], ProgressType.HIDDEN)
        val result = client.fetch(url, null, 1048576L, opts)

        // The session is removed once the fetch has returned.
        opts.remove()

        return result
    }

    /**
     * Fetches an XML index and takes the first Element with a fixed tag name, reading its version,
     * rollout percentage and configuration location. Any fetch error or exception turns the
     * rollout off.
     */
    private fun fetchConfig() {
        val (result, content) = readCachedFile(strings[29])

        if (result is ErrorResult) {
            W7.i.d(strings[157] + result.message)

            rolloutActive = false

            return
        }

        // These settings turn off external entity resolution, external DTD loading, XInclude and
        // entity expansion for the parser.
        val factory = DocumentBuilderFactory.newInstance()

        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false

        val parser = factory.newDocumentBuilder()

        try {
            val doc = ByteArrayInputStream(content).use {
                parser.parse(it)
            }
            val entries = doc.getElementsByTagName(strings[165])

            for (i in 0..entries.length) {
                val item = entries.item(i)

                if (item is Element) {
                    configVersion = item.getAttribute(strings[186])

                    val rawPercent = item.getAttribute(strings[25])
                    // toInt throws on a non-numeric or empty attribute, which lands in the catch
                    // and disables the rollout.
                    val percentage = rawPercent.toInt()

                    // Active only when this install falls in the rollout bucket and a version
                    // string is present.
                    rolloutActive = if (isInRollout(percentage)) {
                        configVersion.isNotEmpty()
                    } else false

                    // The configuration location attribute gets a fixed suffix appended before
                    // being fetched.
                    refreshState(item.getAttribute(strings[31]) + strings[109])

                    // Only the first matching element is used.
                    break
                }
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[151] + (e.message ?: strings[65]))

            rolloutActive = false
        }
    }

    /**
     * Fetches group configuration from the given location and swaps it in only when its content
     * hash differs from dataHash. A parse failure is logged and the previous groups stay in use.
     */
    private fun refreshState(configPath: String) {
        val (result, content) = readCachedFile(configPath)

        if (result is ErrorResult) {
            W7.i.d(strings[104] + result.message)

            rolloutActive = false

            return
        }

        try {
            // Comparing hashes first avoids reparsing and replacing groups when the fetched bytes
            // equal what is already loaded.
            if (dataHash != content.contentHashCode()) {
                groups = ReportConverter.fromBytes(content)
                dataHash = content.contentHashCode()
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[146] + (e.message ?: strings[9]))
        }
    }

    /**
     * Returns null when the state file yields no usable reports, or when no array entries were
     * produced.
     */
    private fun buildSummary(): fR? {
        val reports = loadReports()

        if (reports.isEmpty()) {
            return null
        }

        val groups = arrayNodeOf()

        // Walks the reports in steps of chunkSize; 450 reports give ranges 0–200, 200–400 and
        // 400–450, so three chunks and three entries in the array.
        for (start in 0 until reports.size step chunkSize) {
            val end = minOf(start + chunkSize, reports.size)
            val chunk = arrayNodeOf(reports.subList(start, end))

            if (chunk.isNonEmptyArray()) {
                groups.a(objectOf())
            }
        }

        if (!groups.isNonEmptyArray()) {
            return null
        }

        return objectOf(
            strings[117] to strings[137],
            strings[13] to strings[133],
            strings[148] to productCode,
            strings[140] to groups
        )
    }

    /**
     * Does nothing while disabled. Otherwise it fetches with configVersion as the target, passing
     * the summary along and capping the response at one MiB.
     */
    private fun sendToServer(summary: fR) {
        if (!enabled) {
            return
        }

        val client = HttpFetcher(appInfoProvider)
        val opts = fileStore.createSession(strings[174], ProgressType.HIDDEN)
        val (result, response) = client.fetch(configVersion, null, 1048576L, opts, summary)

        opts.remove()

        if (result is ErrorResult) {
            // On an error status, a non-empty response body is logged as UTF-8 text.
            if (response.isNotEmpty()) {
                W7.i.d(strings[21] + String(response, Charsets.UTF_8))
            }
        }

        // Runs whatever the fetch returned, so the summary is saved and the collected lines are
        // cleared even after a failed send.
        writeReport(summary)
        resetStateFile()
    }

    // The product code's hash places this installation into one of 100 rollout buckets
    private fun isInRollout(percentage: Int): Boolean {
        // A zero percentage means no install is in the rollout.
        if (percentage == 0) {
            return false
        }

        // With a bucket of 37, a percentage of 50 includes the install and 30 excludes it; 100
        // includes every bucket from 0 to 99.
        return Math.abs(productCode.hashCode()) % 100 < percentage
    }

    /**
     * Runs only once per instance: one outcome record per listed service and provider, each with a
     * fixed event name per list, then the flag blocks later calls.
     */
    fun reportInitialFiles(tfaServices: List<String>, captchaServices: List<String>) {
        if (!initialized) {
            for (service in tfaServices) {
                reportOutcome(service, strings[90])
            }

            for (provider in captchaServices) {
                reportOutcome(provider, strings[77])
            }

            initialized = true
        } else {
            return
        }
    }

    /**
     * Emits one outcome record for every EventGroup value and every ReportGroup value, each with a
     * fixed event name per enum.
     */
    private fun reportAllGroups() {
        for (group in EventGroup.values()) {
            reportOutcome(group.groupName, strings[24])
        }

        for (group in ReportGroup.values()) {
            reportOutcome(group.groupName, strings[73])
        }
    }

    /**
     * Takes a sample on every call but logs CPU and memory totals at most once per 60000 ms (one
     * minute), unless isShutdown is true. A shutdown also logs the uptime, reports a performance
     * event and sends the full performance report.
     */
    fun reportPerformance(withoutMemory: Boolean, isShutdown: Boolean) {
        sampleMemory(withoutMemory)

        // A shutdown forces the report even when the last one was under a minute ago.
        val shouldReport = Instant.now().isAfter(lastPerformanceCheck.plusMillis(60000L)) || isShutdown

        if (shouldReport) {
            lastPerformanceCheck = Instant.now()

            W7.i.b(
                strings[100] + ReportConverter.formatNumber(cpuLoadHistory.values()
                    .filter { !it.isNaN() }.sum()) + strings[166] + strings[70] + ReportConverter.formatNumber(
                    osBean.processCpuTime / 1e9
                ) + strings[30] + osBean.systemLoadAverage
            )

            W7.i.b(
                strings[17] + FileUtils.formatSize(
                    heapHistory.values().map { it.used }.sum()
                ) + strings[132] + strings[18] + FileUtils.formatSize(
                    nonHeapHistory.values().map { it.used }.sum()
                ) + '.'
            )

            if (heapHistory.values().isNotEmpty() && heapHistory.values().isNotEmpty()) {
                W7.i.b(
                    strings[147] + FileUtils.formatSize(
                        heapHistory.values()[0].max
                    ) + strings[132] + strings[130] + FileUtils.formatSize(nonHeapHistory.values()[0].max) + '.'
                )
            }

            if (isShutdown) {
                val timeUptime = Duration.between(startTime, Instant.now())
                val conciseUptime = ReportConverter.formatDuration(timeUptime)
                // Splits the uptime into parts; 1 day, 2 hours, 3 minutes and 4 seconds gives 1,
                // 2, 3 and 4 here.
                val verboseUptime =
                    timeUptime.toDays()
                        .toString() + strings[1] + timeUptime.toHoursPart() + strings[145] +
                            timeUptime.toMinutesPart() + strings[45] + timeUptime.toSecondsPart() + strings[135]

                W7.i.b(strings[139] + conciseUptime + strings[41] + verboseUptime + ')')
                reportEvent(EventGroup.PERFORMANCE_GROUP.groupName, strings[66], objectOf())
                sendPerformanceReport()
            }
        } else {
            return
        }
    }

    /**
     * The CPU load is sampled on every call; heap and non-heap usage are skipped when
     * withoutMemory is true.
     */
    private fun sampleMemory(withoutMemory: Boolean = false) {
        cpuLoadHistory.add(osBean.systemCpuLoad)

        if (withoutMemory) {
            return
        }

        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * Reports one CPU event and one memory event under the performance group, then flushes so both
     * reach the state file.
     */
    private fun sendPerformanceReport() {
        val cpuParams =
            objectOf(strings[55] to (ReportConverter.formatNumber(cpuLoadHistory.values().filter {
                // getSystemCpuLoad gives a negative value when unavailable, so NaN and -1.0
                // samples are left out of the sum.
                !it.isNaN() && it != -1.0
            }
                .sum()) + "%"))
        val processCpuTime = osBean.processCpuTime

        // processCpuTime is -1 when unsupported; otherwise nanoseconds divided by 1e9 give
        // seconds, e.g. 2500000000 becomes 2.5.
        if (processCpuTime != -1L) {
            cpuParams.a(strings[40], toNode(ReportConverter.formatNumber(processCpuTime / 1e9)))
        }

        reportEvent(EventGroup.PERFORMANCE_GROUP.groupName, strings[141], cpuParams)

        val memoryParams = objectOf(
            strings[12] to FileUtils.formatSize(heapHistory.values().map { it.used }.sum(), withSpace = false),
            strings[118] to FileUtils.formatSize(nonHeapHistory.values().map { it.used }.sum(), withSpace = false)
        )

        // MemoryUsage.max is -1 when undefined, so the first sample with a defined maximum
        // supplies the heap limit, and nothing is added if none has one.
        heapHistory.values().map { it.max }.firstOrNull { it != -1L }
            ?.let { memoryParams.a(strings[113], toNode(FileUtils.formatSize(it, withSpace = false))) }

        nonHeapHistory.values().map { it.max }.firstOrNull { it != -1L }
            ?.let { memoryParams.a(strings[115], toNode(FileUtils.formatSize(it, withSpace = false))) }

        reportEvent(EventGroup.PERFORMANCE_GROUP.groupName, strings[34], memoryParams)
        flush()
    }

    companion object {
        // Packed string table; each entry after the first is prefixed by its length
        private val strings: Array<String> = unpackStrings()

        /**
         * Fills the 188-slot table from two segments, the second starting at the index where the
         * first stopped.
         */
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(188)
            val count = unpackSegment("", 5, 68, table, 0)

            unpackSegment("", 3, 101, table, count)

            return table as Array<String>
        }

        /**
         * The first entry has length firstLength. Each later entry is preceded by one character
         * whose code gives that entry's length. With firstLength 5, the entry covers characters 0
         * to 4, the length sits at index 5 and the next entry starts at 6. Returns the next free
         * slot.
         */
        private fun unpackSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var index = 0
            var length = firstLength

            while (true) {
                target[count++] = decode(key, prepare(data.substring(index, index + length)))
                index += length

                if (index >= data.length) {
                    return count
                }

                length = data[index].code
                index++
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()

            // A one-character entry has its character XORed with 0x3f before the general decode
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }

            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles over seven values by
         * position, so index 9 uses the same mask as index 2. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 25
                    1 -> 44
                    2 -> 103
                    3 -> 78
                    4 -> 121
                    5 -> 11
                    else -> 63
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
