/*
 * Collects usage events and runtime performance samples, filters them against per-group settings,
 * buffers them as JSON lines on disk and posts them in batches to a remote endpoint. Events from
 * sendEvent, sendState and sendFlag pass through filterEvent, then appendEvent adds them to an
 * in-memory buffer that a one-minute timer or flushEvents appends to the storage file. readEvents
 * parses and refilters that file, buildMetricsPayload splits the events into chunks, and
 * sendMetrics posts them, records the payload and truncates storage. The filter configuration
 * comes from a bundled resource and can later be replaced by refreshConfig and applyConfig.
 * setEnabled must turn reporting on before anything is stored, and it starts the periodic timers;
 * three locks guard the metrics file, the event buffer with the storage file, and the enabled
 * flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.BoolOption
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.EventGroup
import com.jetbrains.toolbox.model.IntOption
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.MetricEvent
import com.jetbrains.toolbox.model.MetricsChunk
import com.jetbrains.toolbox.model.MetricsPayload
import com.jetbrains.toolbox.model.ProjectEntry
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * dataDirPath becomes the path of the event storage file and deviceId the path of the metrics file
 * that receives the last posted payload.
 */
class MetricsReporter(
    private val userId: String,
    private val dataDirPath: String,
    private val deviceId: String,
    private val taskManager: TaskManager,
    private val settingsManager: SettingsManager,
    private val licenseStore: LicenseStore
) {
    /**
     * Holds state shared by every instance: the decoded string table that all strings[i] lookups
     * index, and one session id per process.
     */
    companion object {
        private val strings: Array<String>
        private val sessionId: String
        val helpers: MetricsHelpers = MetricsHelpers;

        init {
            // Unpacks the string table from two blocks; each entry is preceded by its length.
            val table = arrayOfNulls<String>(161)
            // count is the next free slot, pos sits just before the next entry, chunk is the
            // current entry's length, and keySeed is mixed into the XOR of every character in the
            // current block.
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var pos = -1
            var keySeed = 8
            var secondBlock = false
            // Each pass decodes one entry of chunk characters and then reads the following length
            // character; when the first block runs out, the state is reset for the second block,
            // which starts with length 7 and seed 82.
            while (true) {
                // Steps over the length character, or moves from -1 to 0 for a block's first
                // entry, whose length is preset instead of stored.
                pos++
                table[count++] = decodeString(keySeed, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // The code of the character right after an entry is the length of the next
                    // entry.
                    chunk = data[pos].code
                    continue
                }
                // The loop ends only when the second block is exhausted; reaching the end of the
                // first block falls through to the switch below.
                if (secondBlock) break
                data = ""
                length = data.length
                chunk = 7
                pos = -1
                keySeed = 82
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
            // A UUID string has 36 characters, so indices 24 to 35 are the 12 hex digits after the
            // last hyphen; the value is fixed for the life of the process.
            sessionId = UUID.randomUUID().toString().substring(24, 36)
        }

        /**
         * XORs each character in place with a repeating seven-key cycle and the block seed; for
         * example index 8 uses keys[8 % 7], which is keys[1]. Interning makes equal decoded
         * strings share a single instance.
         */
        private fun decodeString(keySeed: Int, chars: CharArray): String {
            val keys = intArrayOf(79, 2, 121, 89, 55, 27, 82)
            var i = 0
            val n = chars.size
            while (i < n) {
                chars[i] = (chars[i].code xor keys[i % 7] xor keySeed).toChar()
                i++
            }
            val str = String(chars)
            val intern = str.intern()
            return intern
        }

        /**
         * One-character entries are XORed with 82 here before decodeString XORs them again; an
         * empty substring would make chars[0] throw.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                val c = chars[0]
                chars[0] = (c.code xor 82).toChar()
            }
            return chars
        }

        fun getSessionId(): String {
            val sessionId1 = sessionId
            return sessionId1
        }
    }

    /**
     * Daemon timer that runs the delayed flush scheduled by appendEvent.
     */
    private var flushTimer: Timer
    private val storageFile: File
    private val metricsFile: File
    private var enabled: Boolean = false
    private var initialized: Boolean = false
    /**
     * Taken from the downloaded config and used by sendMetrics as the address it posts to; it
     * stays empty until refreshConfig reads it.
     */
    private var remoteVersion: String
    /**
     * Maps an event group name to its Label; filterEvent drops every event whose group has no
     * entry here.
     */
    private var groupSettings: Map<String, Label>
    /**
     * Fallback Label passed to helpers.toLabel alongside a group's own entry.
     */
    private var defaultConfig: Label
    /**
     * True only when refreshConfig finds this user inside the sample percentage and a non-empty
     * remote version; every failure path resets it to false.
     */
    private var hasUpdate: Boolean = false
    private val hourlyTimer: Timer
    private val fiveMinuteTimer: Timer
    private var lastDumpTime: Instant
    private val dailyTimer: Timer
    /**
     * This timestamp and the next two start at EPOCH, so the first isOlderThanDay check on each of
     * them passes.
     */
    private var lastLocalEntriesSent: Instant
    /**
     * Installation paths already reported since the last daily dump; reportLocalEntryDetails
     * clears it on each dump so that every path is sent again.
     */
    private var dumpedPaths: MutableSet<String>
    private var lastProjectsSent: Instant
    private var lastPerformanceSent: Instant
    private val startTime: Instant
    /**
     * Newline-separated JSON events not yet written to disk, guarded by eventsLock.
     */
    private var pendingEvents: String
    private val metricsLock: ReentrantLock
    private val eventsLock: ReentrantLock
    private val enableLock: ReentrantLock
    /**
     * CPU history keeps at most 200 samples; the memory histories use BoundedList's default
     * capacity.
     */
    private val cpuLoadHistory: BoundedList<Double>
    private val heapHistory: BoundedList<MemoryUsage>
    private val nonHeapHistory: BoundedList<MemoryUsage>
    private val osBean: OperatingSystemMXBean
    private val memoryBean: MemoryMXBean
    /**
     * Content hash of the config bytes last applied; applyConfig skips parsing when a download
     * hashes the same.
     */
    private var settingsHash: Int = 0
    /**
     * Maximum number of events in one MetricsChunk.
     */
    private val chunkSize: Int

    init {
        // Every timer is created as a daemon so that pending tasks do not keep the JVM alive.
        this.flushTimer = Timer(strings[9], true)
        this.storageFile = File(this.dataDirPath)
        this.metricsFile = File(this.deviceId)
        this.remoteVersion = ""
        this.groupSettings = emptyMap()
        this.defaultConfig = Label()
        this.hourlyTimer = Timer(strings[99], true)
        this.fiveMinuteTimer = Timer(strings[2], true)
        this.lastDumpTime = Instant.EPOCH
        this.dailyTimer = Timer(strings[114], true)
        this.lastLocalEntriesSent = Instant.EPOCH
        this.dumpedPaths = linkedSetOf()
        this.lastProjectsSent = Instant.EPOCH
        this.lastPerformanceSent = Instant.EPOCH
        this.startTime = Instant.now()
        this.pendingEvents = ""
        this.metricsLock = ReentrantLock()
        this.eventsLock = ReentrantLock()
        this.enableLock = ReentrantLock()
        this.cpuLoadHistory = BoundedList(200)
        this.heapHistory = BoundedList()
        this.nonHeapHistory = BoundedList()
        // The cast to the com.sun.management interface gives access to process CPU time and system
        // CPU load; it throws on a JVM whose bean does not implement that interface.
        this.osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
        this.memoryBean = ManagementFactory.getMemoryMXBean()

        // Loads the bundled filter config; a missing resource or a parse error is caught and
        // logged, leaving an empty groupSettings, so filterEvent then drops all events until a
        // download succeeds.
        try {
            this.resolveVersion(this.settingsManager.getSettings().getBuild().getVersion())
            val bytes = this.javaClass.getResourceAsStream(strings[58]).readAllBytes()
            val container = helpers.parseContainer(bytes)
            this.groupSettings = helpers.toLabels(container)
            this.defaultConfig = container.getExtra() ?: Label()
            // Recording the hash of the bundled bytes lets applyConfig skip a download whose
            // content is identical.
            this.settingsHash = bytes.contentHashCode()
        } catch (t: Throwable) {
            Logger.c(strings[147])
        }
        this.chunkSize = 200
    }

    /**
     * Returns the input unchanged except on arm64; there the version is passed as a one-pair
     * object through the OS details label, and only when helpers.toMap returns exactly that single
     * key is the fixed strings[55] returned instead.
     */
    private fun resolveVersion(version: String): String {
        if (!AppEnvironment.instance.isArm64()) return version
        val label = helpers.toLabel(this.groupSettings[GroupType.OS_DETAILS_GROUP.id], this.defaultConfig)
        if (helpers.toMap(label, JsonHelpers.fromPairs(
                strings[60] to version)) != listOf(strings[60])) return version
        return strings[55]
    }

    /**
     * Only the transition from false to true creates the storage file, queues the group markers
     * and starts the timers, so calling it twice with true schedules nothing twice. Passing false
     * truncates storage and cancels all three periodic timers.
     */
    fun setEnabled(enabled: Boolean) {
        this.enableLock.lock()
        try {
            if (!this.enabled && enabled) {
                val file = this.storageFile
                // A failure to create the directory or file is only logged; enabling continues and
                // later flushes append to the file path regardless.
                if (!file.exists() && (!file.getParentFile().mkdir() || !file.createNewFile())) {
                    Logger.c(strings[148])
                }
                // Set before loadEvents because appendEvent silently drops events while reporting
                // is disabled.
                this.enabled = true
                this.loadEvents()
                this.startFiveMinuteTask()
                this.startDailyTask()
                this.startHourlyTask()
            }
            this.enabled = enabled
            if (!this.enabled) {
                this.resetStorage()
                this.fiveMinuteTimer.cancel()
                this.dailyTimer.cancel()
                this.hourlyTimer.cancel()
            }
        } finally {
            this.enableLock.unlock()
        }
    }

    /**
     * Returns null, with a log line, when the group is not configured or its label does not
     * contain the payload name. Otherwise, for each pair from helpers.pairs, the field named by
     * the pair's first element is removed from the event's payload, and the same event object is
     * returned in its mutated form. The ignore argument only prefixes the log lines, which lets
     * readEvents mark its messages differently.
     */
    fun filterEvent(event: MetricEvent, ignore: String = strings[45]): MetricEvent? {
        val group = event.getGroup().getName()
        if (this.groupSettings.containsKey(group)) {
            val label = helpers.toLabel(this.groupSettings[group], this.defaultConfig)
            val status = event.getPayload().getName()
            if (helpers.contains(label, status)) {
                val pairs = helpers.pairs(label, event.getPayload().getFields())
                for (pair in pairs) {
                    val first = pair.component1()
                    val second = pair.component2()
                    Logger.info(ignore + strings[154] + first + strings[24] + second + strings[69] + group + strings[76] + status + '\'')
                    // The payload value is rebuilt by copying every field except the one being
                    // removed and setting the resulting map back on the event.
                    val filteredFields = mutableMapOf<String, Any>()
                    for ((key, value) in event.getPayload().getFields()) {
                        if (key != first) {
                            filteredFields[key] = value
                        }
                    }
                    event.getPayload().setValue(JsonHelpers.fromMap(filteredFields))
                }
                return event
            }
            Logger.info(ignore + strings[64] + group + strings[152] + status + strings[41])
        } else {
            // The log lists every configured group so that a dropped group name can be compared
            // against them.
            val availableGroups = this.groupSettings.keys.joinToString()
            Logger.info(ignore + strings[39] + group + strings[67] + availableGroups + ')')
        }
        return null
    }

    /**
     * Each non-empty line is decoded on its own, so one malformed line is logged and skipped
     * without losing the rest. Stored events are filtered again against the current config,
     * dropping groups disabled since they were written. readLines is outside the try, so an
     * exception from reading the file itself reaches the caller.
     */
    fun readEvents(): List<MetricEvent> {
        val events = mutableListOf<MetricEvent>()
        val lines = this.storageFile.readLines()
        for (line in lines) {
            val content = line
            if (content.isNotEmpty()) {
                try {
                    val jsonElement = JsonParser.instance.parseJsonElement(content)
                    val decoded = AppSettings.json.decodeFromJsonElement(MetricEvent.serializer(), jsonElement)
                    val processed = this.filterEvent(decoded, strings[81])
                    if (processed != null) {
                        events.add(processed)
                    }
                } catch (t: Throwable) {
                    val finalMsg = strings[56] + content + ' ' + t.message
                    Logger.error(t, finalMsg)
                }
            }
        }
        return events
    }

    /**
     * An empty buffer returns early and leaves the timer alone. The buffer is cleared only after
     * appendText returns, so a failed write keeps the events for the next attempt.
     */
    fun flushEvents() {
        this.eventsLock.lock()
        try {
            if (this.pendingEvents.isEmpty()) return
            val file = this.storageFile
            val pending = this.pendingEvents
            file.appendText(pending)
            this.pendingEvents = ""
            val flushTimer = this.flushTimer
            flushTimer.cancel()
        } finally {
            this.eventsLock.unlock()
        }
    }

    /**
     * Overwrites the metrics file with the latest payload; metricsLock keeps concurrent writers
     * from interleaving.
     */
    private fun writeMetrics(json: JsonObject) {
        this.metricsLock.lock()
        try {
            val file = this.metricsFile
            val string = JsonParser.instance.toJsonString(json)
            file.writeText(string)
        } finally {
            this.metricsLock.unlock()
        }
    }

    /**
     * sendEvent and sendState differ only in payload type, IntOption here and BoolOption there;
     * both filter the event first and store it only when it survives. The defaults are empty data
     * and an empty version.
     */
    fun sendEvent(group: String, event: String, data: JsonObject = JsonHelpers.empty(), version: String = "") {
        val eventGroup = EventGroup(group, version)
        val payload = IntOption(event, data)
        val metricEvent = MetricEvent(eventGroup, payload)
        val processedEvent = this.filterEvent(metricEvent)
        if (processedEvent != null) {
            this.appendEvent(processedEvent)
        }
    }

    fun sendState(group: String, state: String, data: JsonObject = JsonHelpers.empty(), version: String = "") {
        val eventGroup = EventGroup(group, version)
        val payload = BoolOption(state, data)
        val metricEvent = MetricEvent(eventGroup, payload)
        val processedEvent = this.filterEvent(metricEvent)
        if (processedEvent != null) {
            this.appendEvent(processedEvent)
        }
    }

    /**
     * Truncates rather than deletes the file so that later appends still find it; nothing happens
     * when the file does not exist. The lock keeps a flush from interleaving with the truncation.
     */
    private fun resetStorage() {
        if (this.storageFile.exists()) {
            this.eventsLock.lock()
            try {
                val file = this.storageFile
                file.writeText("")
            } finally {
                this.eventsLock.unlock()
            }
        }
    }

    /**
     * Sends a performance snapshot, which also flushes the buffer, and then starts a config
     * refresh in the background only if reporting is enabled; the flag is read under enableLock.
     * dailyTask calls this once a day.
     */
    fun start() {
        this.sendPerformance()
        this.enableLock.lock()
        try {
            if (this.enabled) {
                AsyncRunner.launch {
                    this@MetricsReporter.refreshConfig()
                }
            }
        } finally {
            this.enableLock.unlock()
        }
    }

    /**
     * Each setting is compared between old and new, and only changed ones are reported, unless
     * forced is true, which reports all of them. For example, a rollback history of 1 gives the
     * flag false and a history of 3 gives true.
     */
    fun onSettingsChanged(newSettings: AppSettings, oldSettings: AppSettings, forced: Boolean = false) {
        if (forced || oldSettings.getGeneral().isEnabled() != newSettings.getGeneral().isEnabled()) {
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[86], strings[116], newSettings.getGeneral().isEnabled())
        }
        if (forced || oldSettings.getUpdates().isAutomatic() != newSettings.getUpdates().isAutomatic()) {
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[32], newSettings.getUpdates().isAutomatic())
        }
        if (forced || oldSettings.getProxy().getHost() != newSettings.getProxy().getHost()) {
            val proxyHost = newSettings.getProxy().getHost()
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[30], proxyHost.isNotEmpty())
        }
        if (forced || newSettings.getRollbackMaxHistory() != oldSettings.getRollbackMaxHistory()) {
            val rollbackMax = newSettings.getRollbackMaxHistory()
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[73], rollbackMax > 1)
        }
        if (forced || oldSettings.getTelemetry() != newSettings.getTelemetry()) {
            val telemetry = newSettings.getTelemetry()
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[127], telemetry)
        }
        if (forced || oldSettings.getTools().isEnabled() != newSettings.getTools().isEnabled()) {
            val toolsEnabled = newSettings.getTools().isEnabled()
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[145], toolsEnabled)
        }
        val locale = newSettings.getLocale()
        if (forced || oldSettings.getLocale() != locale) {
            // Reported as true only when the locale is non-empty and differs from the value
            // SystemInfo returns for getUserHome.
            val shouldSend = locale.isNotEmpty() && locale != SystemInfo.instance.getUserHome()
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[85], strings[48], shouldSend)
        }
        if (forced || oldSettings.getProxy().isEnabled() != newSettings.getProxy().isEnabled()) {
            this.sendState(GroupType.SETTINGS_GROUP.id, strings[53], JsonHelpers.fromPairs())
        }
        if (forced || oldSettings.getProxy().isAuthEnabled() != newSettings.getProxy().isAuthEnabled()) {
            this.sendState(GroupType.SETTINGS_GROUP.id, strings[92], JsonHelpers.fromPairs())
        }
        if (forced || oldSettings.getLogin().isEnabled() != newSettings.getLogin().isEnabled()) {
            this.sendState(GroupType.SETTINGS_GROUP.id, strings[83], JsonHelpers.fromPairs())
        }
        // The session state is sent only on a forced report; its value is the string form of
        // whether the session token is non-empty.
        if (forced) {
            val stateName = GroupType.USER_STATES_GROUP.id
            val eventLabel = strings[130]
            val sessionKey = strings[19]
            val hasSession = (newSettings.getSession().getToken().isNotEmpty()).toString()
            this.sendState(stateName, eventLabel, JsonHelpers.fromPairs(sessionKey to hasSession))
        }
    }

    /**
     * A null old storage counts as a change, so the first call always reports the UI state.
     */
    fun onStorageChanged(newStorage: ToolboxSettings, oldStorage: ToolboxSettings? = null) {
        if (oldStorage == null || oldStorage.getLocale() != newStorage.getLocale()) {
            val uiGroup = GroupType.UI_STATES_GROUP.id
            val eventLabel = strings[94]
            this.sendState(uiGroup, eventLabel, JsonHelpers.fromPairs())
        }
    }

    /**
     * shouldSend is true only when more than a day has passed since the last dump and the list is
     * non-empty. Paths not yet reported are still sent on other calls, and the timestamp advances
     * only when a dump happens.
     */
    fun reportLocalEntries(localEntries: List<LocalEntry>) {
        val update = this.isOlderThanDay(this.lastLocalEntriesSent)
        val shouldSend = update && localEntries.isNotEmpty()
        this.reportLocalEntryDetails(localEntries, shouldSend)
        this.reportLocalEntryCounts(localEntries, shouldSend)
        if (shouldSend) {
            val now = Instant.now()
            this.lastLocalEntriesSent = now
        }
    }

    /**
     * Clearing dumpedPaths on a dump makes every installation report again. Otherwise only paths
     * not seen before are reported, and a path that appears twice in one list is sent once,
     * because it is added to the set after its first event.
     */
    private fun reportLocalEntryDetails(localEntries: List<LocalEntry>, shouldDump: Boolean) {
        if (shouldDump) {
            val paths = this.dumpedPaths
            paths.clear()
        }
        var versionedCount = 0
        var archivedCount = 0
        var prereleaseCount = 0
        for (entry in localEntries) {
            val path = entry.getInstallation().getLocation().getAbsolutePath()
            if (!this.dumpedPaths.contains(path)) {
                val source = entry.getSource()
                val channel = entry.getChannel()
                val appSettings = entry.getChannelSettings() ?: ChannelSettings()
                val version = appSettings.getRelease().getVersion()
                val channelStatus = channel.getSubscription()
                // An entry counts as versioned when its subscription has a non-empty key; a
                // missing subscription or an empty key selects strings[115].
                val versionId = if (channelStatus?.getKey().isNullOrEmpty()) strings[115] else {
                    versionedCount++
                    strings[17]
                }
                // An entry counts as archived when its channel settings have a non-empty install
                // directory.
                val prereleaseKey = if (appSettings.getInstallDir().isNullOrEmpty()) strings[115] else {
                    archivedCount++
                    strings[17]
                }
                // A version counts toward prereleaseCount when this fixed BuildVersion matches it.
                val minVersion = BuildVersion(null, strings[59], 10000)
                if (minVersion.matches(version)) {
                    prereleaseCount++
                }
                val metricsFields = buildJsonObject {
                    put(strings[128], source.getId())
                    put(strings[125], source.getVersion())
                    put(strings[103], appSettings.getRelease().getDownload()?.getName() ?: strings[115])
                    put(strings[68], if (appSettings.isCustom()) strings[12] else strings[104])
                    put(strings[42], versionId)
                    put(strings[97], prereleaseKey)
                    put(strings[18], if (entry.isExternal()) strings[0] else strings[78])
                    if (!entry.isExternal()) {
                        put(strings[8], version.getType().lowercase(Locale.getDefault()))
                    }
                    if (channel.getSubscription()?.getName() != null) {
                        put(strings[52], channel.getSubscription()?.getName())
                    }
                }
                this.sendState(GroupType.COMMON_STATES_GROUP.id, strings[4], metricsFields)
                this.dumpedPaths.add(path)
            }
        }
        // The summary flags are sent only on a dump. sendFlag adds the count only when it is above
        // zero, because the flag's state is count > 0.
        if (shouldDump) {
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[146], strings[150], versionedCount > 0, versionedCount)
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[71], strings[72], archivedCount > 0, archivedCount)
            this.sendFlag(GroupType.SETTINGS_GROUP.id, strings[71], strings[74], prereleaseCount > 0, prereleaseCount)
        }
    }

    /**
     * Runs only on a dump. Each entry falls into exactly one bucket, and external is checked
     * first, so an external entry that is also incomplete counts as external. For example, one
     * external, one incomplete and one normal entry give 1, 1 and 1.
     */
    private fun reportLocalEntryCounts(localEntries: List<LocalEntry>, shouldDump: Boolean) {
        if (!shouldDump) return
        var archiveCount = 0
        var externalCount = 0
        var incompleteCount = 0
        for (entry in localEntries) {
            if (entry.isExternal()) {
                externalCount++
            } else if (entry.isIncomplete()) {
                incompleteCount++
            } else {
                archiveCount++
            }
        }
        val mapping = JsonHelpers.fromPairs(
            strings[33] to archiveCount.toString(),
            strings[157] to externalCount.toString(),
            strings[136] to incompleteCount.toString()
        )
        this.sendState(GroupType.COMMON_STATES_GROUP.id, strings[16], mapping)
    }

    /**
     * Reports at most once a day and only for a non-empty list; an empty list leaves the timestamp
     * unchanged, so the next call is still eligible.
     */
    fun reportProjects(projectEntries: List<ProjectEntry>) {
        if (this.isOlderThanDay(this.lastProjectsSent)) {
            if (projectEntries.isNotEmpty()) {
                var pinnedCount = 0
                for (project in projectEntries) {
                    if (project.getInfo().isPinned()) pinnedCount++
                }
                // The saved count comes from the settings, not from the list passed in, so it can
                // differ from projectEntries.size.
                val savedSize = this.settingsManager.getSettings().getSavedProjects().size
                var trackedCount = 0
                for (project in projectEntries) {
                    if (project.getInfo().getTrackingId().isNotEmpty()) {
                        trackedCount++
                    }
                }
                val payloadMap = JsonHelpers.fromPairs(
                    strings[61] to projectEntries.size.toString(),
                    strings[105] to pinnedCount.toString(),
                    strings[50] to savedSize.toString(),
                    strings[37] to trackedCount.toString()
                )
                this.sendState(GroupType.COMMON_STATES_GROUP.id, strings[77], payloadMap)
                val currentTime = Instant.now()
                this.lastProjectsSent = currentTime
            }
        }
    }

    /**
     * Builds a field name plus one of two state strings; the amount is added only when the state
     * is true and amount is not null. For example, state true with 3 includes "3", while state
     * false with 0 omits the amount.
     */
    fun sendFlag(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
        val fields = buildJsonObject {
            put(strings[113], field)
            put(strings[20], JsonHelpers.toJsonElement(if (state) strings[124] else strings[65]))
            if (state && amount != null) {
                put(strings[88], amount.toString())
            }
        }
        this.sendState(group, event, fields)
    }

    /**
     * True only when strictly more than 86,400,000 ms, that is 24 hours, have passed since time;
     * EPOCH always qualifies.
     */
    private fun isOlderThanDay(time: Instant): Boolean {
        return Instant.now().isAfter(time.plusMillis(86400000L))
    }

    /**
     * The enabled check runs outside eventsLock. The shared EventQueueState flag lets only one
     * delayed flush be scheduled at a time, so every event appended within that minute is written
     * by the same flush.
     */
    private fun appendEvent(event: MetricEvent) {
        if (!this.enabled) return
        this.eventsLock.lock()
        try {
            val json = AppSettings.json.encodeToString(MetricEvent.serializer(), event)
            this.pendingEvents = this.pendingEvents + json + "\n"
            if (!EventQueueState.get().get()) {
                val task = object : TimerTask() {
                    override fun run() {
                        this@MetricsReporter.flushEvents()
                    }
                }
                // The flush runs 60,000 ms, one minute, after the first event that scheduled it.
                this.flushTimer.schedule(task, 60000L)
                EventQueueState.get().set(true)
            }
        } finally {
            this.eventsLock.unlock()
        }
    }

    /**
     * Sends a name-only state with an empty version and no filterEvent pass, so group markers are
     * stored even for groups the config does not list; they are still dropped while reporting is
     * disabled.
     */
    private fun sendSimpleState(group: String, name: String) {
        val emptyGroup = EventGroup(group, "")
        val payload = BoolOption(name)
        val metricEvent = MetricEvent(emptyGroup, payload)
        this.appendEvent(metricEvent)
    }

    /**
     * Fetches through the proxy-aware fetcher with a hidden task store, caps the response at
     * 1,048,576 bytes (1 MiB), and finishes the store once the response arrives.
     */
    internal suspend fun fetchResource(url: String): Pair<FetchResult, ByteArray> {
        val fetcher = ProxyFetcher(this.settingsManager)
        val proxyStore = this.taskManager.getStore(strings[107], Visibility.HIDDEN)
        val result = fetcher.awaitResponse(url, null, 1048576L, proxyStore)
        proxyStore.finish()
        return result
    }

    /**
     * A Credentials2 result is treated as a failed fetch: it is logged and hasUpdate is cleared.
     * Otherwise the XML is parsed, and only the first matching Element is used. Its version
     * attribute becomes remoteVersion, its percentage sets hasUpdate through isInSample, and its
     * address plus a fixed suffix is passed to applyConfig.
     */
    internal suspend fun refreshConfig() {
        val pair = this.fetchResource(strings[118])
        val response = pair.component1()
        val body = pair.component2()
        if (response is Credentials2) {
            Logger.c(strings[6] + response.getName())
            this.hasUpdate = false
            return
        }
        val factory = DocumentBuilderFactory.newInstance()
        // The document may not pull in entities or DTDs from outside
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        try {
            val document = ByteArrayInputStream(body).use { builder.parse(it) }
            val list = document.getElementsByTagName(strings[38])
            // An empty node list gives the range 0..-1, which runs no iteration and leaves every
            // field unchanged.
            val last = list.getLength() - 1
            for (idx in 0..last) {
                val node = list.item(idx)
                if (node is Element) {
                    val version = node.getAttribute(strings[102])
                    // remoteVersion is assigned before the percentage is parsed, so a non-numeric
                    // percentage keeps the new version while the catch below clears hasUpdate.
                    this.remoteVersion = version
                    val percentInt = node.getAttribute(strings[47]).toInt()
                    this.hasUpdate = this.isInSample(percentInt) && this.remoteVersion.isNotEmpty()
                    val configUrl = node.getAttribute(strings[156]) + strings[93]
                    this.applyConfig(configUrl)
                    break
                }
            }
        } catch (t: Throwable) {
            val errorMsg = t.message ?: strings[90]
            Logger.error(t, strings[66] + errorMsg)
            this.hasUpdate = false
        }
    }

    /**
     * The config is reparsed only when the body's hash differs from the last applied one. The
     * fields are assigned only after parseContainer succeeds, so a parse error is logged and the
     * previous config stays in effect.
     */
    internal suspend fun applyConfig(url: String) {
        val pair = this.fetchResource(url)
        val response = pair.component1()
        val body = pair.component2()
        if (response is Credentials2) {
            Logger.c(strings[151] + response.getName())
            this.hasUpdate = false
            return
        }
        try {
            if (this.settingsHash != body.contentHashCode()) {
                val container = helpers.parseContainer(body)
                this.groupSettings = helpers.toLabels(container)
                this.defaultConfig = container.getExtra() ?: Label()
                this.settingsHash = body.contentHashCode()
            }
        } catch (t: Throwable) {
            val errorMsg = t.message ?: strings[1]
            val fullError = strings[23] + errorMsg
            Logger.error(t, fullError)
        }
    }

    /**
     * Returns null when no stored event survives filtering. Slicing runs from 0 to size in steps
     * of 200: 450 events give slices starting at 0, 200 and 400, that is 200, 200 and 50 events.
     * With exactly 400 events the slice starting at 400 is empty and is skipped.
     */
    private fun buildMetricsPayload(): MetricsPayload? {
        val events = this.readEvents()
        if (events.isEmpty()) {
            return null
        }
        val chunks = mutableListOf<MetricsChunk>()
        for (start in 0..events.size step this.chunkSize) {
            val chunkEvents = events.subList(start, Math.min(start + this.chunkSize, events.size))
            if (chunkEvents.isNotEmpty()) {
                chunks.add(MetricsChunk(chunkEvents))
            }
        }
        if (chunks.isEmpty()) return null
        return MetricsPayload(strings[131], strings[155], this.userId, chunks)
    }

    /**
     * Does nothing while disabled. The payload is posted to remoteVersion, and an error body on a
     * Credentials2 result is logged. Whatever the response, the payload is written to the metrics
     * file and storage is truncated afterwards.
     */
    internal suspend fun sendMetrics(metrics: MetricsPayload) {
        if (!this.enabled) return
        val fetcher = ProxyFetcher(this.settingsManager)
        val proxyStore = this.taskManager.getStore(strings[141], Visibility.HIDDEN)
        val serialized = AppSettings.json.encodeToJsonElement(MetricsPayload.serializer(), metrics)
        val jsonPayload = JsonHelpers.asJsonObject(serialized)
        val versionUrl = this.remoteVersion
        val pair = fetcher.awaitResponse(versionUrl, null, 1048576L, proxyStore, jsonPayload)
        proxyStore.finish()
        val response = pair.component1()
        val body = pair.component2()
        if (response is Credentials2 && body.isNotEmpty()) {
            val errorString = String(body, Charsets.UTF_8)
            Logger.c(strings[26] + errorString)
        }
        this.writeMetrics(jsonPayload)
        this.resetStorage()
    }

    /**
     * Places each user in a fixed bucket from 0 to 99 using the user id's hash. For example, a
     * hash of -1234 gives 1234 % 100 = 34, which is in the sample for any percent above 34. A
     * percent of 0 never samples, and 100 samples every bucket.
     */
    private fun isInSample(percent: Int): Boolean {
        if (percent == 0) return false
        val absoluteHash = Math.abs(this.userId.hashCode())
        return absoluteHash % 100 < percent
    }

    /**
     * Runs once per instance: each counter group gets the strings[28] marker, and each state group
     * gets strings[82].
     */
    fun sendInitialCounters(counters: List<String>, states: List<String>) {
        if (!this.initialized) {
            for (counter in counters) {
                this.sendSimpleState(counter, strings[28])
            }
            for (state in states) {
                this.sendSimpleState(state, strings[82])
            }
            this.initialized = true
        }
    }

    /**
     * Queues one marker for every ProcessInfo value and one for every GroupType value; setEnabled
     * calls it after setting enabled so that the markers are stored.
     */
    private fun loadEvents() {
        val counterGroups = ProcessInfo.values()
        var index = 0
        while (index < counterGroups.size) {
            this.sendSimpleState(counterGroups[index].id, strings[144])
            index++
        }
        val groups = GroupType.values()
        var groupIndex = 0
        while (groupIndex < groups.size) {
            this.sendSimpleState(groups[groupIndex].id, strings[31])
            groupIndex++
        }
    }

    /**
     * Always takes a sample, but logs the summary at most once every 60,000 ms unless onQuit
     * forces it. NaN CPU samples are excluded, and averaging an empty list yields NaN.
     */
    fun sampleAndReport(cpuOnly: Boolean, onQuit: Boolean) {
        this.sampleMemory(cpuOnly)
        if (Instant.now().isAfter(this.lastPerformanceSent.plusMillis(60000L)) || onQuit) {
            this.lastPerformanceSent = Instant.now()
            val validCpuItems = this.cpuLoadHistory.getItems().filter { !it.isNaN() }
            val runtimeLine = strings[142] + helpers.formatNumber(validCpuItems.average()) + strings[40] + strings[112] +
                helpers.formatNumber(this.osBean.getProcessCpuTime() / 1E9) + strings[110] + this.osBean.getSystemLoadAverage()
            Logger.info(runtimeLine)
            val heapSummary = FileUtils.formatSize(this.heapHistory.getItems().map { it.getUsed() }.average())
            val nonHeapSummary = FileUtils.formatSize(this.nonHeapHistory.getItems().map { it.getUsed() }.average())
            val memoryLine = strings[70] + heapSummary + strings[143] + strings[3] + nonHeapSummary + '.'
            Logger.info(memoryLine)
            if (this.heapHistory.getItems().isNotEmpty() && this.heapHistory.getItems().isNotEmpty()) {
                // The limit lines use the max value of item 0 of each history.
                val heapMaxFormatted = FileUtils.formatSize(this.heapHistory.getItems().get(0).getMax().toDouble())
                val nonHeapMaxFormatted = FileUtils.formatSize(this.nonHeapHistory.getItems().get(0).getMax().toDouble())
                val limitsLine = strings[62] + heapMaxFormatted + strings[143] + strings[158] + nonHeapMaxFormatted + '.'
                Logger.info(limitsLine)
            }
            // On quit, the uptime is logged both formatted and as day, hour, minute and second
            // parts; 90,061 seconds, for example, gives 1, 1, 1 and 1. A quit event and a final
            // performance snapshot follow, and that snapshot flushes the buffer.
            if (onQuit) {
                val duration = Duration.between(this.startTime, Instant.now())
                val durationFormatted = helpers.formatDuration(duration)
                val durationLine = "${duration.toDays()}${strings[98]}${duration.toHoursPart()}${strings[111]}" +
                    "${duration.toMinutesPart()}${strings[140]}${duration.toSecondsPart()}${strings[137]}"
                val finalMsg = strings[51] + durationFormatted + strings[160] + durationLine + ')'
                Logger.info(finalMsg)
                this.sendEvent(ProcessInfo.PERFORMANCE_GROUP.id, strings[79], JsonHelpers.fromPairs())
                this.sendPerformance()
            }
        }
    }

    /**
     * CPU load is sampled on every call, while heap and non-heap usage are skipped when cpuOnly is
     * true.
     */
    private fun sampleMemory(cpuOnly: Boolean = false) {
        this.cpuLoadHistory.addLimited(this.osBean.getSystemCpuLoad())
        if (cpuOnly) return

        val heapUsage = this.memoryBean.getHeapMemoryUsage()
        if (heapUsage != null) {
            this.heapHistory.addLimited(heapUsage)
        }
        val nonHeapUsage = this.memoryBean.getNonHeapMemoryUsage()
        if (nonHeapUsage != null) {
            this.nonHeapHistory.addLimited(nonHeapUsage)
        }
    }

    /**
     * The CPU average skips NaN and -1.0 samples. Process CPU time is converted from nanoseconds
     * to seconds, so 2,500,000,000 becomes 2.5, and it is omitted when the bean reports -1. Memory
     * averages use used bytes in raw form. Each max is taken from the first sample whose max is
     * not -1, the value MemoryUsage gives for an undefined maximum.
     */
    private fun sendPerformance() {
        val processCpuTime = this.osBean.getProcessCpuTime()
        val cpuFields = buildJsonObject {
            val cpuList = cpuLoadHistory.getItems().filter { !it.isNaN() && it != -1.0 }
            put(strings[132], helpers.formatNumber(cpuList.average()) + '%')
            if (processCpuTime != -1L) {
                put(strings[54], helpers.formatNumber(processCpuTime / 1E9))
            }
        }
        this.sendEvent(ProcessInfo.PERFORMANCE_GROUP.id, strings[10], cpuFields)
        val memoryFields = buildJsonObject {
            val heapUsedValues = heapHistory.getItems().map { it.getUsed() }
            put(strings[135], FileUtils.formatSize(heapUsedValues.average(), humanReadable = false))
            val nonHeapUsedValues = nonHeapHistory.getItems().map { it.getUsed() }
            put(strings[109], FileUtils.formatSize(nonHeapUsedValues.average(), humanReadable = false))
            val validHeapMax = heapHistory.getItems().map { it.getMax() }.firstOrNull { it != -1L }
            if (validHeapMax != null) {
                put(strings[108], FileUtils.formatSize(validHeapMax.toDouble(), humanReadable = false))
            }
            val validNonHeapMax = nonHeapHistory.getItems().map { it.getMax() }.firstOrNull { it != -1L }
            if (validNonHeapMax != null) {
                put(strings[123], FileUtils.formatSize(validNonHeapMax.toDouble(), humanReadable = false))
            }
        }
        this.sendEvent(ProcessInfo.PERFORMANCE_GROUP.id, strings[44], memoryFields)
        // Flushing here writes performance events to disk at once instead of after the one-minute
        // delay.
        this.flushEvents()
    }

    fun getEnvironmentDir(): String {
        val envDir = this.dataDirPath
        return envDir
    }

    /**
     * The daily run repeats start: a performance snapshot followed by a config refresh.
     */
    private fun dailyTask() {
        this.start()
    }

    private fun hourlyTask() {
        this.sendPerformance()
    }

    private fun fiveMinuteTask() {
        this.sampleMemory()
    }

    private fun startHourlyTask() {
        val task = object : TimerTask() {
            override fun run() {
                this@MetricsReporter.hourlyTask()
            }
        }
        // Fixed-delay schedule: the first run is one hour after enabling, and each later run
        // follows one hour after the previous one.
        this.hourlyTimer.schedule(task, 3600000L, 3600000L)
    }

    private fun startFiveMinuteTask() {
        val task = object : TimerTask() {
            override fun run() {
                this@MetricsReporter.fiveMinuteTask()
            }
        }
        // Fixed-rate schedule that samples memory every 300,000 ms, five minutes, starting five
        // minutes after enabling.
        this.fiveMinuteTimer.scheduleAtFixedRate(task, 300000L, 300000L)
    }

    private fun startDailyTask() {
        val task = object : TimerTask() {
            override fun run() {
                this@MetricsReporter.dailyTask()
            }
        }
        // The first daily run comes 15,000 ms after enabling, and later runs follow every
        // 86,400,000 ms at a fixed rate.
        this.dailyTimer.scheduleAtFixedRate(task, 15000L, 86400000L)
    }
}
