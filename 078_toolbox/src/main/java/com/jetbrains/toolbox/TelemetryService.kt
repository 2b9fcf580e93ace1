/*
 * Records usage events, buffers them in memory, flushes them to a local file, and periodically
 * posts the file's contents as one payload to an endpoint learned from a remote configuration.
 * Construction reads the enabled flag from the connection's settings and loads a bundled group map
 * that decides which group and dependency pairs may be recorded. It then starts timers: a
 * five-minute memory sampler, a daily configuration fetch that sets the upload URL and sampling,
 * and an hourly upload scheduled on first enabling. Events go through sendEvent or
 * sendBooleanEvent, then appendEvent, which stamps and buffers them; clearPending moves the buffer
 * to dataFile, and buildPayload later re-reads and re-checks that file before sendPayload posts
 * it. stateLock guards the enabled flag, logLock guards the buffer and dataFile, and dataLock
 * guards the write of the last payload to logFile.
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
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.schedule
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.withLock
import kotlin.math.min
import kotlin.text.B3
import kotlin.text.BT
import org.tinylog.a.W7
import org.w3c.dom.Element

/**
 * dataDirPath names the event file that collectReports reads, and cacheDirPath names the file that
 * receives the last posted payload; connection supplies both the settings and the HTTP context
 * used for every fetch.
 */
