/*
 * Collects usage and performance statistics as JSON records, checks them against per-group
 * schemas, buffers them in memory and on disk, and hands batched reports to background upload.
 * Construction loads bundled schemas into stateMap and starts the five-minute and daily timers,
 * while setEnabled starts the hourly timer when statistics turn on and empties the on-disk log
 * when they turn off. recordEvent, recordFlag and recordBoolean validate a group and event, then
 * appendLogEntry stamps the record, appends it to pendingLog and schedules a delayed task;
 * flushLog moves pendingLog into the file at settingsPath. readPendingReports and buildReportOf
 * read that file back, and uploadReport sends the report, copies it to the backup file and empties
 * the log. settingsLock guards enabled, logLock guards pendingLog and the log file, and backupLock
 * guards the backup file.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f2
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W7
import org.w3c.dom.Element

/**
 * productId goes into each report body and seeds the rollout bucket; settingsPath names the
 * newline-separated record log; backupPath receives the last uploaded report; fileStore starts the
 * hidden tasks that wrap HTTP requests; appInfo supplies the statistics switch, the project list
 * and the HTTP context.
 */
public class TelemetryManager(
    private val productId: String,
    val settingsPath: String,
    private val backupPath: String,
    private val fileStore: TaskManager,
    private val appInfo: AppContext
) {

    /**
     * Daemon timer that runs the UploadTask queued by appendLogEntry; flushLog cancels it,
     * dropping any task still waiting.
     */
    private var uploadTimer: Timer = Timer(J[76], true)
    /**
     * Characters 24 to 35 of a random UUID string are its final 12-hex-digit group; the value tags
     * every record from this instance.
     */
    private val sessionId: String = UUID.randomUUID().toString().substring(24, 36)
    private val settingsFile: File = File(settingsPath)
    private val backupFile: File = File(backupPath)
    /**
     * Gates appendLogEntry and uploadReport; it is written under settingsLock.
     */
    private var enabled: Boolean = false
    /**
     * Makes migrateLegacyFiles do its work at most once per instance.
     */
    private var initialized: Boolean = false
    /**
     * Filled from the update feed's version attribute, and also passed as the request address in
     * uploadReport.
     */
    private var latestVersion: String = ""
    /**
     * Maps group id to schema; stays empty if the bundled schemas fail to load, and is swapped out
     * by checkUpdateHash when downloaded schema bytes differ.
     */
    private var stateMap: Map<String, GroupSchema> = emptyMap()
    private var updateAvailable: Boolean = false
    private val hourlyTimer: Timer = Timer(J[73], true)
    private val pollTimer: Timer = Timer(J[127], true)
    private var lastSampleTime: Instant = Instant.EPOCH
    private val dailyTimer: Timer = Timer(J[149], true)
    /**
     * EPOCH lets the first reportApplications call pass the 24-hour check at once;
     * lastCommonStatesTime and lastPerfTime start the same way.
     */
    private var lastDailyStatsTime: Instant = Instant.EPOCH
    /**
     * Install directories already reported since the last daily reset; reportApplications skips
     * these.
     */
    private var reportedPaths: MutableSet<String> = LinkedHashSet()
    private var lastCommonStatesTime: Instant = Instant.EPOCH
    private var lastPerfTime: Instant = Instant.EPOCH
    private val startTime: Instant = Instant.now()
    /**
     * Newline-terminated records not yet written to disk; read and written only while holding
     * logLock.
     */
    private var pendingLog: String = ""
    private val backupLock: ReentrantLock = ReentrantLock()
    private val logLock: ReentrantLock = ReentrantLock()
    private val settingsLock: ReentrantLock = ReentrantLock()
    /**
     * Holds the last 200 system CPU load samples taken by sampleMemoryUsage.
     */
    private val cpuHistory: RingBuffer<Double> = RingBuffer(200)
    private val heapHistory: RingBuffer<MemoryUsage> = RingBuffer()
    private val nonHeapHistory: RingBuffer<MemoryUsage> = RingBuffer()
    private val osBean: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * Arrays.hashCode of the schema bytes last parsed, so checkUpdateHash can skip identical
     * downloads.
     */
    private var contentHash: Int = 0

    /**
     * setEnabled runs first so the hourly task is scheduled or the log emptied before anything is
     * recorded. Any failure in this block, such as a missing resource or bad schema data, is
     * logged and leaves stateMap empty, so every later recordEvent or recordFlag is rejected as an
     * unknown group.
     */
    init {
        try {
            setEnabled(appInfo.state.statisticsEnabled)

            // Short-circuit order: with an existing parent only createNewFile is tried; otherwise
            // mkdir, which creates one level, must succeed first.
            if (!settingsFile.exists() &&
                ((!settingsFile.parentFile.exists() && !settingsFile.parentFile.mkdir()) || !settingsFile.createNewFile())
            ) {
                W7.d(J[167])
            }

            // getResourceAsStream returns null for a missing resource, so readAllBytes then throws
            // and the catch below handles it.
            val bytes = javaClass.getResourceAsStream(J[33]).readAllBytes()
            stateMap = parseSchemas(bytes)
            contentHash = Arrays.hashCode(bytes)
            // Both periodic tasks use a zero initial delay, so their first runs happen right after
            // construction.
            scheduleFiveMinuteTask()
            scheduleDailyTask()
            reportPerformanceKinds()
        } catch (e: Throwable) {
            W7.d(J[173])
        }
    }

    /**
     * Number of pending reports per slice in buildReportOf.
     */
    private val chunkSize: Int = 200

    /**
     * Timer.schedule is fixed-delay: the first run comes one hour after scheduling, and each later
     * run one hour after the previous one. Only setEnabled calls this, on an off-to-on switch.
     */
    private fun scheduleHourlyTask() {
        hourlyTimer.schedule(
            HourlyTask(this),
            3600000L,
            3600000L
        )
    }

    /**
     * Fixed-rate every 300000 ms (five minutes), starting at once; late runs are caught up rather
     * than skipped.
     */
    private fun scheduleFiveMinuteTask() {
        pollTimer.scheduleAtFixedRate(
            PollTask(this),
            0L, 300000L
        )
    }

    /**
     * Leaves the name unchanged on platforms other than Linux or when no allow-list is found in
     * the OS-details schema. Otherwise it returns the name only if a list entry accepts it, and
     * the fixed J[147] string if none does.
     */
    private fun sanitizeOsName(name: String): String {
        if (!Platform.current.isLinux()) return name

        val stateName = StateGroup.OS_DETAILS_GROUP.id
        val stateData = stateMap[stateName]
        // Reads the allow-list from the OS-details group's schema definition; if that path yields
        // nothing, a second schema keyed by the group id wrapped in two table strings is tried.
        var osList: fN? = (stateData?.definition() as fN?).navigate(J[7]).asObject().a(J[10])

        if (osList == null) {
            val fallbackData = stateMap[J[187] + stateName + J[62]]
            osList = (fallbackData?.definition() as fN?).navigate().asObject().a("")
        }

        if (osList == null) return name

        // The first accepting entry ends the search.
        for (item in osList) {
            val valStr = item.asString()

            // Entries are either patterns or bracketed lists of allowed names
            if (valStr.contains(J[54]) &&
                Regex(valStr.replace(J[81], J[112])).matches(name)
            ) return name

            // substring(6, length - 1) drops the first six characters and the final one, then
            // splits on '|'. A 10-character entry keeps characters 6 to 8, and those give ["a",
            // "b"] when they read "a|b"; each piece must equal the name exactly.
            if (valStr.startsWith(J[84])) {
                val versions = valStr.substring(6, valStr.length - 1).split("|")
                for (v in versions) {
                    if (name == v) return name
                }
            }
        }
        return J[147]
    }

    /**
     * Fixed-rate every 86400000 ms (24 hours), with the first run immediate.
     */
    private fun scheduleDailyTask() {
        dailyTimer.scheduleAtFixedRate(
            DailyTask(this),
            0L,
            86400000L // 24 hours
        )
    }

    /**
     * Only a false-to-true switch schedules the hourly task. Disabling truncates the on-disk log
     * but leaves pendingLog in memory untouched.
     */
    fun setEnabled(newEnabledState: Boolean) {
        settingsLock.lock()
        try {
            if (!enabled && newEnabledState) {
                scheduleHourlyTask()
            }
            enabled = newEnabledState

            if (!enabled) {
                deleteSettingsFile()
            }
        } finally {
            settingsLock.unlock()
        }
    }

    /**
     * Parses every non-empty line of the log file as JSON. A record is kept only if its group is
     * in stateMap and isKnownEvent accepts its event id; unknown groups, unknown events and
     * unparsable lines are logged and dropped, each line on its own.
     */
    fun readPendingReports(): List<fR> {
        val reports = ArrayList<fR>()
        val lines = settingsFile.readLines()
        for (line in lines) {
            if (line.isNotEmpty()) {
                try {
                    val report = JsonCodec.parse(line)
                    val stateName = report.a(J[30]).asObject().a(J[19]).asString()

                    if (stateMap.containsKey(stateName)) {
                        val schema = stateMap[stateName]
                        val messageUrl = report.a(J[132]).asObject().a(J[20]).asString()

                        // The error branch is reached only if the map holds a null value for a key
                        // it contains.
                        if (isKnownEvent(schema ?: error(J[145] + stateName), messageUrl)) {
                            reports.add(report)
                        } else {
                            W7.b(J[130] + stateName + J[155] + messageUrl + J[1])
                        }
                    } else {
                        W7.b(J[144] + stateName + J[51])
                    }
                } catch (e: Throwable) {
                    W7.d(e, J[136] + line + ' ' + e.message)
                }
            }
        }
        return reports
    }

    /**
     * A no-op when nothing is buffered. Otherwise the whole buffer is written in one append before
     * it is cleared, so records leave memory only once they are in the file.
     */
    fun flushLog() {
        logLock.lock()
        try {
            if (pendingLog.isEmpty()) {
                return
            }
            settingsFile.appendText(pendingLog)
            pendingLog = ""
            uploadTimer.cancel()
        } finally {
            logLock.unlock()
        }
    }

    /**
     * Overwrites the backup file with the serialized report, so it only ever holds the latest one.
     */
    fun saveState(report: fR) {
        backupLock.lock()
        try {
            backupFile.writeText(JsonCodec.write(report))
        } finally {
            backupLock.unlock()
        }
    }

    /**
     * Builds a record from a group object {id, version}, an event object {id, count 1, data} and a
     * recorder version. Unknown groups or events are logged and not recorded. It differs from
     * recordFlag only in the count field and the default recorder version.
     */
    fun recordEvent(
        groupId: String,
        eventId: String,
        eventData: fR = buildJsonObject(),
        groupVersion: String = "",
        recorderVersion: String = J[109]
    ) {
        if (stateMap.containsKey(groupId)) {
            val schema = stateMap[groupId]
            if (isKnownEvent(schema ?: error(J[128] + groupId), eventId)) {
                appendLogEntry(
                    jsonObjectOf(
                        J[153] to jsonObjectOf(J[20] to groupId, J[10] to groupVersion),
                        J[32] to jsonObjectOf(J[20] to eventId, J[53] to 1, J[171] to eventData),
                        J[28] to recorderVersion
                    )
                )
                return
            }
            W7.b(J[6] + groupId + J[175] + eventId + J[146])
            return
        }
        W7.b(J[6] + groupId + J[139])
    }

    /**
     * Same shape as recordEvent, but the event carries a true flag under J[88] instead of a count.
     */
    fun recordFlag(
        groupId: String,
        eventId: String,
        eventData: fR = buildJsonObject(),
        groupVersion: String = "",
        recorderVersion: String = J[27]
    ) {
        if (stateMap.containsKey(groupId)) {
            val schema = stateMap[groupId]
            if (isKnownEvent(schema ?: error(J[128] + groupId), eventId)) {
                appendLogEntry(
                    jsonObjectOf(
                        J[153] to jsonObjectOf(J[20] to groupId, J[10] to groupVersion),
                        J[32] to jsonObjectOf(J[20] to eventId, J[88] to true, J[171] to eventData),
                        J[28] to recorderVersion
                    )
                )
                return
            }
            W7.b(J[174] + groupId + J[175] + eventId + J[146])
            return
        }
        W7.b(J[6] + groupId + J[139])
    }

    /**
     * Empties the log file rather than deleting it, so the path stays valid for later appends and
     * reads. Nothing happens if the file does not exist.
     */
    private fun deleteSettingsFile() {
        if (settingsFile.exists()) {
            logLock.lock()
            try {
                settingsFile.writeText("")
            } finally {
                logLock.unlock()
            }
        }
    }

    /**
     * reportPerformance ends in flushLog, so its records are on disk before ReportSender is
     * queued. The sender is queued only while enabled, checked under settingsLock.
     */
    fun checkForUpdates() {
        reportPerformance()

        settingsLock.lock()
        try {
            if (enabled) {
                BackgroundQueue.submit(ReportSender(this))
            }
        } finally {
            settingsLock.unlock()
        }
    }

    /**
     * Each block records only when initialCollect is set or that setting changed, always through
     * recordBoolean. Derived values: the proxy is true when the host is non-empty, and the
     * keep-count is true when above 1, so going from 1 to 3 records true. The install location is
     * true when it is non-empty and differs from the default.
     */
    fun collectStats(newSettings: Settings, oldSettings: Settings, initialCollect: Boolean = false) {
        if (initialCollect || oldSettings.autoUpdateEnabled != newSettings.autoUpdateEnabled) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[185], jsonObjectOf(), newSettings.autoUpdateEnabled)
        }

        if (initialCollect || oldSettings.startOnLogin != newSettings.startOnLogin) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[90], jsonObjectOf(), newSettings.startOnLogin)
        }

        if (initialCollect || oldSettings.proxyHost != newSettings.proxyHost) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[90], jsonObjectOf(), newSettings.proxyHost.isNotEmpty())
        }

        if (initialCollect || newSettings.keepVersionsCount != oldSettings.keepVersionsCount) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[90], jsonObjectOf(), newSettings.keepVersionsCount > 1)
        }

        if (initialCollect || oldSettings.notificationsEnabled != newSettings.notificationsEnabled) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[90], jsonObjectOf(), newSettings.notificationsEnabled)
        }

        if (initialCollect || oldSettings.trayIconEnabled != newSettings.trayIconEnabled) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(stateName, J[90], jsonObjectOf(), newSettings.trayIconEnabled)
        }

        val mappingSettings = newSettings.installLocation
        if (initialCollect || oldSettings.installLocation != mappingSettings) {
            val stateName = StateGroup.SETTINGS_GROUP.id
            recordBoolean(
                stateName,
                J[90],
                jsonObjectOf(),
                mappingSettings.isNotEmpty() && mappingSettings != DefaultSettings.instance.installLocation
            )
        }
    }

    /**
     * When more than 24 hours have passed since the last summary and the list is non-empty,
     * reportedPaths is cleared so every app is reported again and summary counters are sent.
     * Between those resets, only directories not yet seen produce per-app records. The counters
     * cover only apps processed in this call: with three new apps, two of which have a non-empty
     * settings field, settingsCount is 2 and the summary records true with "2".
     */
    fun reportApplications(detectedApps: List<DetectedApp>) {
        var report = false

        if (Instant.now().isAfter(lastDailyStatsTime.plusMillis(86400000L))) {
            if (detectedApps.isNotEmpty()) {
                reportedPaths.clear()
                report = true
            }
        }

        var settingsCount = 0
        var metadataCount = 0
        var versionCount = 0

        for (app in detectedApps) {
            if (!reportedPaths.contains(app.installation.directory.absolutePath)) {
                val settings = app.settings
                val metadata = app.metadata
                val version = Version(app.metadata.a(J[140]).requireObject().a(J[46]).requireObject())

                val settingsValue = if (settings.a(J[108]).asObject().a(J[164]).asString().isEmpty()) {
                    J[70]
                } else {
                    settingsCount++
                    J[31]
                }

                val metadataValue = if (metadata.a(J[180]).asString().isEmpty()) {
                    J[70]
                } else {
                    metadataCount++
                    J[31]
                }

                // Built from major 10000 and a fixed string; an app counts toward versionCount
                // when this threshold precedes its version.
                val thresholdVersion = Version(jsonObjectOf(J[40] to 10000, J[159] to J[38]))
                if (thresholdVersion.precedes(version)) versionCount++

                val build = app.metadata.a(J[29]).requireObject().a(J[178]).requireObject().a(J[121]).asString()

                val stats = jsonObjectOf(
                    J[138] to app.product.code,
                    J[56] to app.product.version,
                    J[66] to (if (build.isEmpty()) J[70] else build),
                    J[182] to (if (metadata.a(J[113]).asBoolean()) J[52] else J[39]),
                    J[89] to settings.a(J[118]).asObject().a(J[131]).asString(),
                    J[169] to settingsValue,
                    J[129] to metadataValue,
                    J[125] to (if (app.isManaged) J[99] else J[176])
                )

                // The version kind is added only for apps that are not managed, lowercased with
                // the default locale.
                if (!app.isManaged) {
                    stats.a(J[68], toJsonNode(version.kind.lowercase(Locale.getDefault())))
                }

                recordFlag(StateGroup.COMMON_STATES_GROUP.id, J[95], stats)
                // Marking the directory keeps later calls within the same daily window from
                // reporting this app again.
                reportedPaths.add(app.installation.directory.absolutePath)
            }
        }

        if (report) {
            recordBoolean(
                StateGroup.SETTINGS_GROUP.id, J[78],
                jsonObjectOf(J[184] to J[96], J[11] to settingsCount.toString()),
                settingsCount > 0
            )
            recordBoolean(
                StateGroup.SETTINGS_GROUP.id, J[151],
                jsonObjectOf(J[162] to J[94], J[17] to metadataCount.toString()),
                metadataCount > 0
            )
            recordBoolean(
                StateGroup.SETTINGS_GROUP.id, J[151],
                jsonObjectOf(J[162] to J[42], J[17] to versionCount.toString()),
                versionCount > 0
            )
            // Advanced only when a summary was sent, so an empty list never consumes the daily
            // window.
            lastDailyStatsTime = Instant.now()
        }
    }

    /**
     * Sends at most one project summary per 24 hours, and only for a non-empty list. The timestamp
     * moves only after sending, so the next non-empty call after an empty one still reports.
     */
    fun reportProjects(projectDetails: List<DetectedProject>) {
        if (Instant.now().isAfter(lastCommonStatesTime.plusMillis(86400000L))) {
            if (projectDetails.isNotEmpty()) {
                val stateName = StateGroup.COMMON_STATES_GROUP.id

                val settingsDetected = projectDetails.count { it.info.hasSettings }
                val jdksDetected = projectDetails.count { it.info.jdk.isNotEmpty() }

                recordFlag(
                    stateName,
                    J[114],
                    jsonObjectOf(
                        J[116] to projectDetails.size.toString(),
                        J[36] to settingsDetected.toString(),
                        J[5] to appInfo.state.projects.size.toString(),
                        J[115] to jdksDetected.toString()
                    )
                )
                lastCommonStatesTime = Instant.now()
            }
        }
    }

    /**
     * Adds the value field to the caller's context object itself before recording, so a context
     * reused across calls carries the last value written.
     */
    fun recordBoolean(stateName: String, stateKey: String, context: fR, value: Boolean) {
        context.a(
            J[18],
            toJsonNode(if (value) J[92] else J[157])
        )
        recordFlag(stateName, stateKey, context)
    }

    /**
     * Drops the record while disabled, reading enabled without settingsLock. It adds an empty
     * field, a constant, the current epoch second and sessionId, then serializes.
     */
    private fun appendLogEntry(log: fR) {
        if (!enabled) return

        log.a(J[58], toJsonNode(""))
        log.a(J[126], toJsonNode(J[105]))
        log.a(J[181], f2(Instant.now().epochSecond))
        log.a(J[37], toJsonNode(sessionId))

        logLock.lock()
        try {
            val logString = log.toString()
            pendingLog += logString + "\n"

            // Only one delayed upload is scheduled at a time
            if (!uploadScheduled.get()) {
                // UploadTask runs 60000 ms (one minute) later and receives this manager and the
                // record just appended.
                uploadTimer.schedule(
                    UploadTask(this, log),
                    60000L
                )
                uploadScheduled.set(true)
            }
        } finally {
            logLock.unlock()
        }
    }

    /**
     * Skips the stateMap check that recordEvent and recordFlag apply. It always builds a flag
     * record with an empty group version and the J[27] recorder version.
     */
    private fun recordGroupStarts(groupId: String, eventId: String) {
        val logEntry = jsonObjectOf(
            J[153] to jsonObjectOf(J[20] to groupId, J[10] to ""),
            J[32] to jsonObjectOf(J[20] to eventId, J[88] to true, J[171] to buildJsonObject()),
            J[28] to J[27]
        )

        appendLogEntry(logEntry)
    }

    /**
     * The hidden task brackets the request, whose response is capped at 1048576 bytes (1024 ×
     * 1024). The task is finished once request returns.
     */
    private fun downloadFile(url: String): Pair<HttpResult, ByteArray> {
        val downloader = HttpDownloader(appInfo)
        val task = fileStore.startTask(J[71], TaskVisibility.HIDDEN)
        val result = downloader.request(url, null, 1048576L, task)
        task.finish()
        return result
    }

    /**
     * Fetches the update feed and reads the version, rollout percentage and hash address from the
     * first matching element, then hands the address to checkUpdateHash. A transport failure,
     * parse error or bad attribute clears updateAvailable.
     */
    private fun checkForUpdatesNow() {
        val (result, data) = downloadFile(J[63])

        if (result is HttpFailure) {
            W7.d(J[2] + result.error)
            updateAvailable = false
            return
        }

        // These settings stop the parser from resolving external general or parameter entities,
        // loading external DTDs or processing XInclude.
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()

        try {
            val doc = ByteArrayInputStream(data).use { inputStream -> builder.parse(inputStream) }
            val nodes = doc.getElementsByTagName(J[106])

            for (i in 0..nodes.length) {
                val node = nodes.item(i)

                if (node is Element) {
                    latestVersion = node.getAttribute(J[12])
                    // toInt throws NumberFormatException on a non-numeric attribute; the catch
                    // below logs it and clears updateAvailable.
                    val majorVersion = node.getAttribute(J[101]).toInt()
                    // Example: with a product bucket of 17, a percentage of 30 gives true as long
                    // as the version attribute is non-empty.
                    updateAvailable = isInRollout(majorVersion) && latestVersion.isNotEmpty()

                    checkUpdateHash(node.getAttribute(J[44]) + J[111])
                    return
                }
            }
        } catch (e: Throwable) {
            W7.d(e, J[60] + (e.message ?: J[64]))
            updateAvailable = false
        }
    }

    /**
     * Downloads schema data from the given address and rebuilds stateMap only when its hash
     * differs from contentHash. Because contentHash is set after a successful parse, a failing
     * download keeps the old map and hash, and the same bytes are retried next time.
     */
    private fun checkUpdateHash(hashUrl: String) {
        val (result, data) = downloadFile(hashUrl)

        if (result is HttpFailure) {
            W7.d(J[161] + result.error)
            updateAvailable = false
            return
        }

        try {
            if (contentHash != Arrays.hashCode(data)) {
                stateMap = parseSchemas(data)
                contentHash = Arrays.hashCode(data)
            }
        } catch (e: Throwable) {
            W7.d(e, J[156] + (e.message ?: J[172]))
        }
    }

    /**
     * Returns null when the log holds no valid records.
     */
    private fun buildReportOf(): fR? {
        val collectedReports = readPendingReports()
        if (collectedReports.isEmpty()) return null

        val allStateElements = jsonArray()

        // The range is inclusive of size: with 450 reports i takes 0, 200 and 400, giving slices
        // [0,200), [200,400) and [400,450). With exactly 400 reports i also reaches 400, where
        // subList(400,400) is empty and the check below skips it.
        for (i in 0..collectedReports.size step chunkSize) {
            val endIndex = Math.min(i + chunkSize, collectedReports.size)

            val batch = jsonArray(collectedReports.subList(i, endIndex))

            if (!batch.isEmptyNode()) {
                allStateElements.a(jsonObjectOf())
            }
        }

        // Null also when no slice was added.
        if (allStateElements.isEmptyNode()) return null

        return jsonObjectOf(
            J[49] to J[77],
            J[57] to J[48],
            J[143] to productId,
            J[14] to allStateElements
        )
    }

    /**
     * Posts the report to latestVersion with a 1 MiB response cap. The response body is logged
     * only on failure. Whatever the outcome, the report then goes to the backup file and the log
     * file is emptied.
     */
    private fun uploadReport(report: fR) {
        if (!enabled) return

        val downloader = HttpDownloader(appInfo)
        val tempFile = fileStore.startTask(J[47], TaskVisibility.HIDDEN)

        val (statusCode, responseBody) = downloader.request(
            latestVersion,
            null,
            1048576L, // 1MB limit
            tempFile,
            report
        )

        tempFile.finish()

        if (statusCode is HttpFailure) {
            if (responseBody.isNotEmpty()) {
                W7.d(J[22] + String(responseBody, Charsets.UTF_8))
            }
        }

        saveState(report)
        deleteSettingsFile()
    }

    /**
     * Math.abs(hashCode) % 100 puts the product in a bucket from 0 to 99, included when the bucket
     * is below the percentage. With bucket 42, a percentage of 50 gives true and 40 gives false.
     */
    private fun isInRollout(percentage: Int): Boolean {
        // 100 always returns true, 0 always returns false
        if (percentage == 0) return false

        val productHash = productId.hashCode()

        return Math.abs(productHash) % 100 < percentage
    }

    /**
     * Records one start marker per legacy id, using a different event id for each list, and sets
     * initialized so repeat calls do nothing.
     */
    fun migrateLegacyFiles(tentacleLegacyIds: List<String>, sshLegacyIds: List<String>) {
        if (!initialized) {
            tentacleLegacyIds.forEach { stateName ->
                recordGroupStarts(stateName, J[87])
            }

            sshLegacyIds.forEach { stateName ->
                recordGroupStarts(stateName, J[168])
            }

            initialized = true
        }
    }

    /**
     * Called from init: one start marker per CounterGroup and per StateGroup value, recorded only
     * when statistics are already enabled.
     */
    private fun reportPerformanceKinds() {
        CounterGroup.values().forEach { kind ->
            recordGroupStarts(kind.id, J[59])
        }

        StateGroup.values().forEach { kind ->
            recordGroupStarts(kind.id, J[135])
        }
    }

    /**
     * Samples on every call, and with isRecord true only CPU is sampled. The log summary runs at
     * most once per 60000 ms unless recordPerf forces it. NaN loads are excluded from the average,
     * and an empty list averages to NaN. processCpuTime is in nanoseconds, so dividing by 1E09
     * gives seconds.
     */
    fun sampleMemory(isRecord: Boolean, recordPerf: Boolean) {
        sampleMemoryUsage(isRecord)

        if (Instant.now().isAfter(lastPerfTime.plusMillis(60000L)) || recordPerf) {
            lastPerfTime = Instant.now()

            val avgCpuLoad = cpuHistory.items
                .filterNot { it.isNaN() }
                .average()

            W7.b(
                J[133] +
                        formatNumber(avgCpuLoad) +
                        J[21] +
                        J[100] +
                        formatNumber(osBean.processCpuTime / 1E09) +
                        J[98] +
                        osBean.systemLoadAverage
            )

            val heapUsed = heapHistory.items.map { it.used }
            val nonHeapUsed = nonHeapHistory.items.map { it.used }

            W7.b(
                J[41] +
                        formatBytes(heapUsed.average()) +
                        J[150] +
                        J[74] +
                        formatBytes(nonHeapUsed.average()) +
                        '.'
            )

            if (heapHistory.items.isNotEmpty() && heapHistory.items.isNotEmpty()) {
                W7.b(
                    J[80] +
                            formatBytes(heapHistory.items[0].max.toDouble()) +
                            J[150] +
                            J[177] +
                            formatBytes(nonHeapHistory.items[0].max.toDouble()) +
                            '.'
                )
            }

            // Only a forced call adds the uptime line, an event and a full reportPerformance,
            // which also flushes the log.
            if (recordPerf) {
                val durationBetween = Duration.between(startTime, Instant.now())
                val timeDisplay = formatDuration(durationBetween)

                // toHoursPart, toMinutesPart and toSecondsPart give the remainders within the day,
                // hour and minute. An uptime of 1 day 2 h 3 min 4 s yields 1, 2, 3 and 4 between
                // the separators.
                val formattedDuration = durationBetween.toDays().toString() +
                        J[179] +
                        durationBetween.toHoursPart() +
                        J[25] +
                        durationBetween.toMinutesPart() +
                        J[93] +
                        durationBetween.toSecondsPart() +
                        J[104]

                W7.b(
                    J[186] +
                            timeDisplay +
                            J[15] +
                            formattedDuration +
                            ')'
                )

                recordEvent(
                    CounterGroup.PERFORMANCE_GROUP.id,
                    J[165],
                    jsonObjectOf()
                )

                reportPerformance()
            }
        }
    }

    /**
     * Passing true stops after the CPU sample, leaving both memory histories unchanged.
     */
    private fun sampleMemoryUsage(desiredHistorySize: Boolean = false) {
        cpuHistory.add(osBean.systemCpuLoad)

        if (desiredHistorySize) {
            return
        }

        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * Sends two PERFORMANCE_GROUP events. CPU samples equal to NaN or -1.0 are filtered out first,
     * so 0.2, -1.0 and 0.4 average to 0.3, which formatNumber renders before the appended '%'.
     * Process CPU seconds are added only when processCpuTime is not -1.
     */
    private fun reportPerformance() {
        val performanceSummary = jsonObjectOf(
            J[85] to formatNumber(
                cpuHistory.items
                    .filter { !it.isNaN() && it != -1.0 }
                    .average()
            ) + '%'
        )

        val processCpuTime = osBean.processCpuTime
        if (processCpuTime != -1L) {
            performanceSummary.a(J[16], toJsonNode(formatNumber(processCpuTime / 1E09)))
        }

        recordEvent(
            CounterGroup.PERFORMANCE_GROUP.id,
            J[61],
            performanceSummary
        )

        // Average used heap and non-heap, formatted in decimal units because binary is false.
        val memoryStats = jsonObjectOf(
            J[142] to formatBytes(
                heapHistory.items.map { it.used }.average(), binary = false
            ),
            J[45] to formatBytes(
                nonHeapHistory.items.map { it.used }.average(), binary = false
            )
        )

        // MemoryUsage.max is -1 when undefined, so the first sample that reports a defined maximum
        // is used; if none does, the field is left out. The non-heap block below works the same
        // way.
        heapHistory.items
            .map { it.max }
            .firstOrNull { it != -1L }
            ?.let { max ->
                memoryStats.a(
                    J[124],
                    toJsonNode(formatBytes(max.toDouble(), binary = false))
                )
            }

        nonHeapHistory.items
            .map { it.max }
            .firstOrNull { it != -1L }
            ?.let { max ->
                memoryStats.a(
                    J[148],
                    toJsonNode(formatBytes(max.toDouble(), binary = false))
                )
            }

        recordEvent(
            CounterGroup.PERFORMANCE_GROUP.id,
            J[137],
            memoryStats
        )
        // Writes these events, and anything buffered before them, to the log file.
        flushLog()
    }

    /**
     * J is the table of 188 strings indexed throughout the class for thread names, JSON keys,
     * addresses and log text; it is filled once, when the class is initialized.
     */
    companion object {
        private val J: Array<String>

        /**
         * Walks the data string in segments: the first segment length comes from chunk, and each
         * later length is the character right after the previous segment. When a pass reaches the
         * end, the state is reset for a second pass with a new key, and the loop stops after that
         * pass.
         */
        init {
            val table = arrayOfNulls<String>(188)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u000e'.code
            var index = -1
            var key = 113
            var secondPart = false
            while (true) {
                index++
                val part = data.substring(index, index + chunk)
                table[count++] = decode(key, toKeyChars(part))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\u0017'.code
                index = -1
                key = 103
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            J = table as Array<String>
        }

        /**
         * Single-character segments get an extra XOR with 7 before decode runs.
         */
        private fun toKeyChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        // Reverses the XOR obfuscation of the string table
        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a mask that cycles every seven
            // positions, so the same character decodes differently at different offsets.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 107
                    1 -> 22
                    2 -> 11
                    3 -> 37
                    4 -> 26
                    5 -> 125
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
