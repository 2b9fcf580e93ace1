/*
 * Records usage and performance events, checks them against group definitions, buffers them, and
 * uploads them in batches. Callers use reportFlag, reportValue or the report helpers; these check
 * the group and action, and enqueueEvent stamps each event and appends it to pendingLog.
 * discardPendingLog later appends pendingLog to the state file. refresh reads that file back
 * through readPendingEvents, builds one summary and hands it to sendEvent, which posts it and
 * truncates the file. Three daemon timers drive the background work: memory sampling every five
 * minutes, a daily remote-config load that sets latestVersion, updateAvailable and groups, and an
 * hourly performance report while enabled.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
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
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.schedule
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.math.min
import org.tinylog.a.W9
import org.w3c.dom.Element

/**
 * cachePath names the line-per-event state file and eventFilePath the file holding the last
 * uploaded event. tempFileFactory opens a hidden task around each download. configHolder supplies
 * settings and is handed to every HttpFetcher.
 */
class StatisticsReporter(
    private val productId: String,
    private val cachePath: String,
    private val eventFilePath: String,
    private val tempFileFactory: TaskTracker,
    private val configHolder: SettingsManager
) {

    /**
     * Daemon timer for the one-shot flush that enqueueEvent schedules; discardPendingLog cancels
     * it once the buffer has been written.
     */
    private var flushTimer: Timer = Timer(strings[31], true)
    /**
     * Characters 24 to 36 of the 36-character UUID text, which is its last 12-hex-digit group;
     * enqueueEvent stamps this on every event.
     */
    private val sessionId: String = UUID.randomUUID().toString().substring(24, 36)
    private val stateFile: File = File(cachePath)
    private val eventFile: File = File(eventFilePath)
    /**
     * Read by enqueueEvent and sendEvent to drop work while disabled; setEnabled changes it under
     * timerLock.
     */
    private var enabled = false
    /**
     * Set by reportLogFiles so its events are emitted only on the first call for this instance.
     */
    private var initialized = false
    /**
     * Taken from the remote configuration; sendEvent uses it as the download target for the
     * upload.
     */
    private var latestVersion: String = ""
    /**
     * Maps a group id to its definitions. It starts from the bundled resource, and
     * refreshDefinitions replaces it only when the downloaded bytes hash differently.
     */
    private var groups: Map<String, SourceHolder> = emptyMap()
    /**
     * refresh uploads only while this is true. loadRemoteConfig sets it from sampling, and every
     * download or parse failure resets it to false.
     */
    private var updateAvailable = false
    private val hourlyTimer: Timer = Timer(strings[91], true)
    private val frequentTimer: Timer = Timer(strings[187], true)
    private var lastSendTime: Instant = Instant.EPOCH
    private val dailyTimer: Timer = Timer(strings[61], true)
    /**
     * reportProjects clears sentFilePaths and sends its totals once more than 24 hours have passed
     * since this moment.
     */
    private var lastDetailsSent: Instant = Instant.EPOCH
    /**
     * Absolute installation directories already reported since the last daily reset, so each
     * installation is reported once per reset.
     */
    private var sentFilePaths: MutableSet<String> = mutableSetOf()
    /**
     * Limits reportCommonStates to one report per 24 hours.
     */
    private var lastStatesSent: Instant = Instant.EPOCH
    /**
     * reportPerformance writes its log lines at most once a minute unless the caller forces them.
     */
    private var lastPerformanceTime: Instant = Instant.EPOCH
    private val startTime: Instant = Instant.now()
    /**
     * Newline-separated JSON events not yet written to the state file; read and written only under
     * logLock.
     */
    private var pendingLog: String = ""
    /**
     * eventLock serialises writes to the event file. logLock guards pendingLog and the state file,
     * and timerLock guards enabled and the scheduling of the hourly timer.
     */
    private val eventLock = ReentrantLock()
    private val logLock = ReentrantLock()
    private val timerLock = ReentrantLock()
    /**
     * Filled by sampleMemory; cpuLoadHistory is built with 200, while the two memory buffers use
     * the SampleBuffer default.
     */
    private val cpuLoadHistory = SampleBuffer<Double>(200)
    private val heapHistory = SampleBuffer<MemoryUsage>()
    private val nonHeapHistory = SampleBuffer<MemoryUsage>()
    /**
     * The com.sun.management variant is needed for processCpuTime and systemCpuLoad.
     */
    private val osBean: OperatingSystemMXBean =
        ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * contentHashCode of the definition bytes currently parsed into groups, compared against later
     * downloads to skip reparsing identical content.
     */
    private var definitionsHash = 0
    /**
     * Number of events per slice in buildSummaryEvent.
     */
    private val maxSize = 200

    /**
     * setEnabled runs first so the hourly task is scheduled when statistics are already on. The
     * bundled definitions load before the timers start, and any Throwable is logged and swallowed.
     * A missing resource therefore leaves groups empty and the timers unscheduled, yet still
     * produces a constructed object.
     */
    init {
        try {
            setEnabled(configHolder.settings().isStatisticsEnabled())
            if (!stateFile.exists()) {
                val parent = stateFile.parentFile
                // Only the immediate parent directory is created. If parent already exists, the
                // first clause is false and createNewFile is tried. A failure is only logged, and
                // construction continues.
                if ((!parent.exists() && !parent.mkdir()) || !stateFile.createNewFile()) {
                    W9.d(strings[147])
                }
            }
            // If the resource is absent, the null stream makes readAllBytes throw, and the catch
            // below handles that.
            val bytes = javaClass
                .getResourceAsStream(strings[86])
                .readAllBytes()
            groups = parseGroups(bytes)
            definitionsHash = bytes.contentHashCode()
            // Both timers start with zero delay, so the first memory sample and the remote-config
            // load run on timer threads right after construction.
            scheduleFrequentTask()
            scheduleDailyTask()
            reportGroupStates()
        } catch (t: Throwable) {
            W9.d(strings[170])
        }
    }

    /**
     * Fixed-delay schedule: the first run comes one hour after scheduling and the rest follow
     * hourly. setEnabled calls this only on a false-to-true change.
     */
    private fun scheduleHourlyTask() {
        hourlyTimer.schedule(3600_000L, 3600_000L) {
            sendPerformanceReport()
        }
    }

    /**
     * Fixed-rate sampling every 300 000 ms (five minutes), with the first sample taken
     * immediately.
     */
    private fun scheduleFrequentTask() {
        frequentTimer.scheduleAtFixedRate(0L, 300_000L) {
            sampleMemory()
        }
    }

    private fun resolveOsDetail(s: String): String {
        if (!CurrentPlatform.current.hasOsDetails()) {
            return s
        }
        val holder = groups[ReportCategory.OS_DETAILS_GROUP.id()]
        var values: fN? = orMissing(nodeAt(holder?.content() as fN?, strings[11])).a(strings[171])
        if (values == null) {
            val fallback = groups[strings[172] + ReportCategory.OS_DETAILS_GROUP.id() + strings[130]]
            values = orMissing(nodeAt(fallback?.content() as fN?)).a("")
        }
        if (values != null) {
            for (value in values) {
                val pattern = textOf(value)
                if (pattern.contains(strings[107]) && Regex(pattern.replace(strings[146], strings[45])).matches(s)) {
                    return s
                }
                if (pattern.startsWith(strings[101])) {
                    val items = pattern.substring(6, pattern.length - 1).split("|")
                    for (candidate in items) {
                        if (s == candidate) {
                            return s
                        }
                    }
                }
            }
            return strings[98]
        }
        return s
    }

    /**
     * Loads the remote configuration at once and then every 86 400 000 ms (24 hours) at a fixed
     * rate.
     */
    private fun scheduleDailyTask() {
        dailyTimer.scheduleAtFixedRate(0L, 86400_000L) {
            loadRemoteConfig()
        }
    }

    /**
     * The lock keeps the check-then-schedule step atomic, so two threads enabling at once cannot
     * both see enabled as false. Disabling truncates the state file, so events already flushed to
     * disk are not uploaded; pendingLog in memory is left as it is.
     */
    fun setEnabled(e: Boolean) {
        timerLock.lock()
        try {
            if (!enabled && e) {
                scheduleHourlyTask()
            }
            enabled = e
            if (!enabled) {
                clearStateFile()
            }
        } finally {
            timerLock.unlock()
        }
    }

    /**
     * Each non-empty line is parsed on its own. An event is kept only if its group exists in the
     * current groups and its action passes isAllowed, so a definitions refresh can filter out
     * events written earlier. A line that fails to parse is logged and skipped, and the remaining
     * lines are still read.
     */
    fun readPendingEvents(): List<fR> {
        val out = ArrayList<fR>()
        for (line in stateFile.readLines()) {
            if (line.isNotEmpty()) {
                try {
                    val obj = JsonCodec.parse(line)
                    val groupId = textOf(orMissing(obj.a(strings[17])).a(strings[89]))
                    if (groups.containsKey(groupId)) {
                        val holder = groups[groupId]
                            ?: throw IllegalStateException(strings[19] + groupId)
                        val actionId = textOf(orMissing(obj.a(strings[153])).a(strings[135]))
                        if (isAllowed(holder, actionId)) {
                            out.add(obj)
                        } else {
                            W9.b(strings[53] + groupId + strings[155] + actionId + strings[0])
                        }
                    } else {
                        W9.b(strings[154] + groupId + strings[64])
                    }
                } catch (t: Throwable) {
                    W9.d(t, strings[55] + line + ' ' + t.message)
                }
            }
        }
        return out
    }

    /**
     * Appends the buffered text to the state file and does not drop it. An empty buffer returns
     * early, leaving the flush timer as it is. It is called by the one-minute flush and at the end
     * of sendPerformanceReport.
     */
    fun discardPendingLog() {
        logLock.lock()
        try {
            if (pendingLog.isEmpty()) return
            stateFile.appendText(pendingLog)
            pendingLog = ""
            flushTimer.cancel()
        } finally {
            logLock.unlock()
        }
    }

    /**
     * Overwrites the event file, so it holds only the most recently uploaded event.
     */
    fun saveEvent(r: fR) {
        eventLock.lock()
        try {
            eventFile.writeText(JsonCodec.write(r))
        } finally {
            eventLock.unlock()
        }
    }

    /**
     * Mutates the caller's object by adding two fixed fields, the current epoch-millisecond time
     * and sessionId, before serialising it.
     */
    private fun enqueueEvent(r: fR) {
        if (!enabled) return
        r.a(strings[134], jsonValue(""))
        r.a(strings[141], jsonValue(strings[151]))
        r.a(strings[159], f2(Instant.now().toEpochMilli()))
        r.a(strings[138], jsonValue(sessionId))
        logLock.lock()
        try {
            val text = r.toString()
            pendingLog = pendingLog + text + "\n"
            // The flag is shared through PlatformInfo, so only the first enqueue schedules a
            // flush; nothing in this class sets it back to false.
            if (!PlatformInfo.getReportSent().get()) {
                flushTimer.schedule(60_000L) {
                    discardPendingLog()
                }
                PlatformInfo.getReportSent().set(true)
            }
        } finally {
            logLock.unlock()
        }
    }

    /**
     * Builds the event directly and skips the group and action checks in reportFlag. The group's
     * second field is empty, and the event is queued even for unknown ids; readPendingEvents
     * filters it later.
     */
    private fun reportEmptyValue(groupId: String, actionId: String) {
        enqueueEvent(
            jsonObjectOf(
                strings[121] to jsonObjectOf(strings[135] to groupId, strings[35] to ""),
                strings[5] to jsonObjectOf(
                    strings[135] to actionId,
                    strings[21] to true,
                    strings[110] to jsonObject()
                ),
                strings[58] to strings[149]
            )
        )
    }

    /**
     * Takes logLock so the truncation cannot interleave with the append in discardPendingLog.
     */
    private fun clearStateFile() {
        if (stateFile.exists()) {
            logLock.lock()
            try {
                stateFile.writeText("")
            } finally {
                logLock.unlock()
            }
        }
    }

    /**
     * sendPerformanceReport runs first and ends by flushing pendingLog, so its events are in the
     * file before the summary is read. The lock covers only the enabled check and the hand-off;
     * the read and upload run on the background thread, and nothing is sent unless updateAvailable
     * is true.
     */
    fun refresh() {
        sendPerformanceReport()
        timerLock.lock()
        try {
            if (enabled) {
                BackgroundRunner.execute {
                    val summary = buildSummaryEvent()
                    if (summary != null && updateAvailable) {
                        sendEvent(summary)
                        lastSendTime = Instant.now()
                    }
                }
            }
        } finally {
            timerLock.unlock()
        }
    }

    /**
     * qt1 supplies the reported values and qt2 is what it is compared with; z forces every event.
     * Proxy is reported as non-empty, keepVersions as greater than 1, and install location as
     * non-empty and different from the default. For example, with z false and only autoUpdate
     * changed, exactly one event is queued.
     */
    fun reportSettingsChanges(qt1: Settings, qt2: Settings, z: Boolean = false) {
        if (z || qt2.startOnLogin() != qt1.startOnLogin()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[179], jsonObjectOf(), qt1.startOnLogin())
        }
        if (z || qt2.autoUpdate() != qt1.autoUpdate()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[82], jsonObjectOf(), qt1.autoUpdate())
        }
        if (z || qt2.proxy() != qt1.proxy()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[82], jsonObjectOf(), qt1.proxy().isNotEmpty())
        }
        if (z || qt1.keepVersions() != qt2.keepVersions()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[82], jsonObjectOf(), qt1.keepVersions() > 1)
        }
        if (z || qt2.showNotifications() != qt1.showNotifications()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[82], jsonObjectOf(), qt1.showNotifications())
        }
        if (z || qt2.runInBackground() != qt1.runInBackground()) {
            reportBooleanSetting(ReportCategory.SETTINGS_GROUP.id(), strings[82], jsonObjectOf(), qt1.runInBackground())
        }
        val dir = qt1.installLocation()
        if (z || qt2.installLocation() != dir) {
            reportBooleanSetting(
                ReportCategory.SETTINGS_GROUP.id(),
                strings[82],
                jsonObjectOf(),
                dir.isNotEmpty() && dir != DefaultSettings.instance.installLocation()
            )
        }
        if (z || qt2.channel() != qt1.channel()) {
            // The channel change goes out as a plain flag, without the new value.
            reportFlag(ReportCategory.SETTINGS_GROUP.id(), strings[41], jsonObjectOf())
        }
    }

    /**
     * The daily reset needs both a 24-hour gap and a non-empty list; it empties sentFilePaths so
     * every installation is reported again. The three counters only count items reported in this
     * call, and the totals are sent only on a reset call.
     */
    fun reportProjects(list: List<ExtensionItem>) {
        var resetDone = false
        if (Instant.now().isAfter(lastDetailsSent.plusMillis(86400_000L)) && list.isNotEmpty()) {
            sentFilePaths.clear()
            resetDone = true
        }
        var groupCount = 0
        var moduleCount = 0
        var largeCount = 0
        for (item in list) {
            if (!sentFilePaths.contains(item.installation().directory().absolutePath)) {
                val facts = item.facts()
                val details = item.details()
                val openMap = Version(asObject(asObject(item.details().a(strings[94])).a(strings[144])))
                val groupInfo = if (textOf(orMissing(facts.a(strings[164])).a(strings[128])).isEmpty()) {
                    strings[188]
                } else {
                    groupCount += 1
                    strings[56]
                }
                val moduleInfo = if (textOf(details.a(strings[102])).isEmpty()) {
                    strings[46]
                } else {
                    moduleCount += 1
                    strings[78]
                }
                // largeCount grows when this fixed version built from 10000 compares as older than
                // the item's version.
                if (Version(jsonObjectOf(strings[79] to 10000, strings[81] to strings[18])).isOlderThan(openMap)) {
                    largeCount += 1
                }
                val language = textOf(asObject(asObject(item.details().a(strings[6])).a(strings[114])).a(strings[129]))

                val json = jsonObjectOf(
                    strings[124] to item.product().code(),
                    strings[120] to item.product().build(),
                    strings[161] to if (language.isEmpty()) strings[46] else language,
                    strings[122] to if (booleanOf(details.a(strings[7]))) strings[68] else strings[30],
                    strings[77] to textOf(orMissing(facts.a(strings[24])).a(strings[62])),
                    strings[133] to groupInfo,
                    strings[158] to moduleInfo,
                    strings[22] to if (item.isInstalled()) strings[49] else strings[71]
                )
                // Items that are not installed also carry their version text in lower case.
                if (!item.isInstalled()) {
                    json.a(strings[175], jsonValue(openMap.text().toLowerCase()))
                }
                reportFlag(ReportCategory.COMMON_STATES_GROUP.id(), strings[160], json)
                sentFilePaths.add(item.installation().directory().absolutePath)
            }
        }

        if (resetDone) {
            reportBooleanSetting(
                ReportCategory.SETTINGS_GROUP.id(),
                strings[169],
                jsonObjectOf(
                    strings[95] to strings[97],
                    strings[47] to groupCount.toString()
                ),
                groupCount > 0
            )
            reportBooleanSetting(
                ReportCategory.SETTINGS_GROUP.id(),
                strings[9],
                jsonObjectOf(
                    strings[28] to strings[36],
                    strings[119] to moduleCount.toString()
                ),
                moduleCount > 0
            )
            reportBooleanSetting(
                ReportCategory.SETTINGS_GROUP.id(),
                strings[9],
                jsonObjectOf(
                    strings[28] to strings[40],
                    strings[119] to largeCount.toString()
                ),
                largeCount > 0
            )
            lastDetailsSent = Instant.now()
        }
    }

    /**
     * An empty list does not advance lastStatesSent, so the next non-empty call still reports. The
     * event carries the list size, the number with an enabled config, the number of settings
     * entries, and the number with a log path, all as strings.
     */
    fun reportCommonStates(list: List<ProjectEntry>) {
        if (Instant.now().isAfter(lastStatesSent.plusMillis(86400_000L))) {
            if (list.isNotEmpty()) {
                val enabledCount = list.count { it.config().isEnabled() }
                val loggingCount = list.count {
                    it.config().logPath().isNotEmpty() || it.config().logPath().isNotEmpty()
                }
                val json = jsonObjectOf(
                    strings[65] to list.size.toString(),
                    strings[136] to enabledCount.toString(),
                    strings[3] to configHolder.settings().entries().size.toString(),
                    strings[38] to loggingCount.toString()
                )
                reportFlag(ReportCategory.COMMON_STATES_GROUP.id(), strings[178], json)
                lastStatesSent = Instant.now()
            }
        }
    }

    /**
     * Adds one of two fixed strings to r according to z, mutating r, and then goes through the
     * checks in reportFlag.
     */
    fun reportBooleanSetting(groupId: String, actionId: String, r: fR, z: Boolean) {
        r.a(strings[21], jsonValue(if (z) strings[78] else strings[46]))
        reportFlag(groupId, actionId, r)
    }

    /**
     * Same checks as reportFlag. An unknown group or a disallowed action is logged and dropped.
     * The action carries a count of 1 in place of the boolean true, and the event type defaults to
     * a different value.
     */
    fun reportValue(
        groupId: String,
        actionId: String,
        r: fR = jsonObject(),
        s2: String = "",
        s3: String = strings[132]
    ) {
        if (!groups.containsKey(groupId)) {
            W9.b(strings[165] + groupId + strings[189])
            return
        }
        val holder = groups[groupId] ?: throw IllegalStateException(strings[113] + groupId)
        if (!isAllowed(holder, actionId)) {
            W9.b(strings[165] + groupId + strings[140] + actionId + strings[23])
            return
        }
        enqueueEvent(
            jsonObjectOf(
                strings[121] to jsonObjectOf(strings[135] to groupId, strings[35] to s2),
                strings[5] to jsonObjectOf(
                    strings[135] to actionId,
                    strings[63] to 1,
                    strings[110] to r
                ),
                strings[58] to s3
            )
        )
    }

    /**
     * The default path for reported events. A group missing from groups, or an action that
     * isAllowed rejects, is logged and the event is dropped before enqueueEvent.
     */
    fun reportFlag(
        groupId: String,
        actionId: String,
        r: fR = jsonObject(),
        s2: String = "",
        s3: String = strings[149]
    ) {
        if (!groups.containsKey(groupId)) {
            W9.b(strings[165] + groupId + strings[189])
            return
        }
        val holder = groups[groupId] ?: throw IllegalStateException(strings[113] + groupId)
        if (!isAllowed(holder, actionId)) {
            W9.b(strings[34] + groupId + strings[140] + actionId + strings[23])
            return
        }
        enqueueEvent(
            jsonObjectOf(
                strings[121] to jsonObjectOf(strings[135] to groupId, strings[35] to s2),
                strings[5] to jsonObjectOf(
                    strings[135] to actionId,
                    strings[21] to true,
                    strings[110] to r
                ),
                strings[58] to s3
            )
        )
    }

    /**
     * The download is capped at 1 048 576 bytes (1 MiB) and is wrapped in a hidden task that is
     * finished once download returns.
     */
    private fun fetchRemoteFile(s: String): Pair<DownloadStatus, ByteArray> {
        val fetcher = HttpFetcher(configHolder)
        val task = tempFileFactory.startTask(strings[168], TaskVisibility.HIDDEN)
        val r = fetcher.download(s, null, 1048576L, task)
        task.finish()
        return r
    }

    /**
     * A failed download leaves groups untouched but turns uploads off until a later successful
     * load.
     */
    private fun loadRemoteConfig() {
        val (status, bytes) = fetchRemoteFile(strings[73])
        if (status is DownloadFailure) {
            W9.d(strings[157] + status.reason())
            updateAvailable = false
            return
        }
        val factory = DocumentBuilderFactory.newInstance()
        // The configuration comes from the network: no external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val documentBuilder = factory.newDocumentBuilder()
        try {
            val doc = ByteArrayInputStream(bytes).use { documentBuilder.parse(it) }
            val elements = doc.getElementsByTagName(strings[80])
            // Only the first matching Element is used. It sets latestVersion and the sampling
            // decision, builds the definitions address from an attribute plus a fixed suffix, and
            // returns. A non-numeric percentage makes toInt throw, and the catch then disables
            // uploads.
            for (index in 0..elements.length) {
                val item = elements.item(index)
                if (item is Element) {
                    latestVersion = item.getAttribute(strings[137])
                    val pct = item.getAttribute(strings[48])
                    updateAvailable = if (isInSample(pct.toInt())) {
                        latestVersion.isNotEmpty()
                    } else {
                        false
                    }
                    val moduleUrl = item
                        .getAttribute(strings[66]) + strings[14]
                    refreshDefinitions(moduleUrl)
                    return
                }
            }
        } catch (t: Throwable) {
            W9.d(t, strings[16] + (t.message ?: strings[8]))
            updateAvailable = false
        }
    }

    /**
     * Bytes identical to the current definitions are not reparsed. definitionsHash is updated only
     * after parseGroups succeeds, so a parse failure keeps the old groups and the old hash.
     */
    private fun refreshDefinitions(s: String) {
        val (status, bytes) = fetchRemoteFile(s)
        if (status is DownloadFailure) {
            W9.d(strings[111] + status.reason())
            updateAvailable = false
            return
        }
        try {
            if (definitionsHash != bytes.contentHashCode()) {
                groups = parseGroups(bytes)
                definitionsHash = bytes.contentHashCode()
            }
        } catch (t: Throwable) {
            W9.d(t, strings[37] + (t.message ?: strings[150]))
        }
    }

    /**
     * Reads the state file again on each call. Events are walked in slices of at most maxSize; for
     * example, 450 events give offsets 0, 200 and 400 and slices of 200, 200 and 50. It returns
     * null when there are no pending events or no frame entries result.
     */
    private fun buildSummaryEvent(): fR? {
        val events = readPendingEvents()
        if (events.isEmpty()) return null
        val frames = jsonArrayOf()
        for (offset in 0..events.size step maxSize) {
            val frame = jsonArrayOf(events.subList(offset, min(offset + maxSize, events.size)))
            if (!isEmptyNode(frame)) {
                frames.a(jsonObjectOf())
            }
        }
        if (isEmptyNode(frames)) return null
        return jsonObjectOf(
            strings[162] to strings[143],
            strings[32] to strings[105],
            strings[163] to productId,
            strings[103] to frames
        )
    }

    /**
     * Posts r to the address in latestVersion with the same 1 MiB cap and logs the response body
     * on failure. Whether or not the post succeeded, it then stores r in the event file and
     * truncates the state file.
     */
    private fun sendEvent(r: fR) {
        if (!enabled) return
        val fetcher = HttpFetcher(configHolder)
        val task = tempFileFactory.startTask(strings[76], TaskVisibility.HIDDEN)
        val (status, bytes) = fetcher.download(latestVersion, null, 1048576L, task, r)
        task.finish()
        if (status is DownloadFailure && bytes.isNotEmpty()) {
            W9.d(strings[185] + String(bytes, Charsets.UTF_8))
        }
        saveEvent(r)
        clearStateFile()
    }

    /**
     * Sampling depends only on productId, so every daily reload reaches the same decision. For
     * example, a hash whose absolute value ends in 34 is included at 50 percent and excluded at
     * 30; 0 always excludes.
     */
    private fun isInSample(i: Int): Boolean {
        if (i == 0) return false
        return Math.abs(productId.hashCode()) % 100 < i
    }

    /**
     * Each name is used as a group id with two different action ids; later calls do nothing once
     * initialized is set.
     */
    fun reportLogFiles(list: List<String>, list1: List<String>) {
        if (!initialized) {
            for (fileName in list) {
                reportEmptyValue(fileName, strings[180])
            }
            for (fileName in list1) {
                reportEmptyValue(fileName, strings[131])
            }
            initialized = true
        }
    }

    /**
     * Queues one event for every ActionGroup value and every ReportCategory value; the constructor
     * calls it.
     */
    private fun reportGroupStates() {
        for (action in ActionGroup.values()) {
            reportEmptyValue(action.id(), strings[183])
        }
        for (summary in ReportCategory.values()) {
            reportEmptyValue(summary.id(), strings[67])
        }
    }

    /**
     * z samples CPU only, skipping memory. The log lines are limited to once a minute, and z1
     * bypasses that limit. With z1 the uptime is also logged, for example 90 061 seconds as 1 day,
     * 1 hour, 1 minute and 1 second, and a performance report is queued and flushed.
     */
    fun reportPerformance(z: Boolean, z1: Boolean) {
        sampleMemory(z)
        if (Instant.now().isAfter(lastPerformanceTime.plusMillis(60_000L)) || z1) {
            lastPerformanceTime = Instant.now()
            W9.b(
                strings[25] + formatNumber(cpuLoadHistory.items().filterNot { it.isNaN() }.average()) +
                    strings[118] + strings[156] + formatNumber(osBean.processCpuTime / 1E09) +
                    strings[184] + osBean.systemLoadAverage
            )
            W9.b(
                strings[92] + formatSize(heapHistory.items().map { it.used }.sum()) +
                    strings[145] + strings[148] + formatSize(nonHeapHistory.items().map { it.used }.sum()) + '.'
            )
            if (heapHistory.items().isNotEmpty() && heapHistory.items().isNotEmpty()) {
                W9.b(
                    strings[54] + formatSize(heapHistory.items()[0].max) +
                        strings[145] + strings[26] + formatSize(nonHeapHistory.items()[0].max) + '.'
                )
            }
            if (z1) {
                val duration = Duration.between(startTime, Instant.now())
                val formatted = formatDuration(duration)
                val dict = "${duration.toDays()}${strings[176]}" +
                    "${duration.toHoursPart()}${strings[93]}" +
                    "${duration.toMinutesPart()}${strings[123]}" +
                    "${duration.toSecondsPart()}${strings[181]}"
                W9.b(strings[100] + formatted + strings[84] + dict + ')')
                reportValue(ActionGroup.PERFORMANCE_GROUP.id(), strings[152], jsonObjectOf())
                sendPerformanceReport()
            }
        }
    }

    /**
     * systemCpuLoad may be negative or NaN when unavailable; the readers filter those values out
     * instead of this method.
     */
    private fun sampleMemory(z: Boolean = false) {
        cpuLoadHistory.add(osBean.systemCpuLoad)
        if (z) return
        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * CPU load is averaged over samples, excluding NaN and -1.0, and formatted to two decimals
     * with a percent sign. Process CPU time is converted from nanoseconds, so 12 500 000 000
     * becomes 12.50. Memory values are sums of used bytes across the samples, and the first
     * defined max is added when one exists.
     */
    private fun sendPerformanceReport() {
        val cpuSampled = jsonObjectOf(
            strings[83] to formatNumber(
                cpuLoadHistory.items().filterNot { it.isNaN() || it == -1.0 }.average()
            ) + '%'
        )
        val cpuTime = osBean.processCpuTime
        if (cpuTime != -1L) {
            cpuSampled.a(strings[29], jsonValue(formatNumber(cpuTime / 1E09)))
        }
        reportValue(ActionGroup.PERFORMANCE_GROUP.id(), strings[27], cpuSampled)
        val memorySampled = jsonObjectOf(
            strings[166] to formatSize(heapHistory.items().map { it.used }.sum(), si = false),
            strings[186] to formatSize(nonHeapHistory.items().map { it.used }.sum(), si = false)
        )
        var max = heapHistory.items().map { it.max }.firstOrNull { it != -1L }
        if (max != null) {
            memorySampled.a(strings[57], jsonValue(formatSize(max, si = false)))
        }
        max = nonHeapHistory.items().map { it.max }.firstOrNull { it != -1L }
        if (max != null) {
            memorySampled.a(strings[44], jsonValue(formatSize(max, si = false)))
        }
        reportValue(ActionGroup.PERFORMANCE_GROUP.id(), strings[108], memorySampled)
        // Writes both performance events from pendingLog to the state file right away.
        discardPendingLog()
    }

    fun getCachePath(): String = cachePath

    companion object {
        // Encrypted string table, decoded once when the class is loaded
        private val strings: Array<String>

        /**
         * Builds the 190-entry table in two passes over packed data. Each segment is decoded with
         * that pass's key and stored in order, and after the first segment every segment length is
         * read from the character just before it. The second pass starts with a new key and
         * initial length, and it ends the loop when its data runs out.
         */
        init {
            val table = arrayOfNulls<String>(190)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = 26
            var pos = -1
            var key = 58
            var lastSegment = false
            while (true) {
                pos++
                table[index++] = decrypt(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].toInt()
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = "".length
                chunk = 8
                pos = -1
                key = 26
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        fun isAllowed(holder: SourceHolder, actionId: String): Boolean = holder.accepts(actionId)

        fun parseGroups(bytes: ByteArray): Map<String, SourceHolder> = SourceHolder.readAll(bytes)

        /**
         * Locale.ROOT keeps the separator a dot whatever the default locale, so 3.14159 becomes
         * 3.14.
         */
        fun formatNumber(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

        /**
         * ISO-8601 form from Duration.toString; 26 hours, for example, becomes PT26H.
         */
        fun formatDuration(duration: Duration): String = duration.toString()

        /**
         * Only strings shorter than two characters get this extra XOR on their single character.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4c).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles through seven values
         * by position, then interns the result.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 96
                    1 -> 56
                    2 -> 50
                    3 -> 84
                    4 -> 73
                    5 -> 10
                    else -> 76
                }
                chars[pos] = (chars[pos].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