class TelemetryService(
    private val productId: String,
    val dataDirPath: String,
    private val cacheDirPath: String,
    private val storageProvider: ProgressFactory,
    private val connection: UpdateContext
) {
    /**
     * Daemon timer for the single delayed flush that appendEvent arranges; clearPending cancels it
     * once the buffer has been written out.
     */
    private var uploadTimer: Timer = Timer(strings[138], true)
    /**
     * A UUID string is 36 characters long, so this keeps its last 12 characters, the final hex
     * group (for example "446655440000"), and stamps it on every event from this instance.
     */
    private val sessionId = UUID.randomUUID().toString().substring(24, 36)
    private val dataFile = File(dataDirPath)
    private val logFile = File(cacheDirPath)
    /**
     * Read and written under stateLock in setEnabled; appendEvent and sendPayload read it without
     * the lock and do nothing while it is false.
     */
    private var enabled = false
    /**
     * Set by the first importPaths call so the path label events are sent at most once per
     * instance.
     */
    private var initialized = false
    private var configUrl = ""
    private var groups: Map<String, WrappedSource> = emptyMap()
    /**
     * True only when the last configuration fetch succeeded, returned a non-empty upload URL and
     * put this product inside the sample; the hourly upload runs only while it holds.
     */
    private var sampled = false
    private val hourlyTimer = Timer(strings[170], true)
    private val fiveMinuteTimer = Timer(strings[72], true)
    private var lastCheck = Instant.EPOCH
    private val dailyTimer = Timer(strings[17], true)
    /**
     * Time of the last full state scan; it starts at EPOCH so the first non-empty
     * reportStateSnapshots call always counts as a new 24-hour window.
     */
    private var lastFileScan = Instant.EPOCH
    /**
     * Absolute home directories already reported in the current 24-hour window; they are skipped
     * until the window resets.
     */
    private var processedPaths = mutableSetOf<String>()
    private var lastStateReport = Instant.EPOCH
    private var lastPerfReport = Instant.EPOCH
    private val startTime = Instant.now()
    /**
     * Newline-separated events waiting to be appended to dataFile; guarded by logLock.
     */
    private var pendingLog = ""
    private val dataLock = ReentrantLock()
    private val logLock = ReentrantLock()
    private val stateLock = ReentrantLock()
    private val cpuHistory = RollingHistory<Double>(200)
    /**
     * Heap and non-heap usage are sampled together by sampleMemory, and reportPerformance and
     * reportAllGroups read both histories.
     */
    private val heapHistory = RollingHistory<MemoryUsage>()
    private val nonHeapHistory = RollingHistory<MemoryUsage>()
    /**
     * The com.sun.management variant of the bean is needed for systemCpuLoad and processCpuTime.
     */
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()
    /**
     * contentHashCode of the group configuration bytes last applied, so loadGroupsConfig can skip
     * decoding bytes identical to the current map.
     */
    private var configHash = 0

    init {
        try {
            // Runs first so that, when telemetry is already on, the hourly upload is scheduled and
            // the label events sent below are not dropped by appendEvent.
            setEnabled(connection.settings.telemetryEnabled)
            if (!dataFile.exists()) {
                // Only the direct parent is created (mkdir, not mkdirs); a failure here is logged
                // and construction continues without the file.
                if ((!dataFile.parentFile.exists() && !dataFile.parentFile.mkdir()) || !dataFile.createNewFile()) {
                    W7.i.d(strings[39])
                }
            }
            // Any failure from here on, including a missing resource, is caught below and skips
            // every later step, so neither the timers nor the label events are set up.
            val configBytes = javaClass.getResourceAsStream(strings[12]).readAllBytes()
            groups = DependencyUtils.decodeBytes(configBytes)
            configHash = configBytes.contentHashCode()
            // Both timers run their first task immediately on their own threads, so the first
            // memory sample and the first configuration fetch start during construction.
            scheduleFiveMinuteTask()
            scheduleDailyTask()
            loadRemoteConfig()
        } catch (e: Throwable) {
            W7.i.d(strings[115])
        }
    }

    /**
     * Maximum number of stored reports per chunk in buildPayload.
     */
    private val chunkSize = 200

    /**
     * Fixed-delay task whose first run comes one hour after scheduling; setEnabled calls this each
     * time the flag goes from false to true.
     */
    private fun scheduleHourlyTask() {
        hourlyTimer.schedule(3600000L, 3600000L) {
            if (sampled) {
                buildPayload()?.let { sendPayload(it) }
            }
        }
    }


    /**
     * Full samples (CPU and memory) at a fixed rate of five minutes, starting at once.
     */
    private fun scheduleFiveMinuteTask() {
        fiveMinuteTimer.scheduleAtFixedRate(0L, 300000L) {
            sampleMemory()
        }
    }

    /**
     * Refreshes the upload URL, sampling decision and group map once a day, starting at once.
     */
    private fun scheduleDailyTask() {
        dailyTimer.scheduleAtFixedRate(0L, 86400000L) {
            fetchRemoteConfig()
        }
    }

    /**
     * Returns the session unchanged when the feature flag is off or no rule list is configured;
     * otherwise the session is kept only if some rule matches it, and any other session is
     * replaced by a fixed string.
     */
    private fun checkOsDetails(session: String): String {
        if (!FeatureFlags.isEnabled()) {
            return session
        }
        val osDetailsGroup = groups[ActionGroup.OS_DETAILS_GROUP.id]
        // Looks up the rule list in the OS details group first, then falls back to an entry under
        // a composed key built around the same group id.
        val osDetailsAction = (osDetailsGroup?.config as fN?).getPath(strings[161]).asObject().a(strings[73])
            ?: (groups[strings[41] + ActionGroup.OS_DETAILS_GROUP.id + strings[182]]?.config as fN?)
                .getPath().asObject().a("")

        if (osDetailsAction != null) {
            osDetailsAction.forEach {
                val rule = it.text()
                // A rule that contains the marker is rewritten by the replacement, and the result
                // is tested against the whole session.
                if (rule.contains(strings[82]) && B3(rule.replace(strings[26], strings[69])).a(session)) {
                    return session
                }
                if (rule.startsWith(strings[62])) {
                    // Drops the six-character prefix and the final character before splitting on
                    // "|"; for a 14-character rule whose middle is "win|mac", the candidates are
                    // "win" and "mac", compared by exact equality.
                    val sessionPrefixes = rule.substring(6, rule.length - 1).split("|")
                    sessionPrefixes.forEach { prefix ->
                        if (session == prefix) {
                            return session
                        }
                    }
                }
            }
            return strings[37]
        }
        return session
    }

    /**
     * Disabling and re-enabling schedules another hourly task each time the flag turns back on,
     * because scheduling depends only on the false-to-true transition.
     */
    fun setEnabled(value: Boolean) {
        stateLock.withLock {
            if (!enabled && value) { // first enablement
                scheduleHourlyTask()
            }

            enabled = value
            if (!enabled) { // clear log file when telemetry is disabled
                clearLogFile()
            }
        }
    }

    /**
     * Rebuilds the stored events from dataFile, one JSON object per non-empty line, and keeps only
     * those whose group and dependency pass the current group map. Events recorded under an older
     * map can therefore be dropped after a configuration update. A line that fails to decode is
     * logged with its text and skipped, and an empty file yields an empty list.
     */
    fun collectReports(): List<fR> {
        val reports = mutableListOf<fR>()
        dataFile.readLines().forEach { line ->
            if (line.isNotEmpty()) {
                try {
                    val report = ConfigCodec.decodeStream(line)
                    val groupId = report.a(strings[10]).asObject().a(strings[97]).text()
                    if (groups.containsKey(groupId)) {
                        val remoteDependencyId = groups[groupId]
                        val dependencyId = report.a(strings[71]).asObject().a(strings[97]).text()
                        if (DependencyUtils.isDependencyAllowed(
                                checkNotNull(remoteDependencyId) { strings[110] + groupId }, dependencyId)) {
                            reports.add(report)
                        } else {
                            W7.i.b(strings[42] + groupId + strings[92] +
                                    dependencyId + strings[75])
                        }
                    } else {
                        W7.i.b(strings[99] + groupId + strings[45])
                    }
                } catch (e: Throwable) {
                    W7.i.d(e, strings[164] + line + " " + e.message)
                }
            }
        }
        return reports
    }

    /**
     * Appends the buffer to dataFile and empties it under logLock, so no event can arrive between
     * the write and the reset. An empty buffer returns early and leaves the timer alone.
     */
    fun clearPending() {
        logLock.withLock {
            if (pendingLog.isEmpty()) return
            dataFile.appendText(pendingLog)
            pendingLog = ""
            uploadTimer.cancel()
        }
    }

    /**
     * writeText replaces the file's contents, so logFile only ever holds the most recently sent
     * payload.
     */
    fun queueReport(report: fR) {
        dataLock.withLock {
            logFile.writeText(ConfigCodec.encode(report))
        }
    }

    /**
     * Records a counted event: the group object carries the group id and category, and the inner
     * object carries the dependency id, the literal 1 and the caller's data. Unknown groups and
     * disallowed dependencies are logged and dropped. The default data argument is evaluated on
     * each call, so every call gets its own fresh object.
     */
    fun sendEvent(
        groupId: String,
        dependencyId: String,
        data: fR = buildJsonObject(),
        categoryId: String = "",
        state: String = strings[95]
    ) {
        if (groups.containsKey(groupId)) {
            val dependency = groups[groupId]
            if (DependencyUtils.isDependencyAllowed(checkNotNull(dependency) { strings[110] + groupId }, dependencyId)) {
                appendEvent(jsonObject(
                    strings[10] to jsonObject(
                        strings[97] to groupId,
                        strings[73] to categoryId
                    ),
                    strings[71] to jsonObject(
                        strings[97] to dependencyId,
                        strings[22] to 1,
                        strings[53] to data
                    ),
                    strings[49] to state
                ))
            } else {
                W7.i.b(strings[74] + groupId + strings[92] +
                dependencyId + strings[75])
            }
        } else {
            W7.i.b(strings[74] + groupId + strings[45])
        }
    }

    /**
     * Same checks and layout as sendEvent, except that the inner object holds true where sendEvent
     * puts the count; reportFlag and the snapshot methods go through here.
     */
    fun sendBooleanEvent(
        groupId: String,
        dependencyId: String,
        data: fR = buildJsonObject(),
        categoryId: String = "",
        state: String = strings[95]
    ) {
        if (groups.containsKey(groupId)) {
            val dependency = groups[groupId]
            if (DependencyUtils.isDependencyAllowed(checkNotNull(dependency) { strings[47] + groupId }, dependencyId)) {
                appendEvent(jsonObject(
                    strings[10] to jsonObject(
                        strings[97] to groupId,
                        strings[73] to categoryId
                    ),
                    strings[71] to jsonObject(
                        strings[97] to dependencyId,
                        strings[186] to true,
                        strings[53] to data
                    ),
                    strings[49] to state
                ))
            } else {
                W7.i.b(strings[112] + groupId + strings[76] +
                        dependencyId + strings[132])
            }
        } else {
            W7.i.b(strings[74] + groupId + strings[143])
        }
    }

    /**
     * The existence check happens outside the lock; truncating inside logLock keeps it from
     * interleaving with the append in clearPending.
     */
    private fun clearLogFile() {
        if (dataFile.exists()) {
            logLock.withLock {
                dataFile.writeText("")
            }
        }
    }

    /**
     * reportAllGroups ends with clearPending, so the performance events it records are already in
     * dataFile before the background upload builds its payload. This upload ignores the sampled
     * flag and depends only on enabled.
     */
    fun startReporting() {
        reportAllGroups()
        stateLock.withLock {
            if (enabled) {
                BackgroundExecutor.submit {
                    buildPayload()?.let { sendPayload(it) }
                }
            }
        }
    }

    /**
     * Each setting that changed, or every setting when initial is true, is reported as a boolean
     * flag computed from the old settings. The proxy URL is reported as whether one is set, the
     * kept versions as whether more than one is kept, and the install location as whether it is
     * set and differs from the default.
     */
    fun reportSettingsChanges(old: AppSettings, new: AppSettings, initial: Boolean = false) {
        if (initial || new.launchAtLogin != old.launchAtLogin) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[64], jsonObject(), old.launchAtLogin)
        }
        if (initial || new.autoUpdate != old.autoUpdate) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(), old.autoUpdate)
        }
        if (initial || new.proxyUrl != old.proxyUrl) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(), old.proxyUrl.isNotEmpty())
        }
        if (initial || old.keptVersions != new.keptVersions) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(), old.keptVersions > 1)
        }
        if (initial || new.updateToolsAutomatically != old.updateToolsAutomatically) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(), old.updateToolsAutomatically)
        }
        if (initial || new.showNotifications != old.showNotifications) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(), old.showNotifications)
        }
        val oldPlatformPath = old.installLocation
        if (initial || new.installLocation != oldPlatformPath) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[16], jsonObject(),
                oldPlatformPath.isNotEmpty()
                        && oldPlatformPath != DefaultPaths.installLocation()
            )
        }
    }

    /**
     * Reports one state event per installed product home not yet seen in the current 24-hour
     * window. When a window has passed and the list is non-empty, the seen set is cleared, so
     * every entry is reported again. Only in that case are the three summary counters also sent
     * and the window restarted. With an empty list the window is neither reset nor restarted.
     */
    fun reportStateSnapshots(entries: List<ProjectEntry>) {
        var resetProcessed = false
        if (Instant.now().isAfter(
                lastFileScan.plusMillis(86_400_000L))) {
            if (entries.isNotEmpty()) {
                processedPaths.clear()
                resetProcessed = true
            }
        }
        var productInfoCount = 0
        var buildInfoCount = 0
        var newerBuildCount = 0
        entries.forEach { entry ->
            if (!processedPaths.contains(entry.home.directory.absolutePath)) {
                val productInfo = entry.productInfo
                val buildInfo = entry.buildInfo
                // The version is read once here and used both for the newer-build count and for
                // the version kind of non-local entries.
                val version = BuildVersion(entry.buildInfo.a(strings[100]).toObject().a(strings[29]).toObject())
                val productState = if (productInfo.a(strings[160]).asObject().a(strings[28]).text().isEmpty()) {
                    strings[30]
                } else {
                    productInfoCount++
                    strings[168]
                }
                val buildState = if (buildInfo.a(strings[120]).text().isEmpty()) {
                    strings[137]
                } else {
                    buildInfoCount++
                    strings[165]
                }
                // Counts entries whose version is at or above the fixed reference version
                // constructed here.
                if (BuildVersion(jsonObject(strings[79] to 10000, strings[44] to strings[3])).isAtMost(version)) {
                    newerBuildCount++
                }
                val buildDetail = entry.buildInfo.a(strings[55]).toObject().a(strings[31]).toObject()
                    .a(strings[107]).text()
                val state = jsonObject(
                    strings[175] to entry.product.code,
                    strings[48] to entry.product.version,
                    strings[148] to (if (buildDetail.isEmpty()) strings[137] else buildDetail),
                    strings[136] to (if (buildInfo.a(strings[169]).booleanValue()) strings[111] else strings[15]),
                    strings[187] to productInfo.a(strings[126]).asObject().a(strings[127]).text(),
                    strings[152] to productState,
                    strings[20] to buildState,
                    strings[7] to (if (entry.isLocal) strings[83] else strings[25])
                )
                if (!entry.isLocal) {
                    // Only non-local entries get the lowercased version kind added to their state
                    // object.
                    state.a(strings[0], jsonValue(version.kind.toLowerCase()))
                }
                sendBooleanEvent(ActionGroup.COMMON_STATES_GROUP.id, strings[156], state)
                processedPaths.add(entry.home.directory.absolutePath)
            }
        }
        if (resetProcessed) {
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[38],
                jsonObject(strings[176] to strings[90], strings[155] to productInfoCount.toString()),
                productInfoCount > 0)
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[21],
                jsonObject(strings[176] to strings[167], strings[130] to buildInfoCount.toString()),
                buildInfoCount > 0)
            reportFlag(ActionGroup.SETTINGS_GROUP.id, strings[21],
                jsonObject(strings[176] to strings[158], strings[130] to newerBuildCount.toString()),
                newerBuildCount > 0)
            lastFileScan = Instant.now()
        }
    }

    /**
     * Sends at most one summary per 24 hours, and only for a non-empty list. The summary holds the
     * tool count, how many auto-update, how many tracked tools the settings hold, and how many use
     * a custom location. An empty list leaves the timestamp unchanged, so the next non-empty call
     * reports at once.
     */
    fun reportFileSnapshots(entries: List<ToolEntry>) {
        if (Instant.now().isAfter(lastStateReport.plusMillis(86_400_000L))) {
            if (entries.isNotEmpty()) {
                sendBooleanEvent(ActionGroup.COMMON_STATES_GROUP.id, strings[119], jsonObject(
                    strings[135] to entries.size.toString(),
                    strings[50] to entries.count { it.settings.autoUpdate }.toString(),
                    strings[56] to connection.settings.trackedTools.size.toString(),
                    strings[179] to entries.count { it.settings.customLocation.isNotEmpty() }.toString()
                ))
                lastStateReport = Instant.now()
            }
        }
    }

    /**
     * Mutates the caller's data object by adding the flag as one of two fixed strings before
     * sending, so callers pass a fresh object each time.
     */
    fun reportFlag(groupId: String, dependencyId: String, data: fR, value: Boolean) {
        data.a(strings[186], jsonValue(if (value) strings[165] else strings[137]))
        sendBooleanEvent(groupId, dependencyId, data)
    }

    /**
     * Stamps the event with two fixed fields, the current epoch milliseconds and the session id,
     * then appends it as one line to the buffer. The flag lets only one delayed flush, sixty
     * seconds out, be pending at a time. Events that arrive while disabled are discarded, not
     * buffered.
     */
    private fun appendEvent(event: fR) {
        if (!enabled) {
            return
        }
        event.a(strings[88], jsonValue(""))
        event.a(strings[84], jsonValue(strings[68]))
        event.a(strings[181], f2(Instant.now().toEpochMilli()))
        event.a(strings[93], jsonValue(sessionId))
        logLock.withLock {
            pendingLog = pendingLog + event.toString() + "\n"
            if (!uploadScheduled.get()) {
                uploadTimer.schedule(60000L) {
                    clearPending()
                }
                uploadScheduled.set(true)
            }
        }
    }

    /**
     * Builds a label event with its own layout and passes it straight to appendEvent, skipping the
     * group and dependency checks that sendEvent applies.
     */
    private fun sendLabelEventInternal(label: String, kind: String) {
        appendEvent(jsonObject(
            strings[129] to jsonObject(strings[163] to label, strings[128] to ""),
            strings[123] to jsonObject(
                strings[97] to kind,
                strings[172] to true,
                strings[58] to buildJsonObject()
            ),
            strings[57] to strings[59]
        ))
    }

    /**
     * Each download uses a new fetcher and a hidden progress item, which is finished once the
     * fetch returns.
     */
    private fun download(url: String): Pair<FetchResult, ByteArray> {
        val fetcher = HttpFetcher(connection)
        val progress = storageProvider.createProgress(strings[43], ProgressVisibility.HIDDEN)
        val result = fetcher.fetch(url, null, 1048576L, progress)
        progress.finish()
        return result
    }

    /**
     * Any download or parse failure turns sampling off, which stops the hourly upload until a
     * later daily fetch succeeds.
     */
    private fun fetchRemoteConfig() {
        val (result, body) = download(strings[8])
        if (result is FetchFailure) {
            W7.i.d(strings[6] + result.reason)
            sampled = false
            return
        }
        val factory = DocumentBuilderFactory.newInstance()
        // External general and parameter entities, external DTD access and entity expansion are
        // all turned off, so parsing the downloaded XML does not fetch further resources.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(body).use { builder.parse(it) }
            val entries = document.getElementsByTagName(strings[145])
            for (index in 0..entries.length) {
                val node = entries.item(index)
                // The first element found decides everything and ends the method; configUrl is
                // assigned before the percentage is parsed, so a bad percentage leaves the new URL
                // in place while sampling is turned off.
                if (node is Element) {
                    configUrl = node.getAttribute(strings[134])
                    val samplePercent = node.getAttribute(strings[122]).toInt()
                    sampled = isInSample(samplePercent) && configUrl.isNotEmpty()
                    loadGroupsConfig(node.getAttribute(strings[183]) + strings[61])
                    return
                }
            }
        } catch (e: Throwable) {
            W7.i.d(e, strings[106] + (e.message ?: strings[91]))
            sampled = false
        }
    }

    /**
     * A failed download turns sampling off and keeps the current map. Bytes identical to the last
     * applied configuration are not decoded again. If decoding throws, the old map and hash both
     * stay, because each is assigned only after the decode succeeds.
     */
    private fun loadGroupsConfig(url: String) {
        val (result, body) = download(url)
        if (result is FetchFailure) {
            W7.i.d(strings[34] + result.reason)
            sampled = false
            return
        }
        try {
            if (configHash != body.contentHashCode()) {
                groups = DependencyUtils.decodeBytes(body)
                configHash = body.contentHashCode()
            }
        } catch (e: Throwable) {
            val message = strings[81] + (e.message ?: strings[117])
            W7.i.d(e, message)
        }
    }

    /**
     * Returns null when there is nothing to send, so callers skip the upload; otherwise it wraps
     * the chunk array with fixed fields and the product id.
     */
    private fun buildPayload(): fR? {
        val reports = collectReports()
        if (reports.isEmpty()) {
            return null
        }
        val chunks = jsonArray()
        // the range includes reports.size, so the last step may yield an empty chunk that is skipped
        for (start in 0..reports.size step chunkSize) {
            // With 450 reports the starts are 0, 200 and 400, giving sublists of 200, 200 and 50
            // reports.
            val chunk = jsonArray(reports.subList(start, min(start + chunkSize, reports.size)))
            if (!chunk.isEmptyJson()) {
                chunks.a(jsonObject())
            }
        }
        if (chunks.isEmptyJson()) {
            return null
        }
        return jsonObject(
            strings[153] to strings[87],
            strings[19] to strings[36],
            strings[121] to productId,
            strings[5] to chunks
        )
    }

    /**
     * The payload is posted to the URL from the last configuration fetch, and on failure any
     * response body is logged. Whatever the outcome, the payload is then written to logFile and
     * dataFile is truncated.
     */
    private fun sendPayload(payload: fR) {
        if (!enabled) {
            return
        }
        val fetcher = HttpFetcher(connection)
        val progress = storageProvider.createProgress(strings[23], ProgressVisibility.HIDDEN)
        val (result, body) = fetcher.fetch(configUrl, null, 1048576L, progress, payload)
        progress.finish()
        if (result is FetchFailure && body.isNotEmpty()) {
            W7.i.d(strings[98] + String(body, BT.a))
        }
        queueReport(payload)
        clearLogFile()
    }

    /**
     * Only the first call has an effect; it sends one label event per path, using a different kind
     * for Java paths and for other paths.
     */
    fun importPaths(javaPaths: List<String>, otherPaths: List<String>) {
        if (!initialized) {
            javaPaths.forEach {
                sendLabelEventInternal(it, strings[60])
            }
            otherPaths.forEach {
                sendLabelEventInternal(it, strings[131])
            }

            initialized = true
        }
    }

    /**
     * Sends one label event for every GroupKind value and every ActionGroup value; these are
     * dropped if telemetry is disabled at that moment.
     */
    private fun loadRemoteConfig() {
        GroupKind.values().forEach {
            sendLabelEventInternal(it.id, strings[166])
        }
        ActionGroup.values().forEach {
            sendLabelEventInternal(it.id, strings[78])
        }
    }

    /**
     * When last is true, only CPU is sampled. The averages and totals are logged at most once per
     * minute unless summary forces it. A summary also logs the uptime, for example 1 day, 2 hours,
     * 3 minutes and 4 seconds from its day, hour, minute and second parts. It then sends an event
     * and runs reportAllGroups, which flushes the buffer.
     */
    fun reportPerformance(last: Boolean, summary: Boolean) {
        sampleMemory(last)
        if (Instant.now().isAfter(lastPerfReport.plusMillis(60_000L)) || summary) {
            lastPerfReport = Instant.now()
            // NaN samples are filtered out first; with no samples left, the average of an empty
            // list is NaN.
            W7.i.b(strings[52] + DependencyUtils.formatNumber(cpuHistory.items().filter { !it.isNaN() }.average()) +
                    strings[124] + strings[104] + DependencyUtils.formatNumber(osBean.processCpuTime / 1e9) +
                    strings[177] + osBean.systemLoadAverage)
            W7.i.b(strings[33] + formatBytes(heapHistory.items().map { it.used }.sum()) +
                    strings[13] + strings[150] + formatBytes(nonHeapHistory.items().map { it.used }.sum()) + '.')
            if (heapHistory.items().isNotEmpty() && heapHistory.items().isNotEmpty()) {
                W7.i.b(strings[102] + formatBytes(heapHistory.items()[0].max) + strings[13] +
                        strings[2] + formatBytes(nonHeapHistory.items()[0].max) + '.')
            }
            if (summary) {
                val uptime = Duration.between(startTime, Instant.now())
                val summaryData = DependencyUtils.formatDuration(uptime)
                val uptimeParts = "${uptime.toDays()}${strings[108]}${uptime.toHoursPart()}${strings[66]}" +
                        "${uptime.toMinutesPart()}${strings[118]}${uptime.toSecondsPart()}${strings[54]}"
                W7.i.b(strings[63] + summaryData + strings[125] + uptimeParts + ')')
                sendEvent(GroupKind.PERFORMANCE_GROUP.id, strings[116], jsonObject())
                reportAllGroups()
            }
        }
    }

    /**
     * Called every five minutes from the timer and on each reportPerformance call; heap and
     * non-heap samples are added only on full samples.
     */
    private fun sampleMemory(cpuOnly: Boolean = false) {
        cpuHistory.add(osBean.systemCpuLoad)
        if (cpuOnly) {
            return
        }
        memoryBean.heapMemoryUsage?.let { heapHistory.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapHistory.add(it) }
    }

    /**
     * Reports the CPU average with the "%" suffix, excluding NaN and -1 samples that the bean
     * gives when the load is unavailable. Process CPU time is added in seconds only if the bean
     * supports it (not -1). The memory event uses the sum of used bytes over all retained samples
     * and the first defined maximum of each pool. clearPending then writes both events to dataFile
     * at once instead of waiting for the timer.
     */
    private fun reportAllGroups() {
        val report = jsonObject(
            strings[85] to DependencyUtils.formatNumber(
                cpuHistory.items().filter { !it.isNaN() && it != -1.0 }.average()) + "%"
        )
        val processCpuTime = osBean.processCpuTime
        if (processCpuTime != -1L) {
            report.a(strings[141], jsonValue(DependencyUtils.formatNumber(processCpuTime / 1e9)))
        }
        sendEvent(GroupKind.PERFORMANCE_GROUP.id, strings[159], report)
        val memory = jsonObject(
            strings[114] to formatBytes(heapHistory.items().map { it.used }.sum(), binary = false),
            strings[94] to formatBytes(nonHeapHistory.items().map { it.used }.sum(), binary = false)
        )
        heapHistory.items().map { it.max }.firstOrNull { it != -1L }?.let {
            memory.a(strings[1], jsonValue(formatBytes(it, binary = false)))
        }
        nonHeapHistory.items().map { it.max }.firstOrNull { it != -1L }?.let {
            memory.a(strings[171], jsonValue(formatBytes(it, binary = false)))
        }
        sendEvent(GroupKind.PERFORMANCE_GROUP.id, strings[105], memory)
        clearPending()
    }

    /**
     * Depends only on the product id's hash, so the decision is stable across runs. For example, a
     * hash of -1234 gives 1234 % 100 = 34, which is sampled only when the percentage is above 34.
     * A percentage of 0 is rejected outright, and 100 accepts every non-negative remainder.
     */
    private fun isInSample(sample: Int): Boolean {
        if (sample == 0) return false
        return Math.abs(productId.hashCode()) % 100 < sample
    }

    companion object {
        /**
         * Decoded once when the class loads; every text the service uses is an index into this
         * array, so the order of the decoded entries must stay fixed.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored in two segments, each with its own xor key; a segment is a
        // run of chunks where every chunk after the first is preceded by a char holding its length
        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>(188)
            decodeSegment("", 7, 7, decoded)
            decodeSegment("", 5, 51, decoded)
            return decoded.toTypedArray()
        }

        /**
         * The first chunk is firstLength characters long. After each chunk, the next character's
         * code gives the following chunk's length, so with firstLength 7 the second length is read
         * from position 7 and that chunk starts at position 8. Decoding stops once the position
         * reaches the end of the data.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                out.add(decodeChunk(key, prepareChunk(data.substring(start, start + length))))
                start += length
                if (start >= data.length) {
                    return
                }
                length = data[start].code
                start++
            }
        }

        /**
         * Only one-character chunks get their single character xored with 0x36 before the common
         * decoding step.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with a mask chosen by its position modulo
         * 7, so positions 0 and 7 share a mask. The result is interned, so equal decoded strings
         * share one instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 16
                    1 -> 7
                    2 -> 36
                    3 -> 127
                    4 -> 89
                    5 -> 122
                    else -> 54
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
