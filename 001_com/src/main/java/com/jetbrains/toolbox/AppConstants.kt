/*
 * Records telemetry events and states, filters each one against per-group whitelist rules, and
 * buffers the survivors as JSON lines that are appended to a cache file. Daemon timers drive the
 * rest: a deferred flush moves buffered lines to disk, a five-minute task uploads the cache file
 * in batches, a daily task refreshes the sampling feed and rules, and an hourly task reports CPU
 * and memory figures. `setEnabled` starts and stops this machinery. `enqueue` and `sendMetrics`
 * check `enabled`, so calls made while it is off are dropped. Three locks keep the pending buffer,
 * the cache file, the last-payload file and the enable state consistent across timer threads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildInfo
import com.jetbrains.toolbox.serialization.EventMessage
import com.jetbrains.toolbox.serialization.ItemList2
import com.jetbrains.toolbox.serialization.JsonMessage
import com.jetbrains.toolbox.serialization.LaunchRecord
import com.jetbrains.toolbox.serialization.LocalEntry
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.ServiceConfig
import com.jetbrains.toolbox.serialization.ShellLaunchersKey
import com.jetbrains.toolbox.serialization.StateMessage
import com.jetbrains.toolbox.serialization.StringPair
import com.jetbrains.toolbox.serialization.ToolSettings
import com.sun.management.OperatingSystemMXBean
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.time.Duration
import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.absoluteValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * `clientId` identifies this client in uploaded batches and decides sampling. `cacheDirPath` names
 * the file that buffers records between uploads, and `stateDirPath` names the file that receives
 * the last uploaded payload.
 */
class AppConstants(
    clientId: String,
    cacheDirPath: String,
    stateDirPath: String,
    private val guard: RefreshManager,
    private val settingsManager: SettingsManager,
    private val storage: Storage,
) {

    /**
     * Holds the string table shared by every instance, plus a per-load random name.
     */
    companion object {

        // Table of 161 entries, unpacked once from the packed segments
        private val strings: Array<String> = decodeStrings()

        /**
         * Takes characters 24 to 35 of a random UUID's 36-character text form, which is its last
         * group of 12 hex digits, so the value differs on each class load.
         */
        val appName: String = UUID.randomUUID().toString().substring(24, 36)

        // Every segment after the first of a block is prefixed by its length character
        private fun decodeStrings(): Array<String> {
            val table = Array(161) { "" }
            var count = 0
            var blob = ""
            var key = 54
            var segment = 16
            var pos = 0
            var second = false
            while (true) {
                // Decodes the current segment into the next table slot before the cursor moves
                // past it.
                table[count++] = decode(key, toChars(blob.substring(pos, pos + segment)))
                pos += segment
                if (pos < blob.length) {
                    segment = blob[pos].code
                    pos++
                    continue
                }
                // Only the second exhaustion ends the loop; the first one switches to the second
                // pass's key, text and starting length.
                if (second) {
                    break
                }
                blob = ""
                segment = 8
                pos = 0
                key = 120
                second = true
            }
            return table
        }

        /**
         * Copies the segment into a mutable array. A one-character segment gets an extra XOR with
         * 0x21 before the main decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the pass key combined with a mask picked by index modulo 7, so
         * the mask repeats every seven characters. The result is interned, so equal entries share
         * one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 89
                    2 -> 23
                    3 -> 47
                    4 -> 109
                    5 -> 78
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Holds the client id. It is sent in each uploaded batch and hashed by `sampleEligible`.
     */
    private val osPrefixHolder: String = clientId
    /**
     * Holds the cache file path. `getEnvironmentFlag` returns it and `cacheFile` is built from it.
     */
    private val userAgentHolder: String = cacheDirPath
    /**
     * Holds the path of the file that receives the last uploaded payload.
     */
    private val configHolder: String = stateDirPath
    /**
     * A daemon timer, so it does not keep the JVM alive, that runs the deferred write of
     * `pendingLines`. `deleteState` cancels it after writing.
     */
    private var refreshTimer: Timer = Timer(strings[16], true)
    private val cacheFile: File = File(userAgentHolder)
    private val stateFile: File = File(configHolder)
    /**
     * Gates `enqueue` and `sendMetrics`, and changes only inside `setEnabled` under `fileLock`.
     */
    private var enabled: Boolean = false
    /**
     * Makes `sendCounters` emit its start records only once per instance.
     */
    private var started: Boolean = false
    /**
     * Filled from the feed file. `sendMetrics` uses it as the upload address.
     */
    private var sessionId: String = ""
    /**
     * Maps a group name to its rules. `record` rejects any event whose group is missing here.
     */
    private var rulesByGroup: Map<String, EventMessage> = emptyMap()
    /**
     * Default rules combined with each group's rules when filtering.
     */
    private var rulesMessage: EventMessage = EventMessage()
    /**
     * True only when this client is sampled in and a session id exists. The five-minute upload
     * task skips its work while it is false.
     */
    private var fileLoaded = false
    private val heartbeatTimer: Timer = Timer(strings[32], true)
    private val flushTimer: Timer = Timer(strings[144], true)
    private var lastRefresh: Instant = Instant.EPOCH
    private val statsTimer: Timer = Timer(strings[130], true)
    /**
     * Each of these starts at the epoch, so `isExpired` passes on the first call and the first
     * report goes out at once.
     */
    private var lastFeedSent: Instant = Instant.EPOCH
    /**
     * Absolute install paths already reported since the last daily dump; it stops the same tool
     * being reported twice.
     */
    private var sentKeys: MutableSet<String> = LinkedHashSet()
    private var lastProjectSent: Instant = Instant.EPOCH
    private var lastPerfSent: Instant = Instant.EPOCH
    private val startedAt: Instant = Instant.now()
    /**
     * Serialized records waiting to be appended to the cache file, guarded by `pendingLock`.
     */
    private var pendingLines: String = ""
    /**
     * Serializes writes to the last-payload file.
     */
    private val writeLock: ReentrantLock = ReentrantLock()
    /**
     * Guards `pendingLines` and the content of the cache file, so appends, truncation and
     * buffering do not interleave.
     */
    private val pendingLock: ReentrantLock = ReentrantLock()
    /**
     * Serializes `setEnabled` and `shutdown`, so turning telemetry off cannot race the final
     * upload.
     */
    private val fileLock: ReentrantLock = ReentrantLock()
    /**
     * CPU load samples capped at 200. The memory lists below use the default capacity of
     * `BoundedList`.
     */
    private val cpuSamples: BoundedList<Double> = BoundedList(200)
    private val heapSamples: BoundedList<MemoryUsage> = BoundedList()
    private val nonHeapSamples: BoundedList<MemoryUsage> = BoundedList()
    /**
     * Cast to the `com.sun.management` interface, which provides `processCpuTime` and
     * `systemCpuLoad`.
     */
    private val osBean: OperatingSystemMXBean =
        (ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean)
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * Content hash of the rules bytes now in use. `parseUserFile` compares against it to skip
     * reparsing an identical download.
     */
    private var fileHash = 0

    /**
     * Applies the saved enable setting first, then loads the bundled rules resource. A failure is
     * only logged, which leaves the rules empty, so `record` rejects every event until
     * `parseUserFile` loads rules.
     */
    init {
        try {
            setEnabled(settingsManager.getSnapshot().getAppInfo().getCustomName())
            val bytes = this.javaClass.getResourceAsStream(strings[2]).readAllBytes()
            val parse = ObfuscatedStrings.parseWhitelist(bytes)
            rulesByGroup = ObfuscatedStrings.buildRuleMap(parse)
            rulesMessage = parse.getDefaults() ?: EventMessage()
            this.fileHash = bytes.contentHashCode()
        } catch (th0: Throwable) {
            Logger.c(strings[69])
        }
    }

    /**
     * Number of records per uploaded batch.
     */
    private val maxLines: Int = 200

    /**
     * Reports performance every hour, with the first report one hour after start.
     */
    private fun startHeartbeat() {
        heartbeatTimer.schedule(object : TimerTask() {
            override fun run() {
                sendPerformance()
            }
        }, 1000 * 3600L, 1000 * 3600L)
    }

    /**
     * Every five minutes, starting after the first five, hands an upload of the cache file to
     * `Guard.launch`, but only while `fileLoaded` is true. `buildSnapshot` returns null when there
     * is nothing to send.
     */
    private fun startFlush() {
        flushTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Guard.launch {
                    if (fileLoaded) {
                        buildSnapshot()?.let { sendMetrics(it) }
                    }
                }
            }
        }, 1000 * 60L * 5L, 1000 * 60L * 5L)
    }

    /**
     * When `Settings.current.isEnabled()` holds, checks the version string against the OS-details
     * group's rules. If the only rule it breaks is the version field itself, it is replaced with a
     * fixed table string; otherwise it is returned unchanged.
     */
    private fun versionOrOverride(version: String): String {
        if (!Settings.current.isEnabled()) {
            return version
        }
        val rules =
            ObfuscatedStrings.rulesFor(rulesByGroup[TelemetryCategory.OS_DETAILS_GROUP.getId()], rulesMessage)
        val map = JsonFactory.jsonObjectOf(strings[106] to version)
        val violatedRules = ObfuscatedStrings.findViolatedRules(rules, map)
        return if (violatedRules == listOf(strings[106])) strings[132] else version
    }

    /**
     * Refreshes the feed and rules 15 seconds after start and then once every 24 hours.
     */
    private fun startStats() {
        statsTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Guard.launch { parseFeedFile() }
            }
        }, 1000 * 15L, 1000 * 60L * 60L * 24L)
    }

    /**
     * Turning on from off creates the cache file if it is missing, queues the start records and
     * schedules all three periodic timers. Setting true while already on does nothing more. Any
     * call with false truncates the cache file and cancels the periodic timers.
     */
    fun setEnabled(value: Boolean) {
        fileLock.lock()
        try {
            if (!enabled && value) {
                if (!cacheFile.exists()) {
                    val parentFile = cacheFile.parentFile
                    if (!parentFile.mkdir() || !cacheFile.createNewFile()) {
                        Logger.c(strings[137])
                    }
                }
                // Must be set before `sendInitialEvents`, because `enqueue` drops records while
                // `enabled` is false.
                enabled = true
                sendInitialEvents()
                startFlush()
                startStats()
                startHeartbeat()
            }
            // Also covers the true-to-false path; the off-to-on path has already set this.
            enabled = value
            if (!enabled) {
                flushFile()
                flushTimer.cancel()
                statsTimer.cancel()
                heartbeatTimer.cancel()
            }
        } finally {
            fileLock.unlock()
        }
    }

    /**
     * Returns the event, possibly with fields stripped, when its group is known and its payload
     * type is allowed. It returns null and logs why when the group is unknown or the type is not
     * allowed. `ignore` only prefixes the log lines.
     */
    fun record(event: LaunchRecord, ignore: String = strings[65]): LaunchRecord? {
        val group = event.getGroup().getName()
        if (rulesByGroup.containsKey(group)) {
            val whitelist = ObfuscatedStrings.rulesFor(rulesByGroup[group], rulesMessage)
            val type = event.getPayload().getName()
            if (ObfuscatedStrings.isAllowed(whitelist, type)) {
                // Each rule broken by a payload field removes that field but keeps the event.
                for ((two, three) in ObfuscatedStrings.findViolatedRules(whitelist, event.getPayload().getData())) {
                    Logger.info(ignore + strings[36] + two + strings[83] + three + strings[23] + group + strings[27] + type + "'")

                    // Rebuilds the data from the current payload on each pass, so removals add up.
                    // For example, data {a, b, c} with violations on a and c ends as {b}.
                    val data = event.getPayload().getData().filter { it.key != two }
                    event.getPayload().setData(JsonFactory.fromMap(data))
                }
                return event
            } else {
                Logger.info(ignore + strings[80] + group + strings[70] + type + strings[7])
            }
        } else {
            Logger.info(ignore + strings[52] + group + strings[14] + rulesByGroup.keys.joinToString() + ")")
        }
        return null
    }

    /**
     * Reads every non-empty line of the cache file and decodes it as a record. Each record is
     * re-run through `record`, so rules loaded after it was written still apply. A line that fails
     * to parse is logged and skipped rather than aborting the read.
     */
    fun loadState(): List<LaunchRecord> {
        val records: MutableList<LaunchRecord> = ArrayList()
        val lines = cacheFile.readLines()
        for (line in lines) {
            if (line.isNotEmpty()) {
                try {
                    val asJsonObject = JsonParser.parse(line)
                    val json = ShellLaunchersKey.json()
                    val event = json.decodeFromJsonElement(LaunchRecord.serializer(), asJsonObject)
                    record(event, strings[78])?.let { records.add(it) }
                } catch (th0: Throwable) {
                    Logger.error(th0, strings[38] + line + " " + th0.message)
                }
            }
        }
        return records
    }

    /**
     * Despite its name, appends the buffered lines to the cache file, clears the buffer and
     * cancels the deferred-write timer. It does nothing when the buffer is empty.
     */
    fun deleteState() {
        pendingLock.lock()
        try {
            if (pendingLines.isEmpty()) {
                return
            }
            cacheFile.appendText(pendingLines)
            pendingLines = ""
            refreshTimer.cancel()
        } finally {
            pendingLock.unlock()
        }
    }

    /**
     * Overwrites the last-payload file with the formatted JSON of the latest upload.
     */
    private fun writeLines(metrics: JsonObject) {
        writeLock.lock()
        try {
            stateFile.writeText(JsonParser.format(metrics))
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Wraps the payload in a record keyed by group and version. Only a record that passes `record`
     * is queued.
     */
    fun event(group: String, event: String, data: JsonObject = JsonFactory.emptyObject(), version: String = "") {
        val rec = LaunchRecord(StringPair(group, version), JsonMessage(event, data))
        record(rec, strings[65])?.let { enqueue(it) }
    }

    /**
     * Same path as `event`, but the payload is a state message instead of an event message.
     */
    fun state(group: String, state: String, data: JsonObject = JsonFactory.emptyObject(), version: String = "") {
        val rec = LaunchRecord(
            StringPair(group, version),
            StateMessage(state, data)
        )
        record(rec, strings[65])?.let { enqueue(it) }
    }

    /**
     * Truncates the cache file under `pendingLock`, so it cannot interleave with an append from
     * `deleteState`.
     */
    private fun flushFile() {
        if (cacheFile.exists()) {
            pendingLock.lock()
            try {
                cacheFile.writeText("")
            } finally {
                pendingLock.unlock()
            }
        }
    }

    /**
     * `sendPerformance` queues the final figures and writes pending lines to disk first, so the
     * upload launched next, if enabled, includes them.
     */
    fun shutdown() {
        sendPerformance()

        fileLock.lock()
        try {
            if (enabled) {
                Guard.launch {
                    buildSnapshot()?.let { sendMetrics(it) }
                }
            }
        } finally {
            fileLock.unlock()
        }
    }

    /**
     * Each tracked setting is reported only when it differs between old and new, or for all of
     * them when `forced` is set. Values are reduced to booleans or to bare change markers, never
     * sent as raw settings.
     */
    fun onSettingsChanged(newSettings: ShellLaunchersKey, oldSettings: ShellLaunchersKey, forced: Boolean = false) {
        if (forced || oldSettings.getUpdates().isAutomatic() != newSettings.getUpdates().isAutomatic()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[64], strings[44],
                newSettings.getUpdates().isAutomatic()
            )
        }
        if (forced || oldSettings.getStartup().isEnabled() != newSettings.getStartup().isEnabled()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[95],
                newSettings.getStartup().isEnabled()
            )
        }
        if (forced || oldSettings.getProxy().getHost() != newSettings.getProxy().getHost()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[105],
                newSettings.getProxy().getHost().length > 0
            )
        }
        // For example, a keep-versions count going from 1 to 3 reports true, and going from 3 to 1
        // reports false.
        if (forced || newSettings.getKeepVersionsCount() != oldSettings.getKeepVersionsCount()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[66],
                newSettings.getKeepVersionsCount() > 1
            )
        }
        if (forced || oldSettings.isBackgroundMode() != newSettings.isBackgroundMode()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[158],
                newSettings.isBackgroundMode()
            )
        }
        if (forced || oldSettings.getNotifications().isEnabled() != newSettings.getNotifications().isEnabled()) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[126],
                newSettings.getNotifications().isEnabled()
            )
        }
        val location = newSettings.getInstallLocation()
        if (forced || oldSettings.getInstallLocation() != location) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[109], strings[101],
                location.isNotEmpty() && location != DefaultPaths.current.getInstallLocation()
            )
        }
        // For proxy type, proxy auth and shell scripts, only a state with empty data is sent,
        // marking that they changed.
        if (forced || oldSettings.getProxy().getType() != newSettings.getProxy().getType()) {
            state(TelemetryCategory.SETTINGS_GROUP.getId(), strings[86], JsonFactory.jsonObjectOf())
        }
        if (forced || oldSettings.getProxy().getAuthType() != newSettings.getProxy().getAuthType()) {
            state(TelemetryCategory.SETTINGS_GROUP.getId(), strings[24], JsonFactory.jsonObjectOf())
        }
        if (forced || oldSettings.getShellScripts().isEnabled() != newSettings.getShellScripts().isEnabled()) {
            state(TelemetryCategory.SETTINGS_GROUP.getId(), strings[149], JsonFactory.jsonObjectOf())
        }
        // Sent only on forced reports: whether an account id is present, as the text "true" or
        // "false".
        if (forced) {
            state(
                TelemetryCategory.USER_STATES_GROUP.getId(), strings[142],
                JsonFactory.jsonObjectOf(strings[46] to (newSettings.getAccount().getId().length > 0).toString())
            )
        }
    }

    /**
     * With no previous storage, as on the first call, the state is always reported.
     */
    fun onStorageChanged(newStorage: StorageInfo, oldStorage: StorageInfo? = null) {
        if (oldStorage == null || oldStorage.getLocation() != newStorage.getLocation()) {
            state(TelemetryCategory.UI_STATES_GROUP.getId(), strings[150], JsonFactory.jsonObjectOf())
        }
    }

    /**
     * A full dump happens at most once per 24 hours, and only for a non-empty list. Between dumps,
     * `reportTools` still reports installs it has not seen. The timestamp is updated after both
     * calls, so both see the same `shouldDump`.
     */
    fun reportLocalEntries(localEntries: List<LocalEntry>) {
        val shouldDump = isExpired(lastFeedSent) && localEntries.isNotEmpty()
        reportTools(localEntries, shouldDump)
        reportToolCounts(localEntries, shouldDump)
        if (shouldDump) {
            lastFeedSent = Instant.now()
        }
    }

    /**
     * Clearing `sentKeys` on a dump makes every entry report again, so the three counters cover
     * all entries. Between dumps the counters are still computed but not sent.
     */
    private fun reportTools(localEntries: List<LocalEntry>, shouldDump: Boolean) {
        if (shouldDump) {
            sentKeys.clear()
        }
        var withLicense = 0
        var withCustomPath = 0
        var matchingBuilds = 0
        for (entry in localEntries) {
            val absolutePath = entry.getInstallation().getDirectory().absolutePath
            if (!sentKeys.contains(absolutePath)) {
                val product = entry.getProduct()
                val status = entry.getStatus()
                val settings = entry.getSettings() ?: ToolSettings()
                val build = settings.getChannel().getBuild()
                // A missing license or an empty license key counts as absent.
                val licenseState = if (status.getLicense()?.getKey().isNullOrEmpty()) {
                    strings[60]
                } else {
                    withLicense++
                    strings[61]
                }
                val customPathState = if (settings.getCustomPath().isNullOrEmpty()) {
                    strings[60]
                } else {
                    withCustomPath++
                    strings[61]
                }
                // Counts builds matched by this fixed-type, priority-10000 build descriptor.
                if (BuildInfo(type = strings[125], priority = 10000).matches(build)) {
                    matchingBuilds++
                }
                val data = buildJsonObject {
                    put(strings[81], product.getCode())
                    put(strings[128], product.getName())
                    put(strings[62], settings.getChannel().getChannelInfo()?.getName() ?: strings[60])
                    put(strings[134], if (settings.isAutoUpdate()) strings[141] else strings[22])
                    put(strings[135], licenseState)
                    put(strings[140], customPathState)
                    put(strings[113], if (entry.isManaged()) strings[53] else strings[114])
                    // The build channel is sent only for unmanaged entries.
                    if (!entry.isManaged()) {
                        put(strings[151], build.getChannel().toLowerCase())
                    }
                    if (status.getLicense()?.getType() != null) {
                        put(strings[90], status.getLicense()?.getType())
                    }
                }
                state(TelemetryCategory.COMMON_STATES_GROUP.getId(), strings[138], data)
                // Recorded after sending, so a later non-dump call skips this directory.
                sentKeys.add(absolutePath)
            }
        }
        // `reportSetting` attaches the count only when it is above zero.
        if (shouldDump) {
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[10], strings[6],
                withLicense > 0, withLicense
            )
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[43], strings[40],
                withCustomPath > 0, withCustomPath
            )
            reportSetting(
                TelemetryCategory.SETTINGS_GROUP.getId(), strings[43], strings[51],
                matchingBuilds > 0, matchingBuilds
            )
        }
    }

    /**
     * Puts each entry in exactly one bucket, with managed taking precedence. A managed entry that
     * is also outdated counts as managed.
     */
    private fun reportToolCounts(localEntries: List<LocalEntry>, shouldDump: Boolean) {
        if (!shouldDump) {
            return
        }
        var regular = 0
        var managed = 0
        var outdated = 0
        for (entry in localEntries) {
            if (entry.isManaged()) {
                managed++
            } else if (entry.isOutdated()) {
                outdated++
            } else {
                regular++
            }
        }
        val data = JsonFactory.jsonObjectOf(
            strings[18] to regular.toString(),
            strings[108] to managed.toString(),
            strings[55] to outdated.toString()
        )
        state(TelemetryCategory.COMMON_STATES_GROUP.getId(), strings[91], data)
    }

    /**
     * At most once per 24 hours, and only for a non-empty list, sends the project total, pinned
     * count, configured folder count and count with a description.
     */
    fun reportProjects(projectEntries: List<ProjectEntry>) {
        if (isExpired(lastProjectSent) && projectEntries.isNotEmpty()) {
            state(
                TelemetryCategory.COMMON_STATES_GROUP.getId(), strings[20], JsonFactory.jsonObjectOf(
                    strings[139] to projectEntries.size.toString(),
                    strings[85] to projectEntries.count { it.getDetails().isPinned() }.toString(),
                    strings[103] to settingsManager.getSnapshot().getProjectFolders().size.toString(),
                    strings[0] to projectEntries.count { it.getDetails().getDescription().isNotEmpty() }.toString()
                )
            )
            lastProjectSent = Instant.now()
        }
    }

    /**
     * Sends the field name and an on/off marker. The amount is added only when the state is true
     * and an amount is given: (true, 3) adds "3", while (false, 0) adds nothing.
     */
    fun reportSetting(group: String, event: String, field: String, state: Boolean, amount: Int? = null) {
        val data = buildJsonObject {
            put(strings[50], field)
            put(strings[33], JsonFactory.primitive(if (state) strings[47] else strings[148]))
            if (state && amount != null) {
                put(strings[124], amount.toString())
            }
        }
        this.state(group, event, data)
    }

    /**
     * True once more than 86,400,000 ms (24 hours) have passed since `time`.
     */
    private fun isExpired(time: Instant): Boolean {
        return Instant.now().isAfter(time.plusMillis(86400000L))
    }

    /**
     * Queues directly, skipping the whitelist filter in `record`. `enqueue` still drops it while
     * disabled.
     */
    private fun onStarted(group: String, event: String) {
        val rec = LaunchRecord(StringPair(group, ""), StateMessage(event))
        enqueue(rec)
    }

    /**
     * Serializes the record as one JSON line into the buffer. The first record after a write
     * schedules a single write 60 seconds later, and later records join the same buffer until
     * then.
     */
    private fun enqueue(event: LaunchRecord) {
        if (!enabled) {
            return
        }
        pendingLock.lock()
        try {
            val json = ShellLaunchersKey.json().encodeToString(LaunchRecord.serializer(), event)
            pendingLines += json + "\n"
            if (!pendingFlushScheduled.get()) {
                refreshTimer.schedule(object : TimerTask() {
                    override fun run() {
                        deleteState()
                        pendingFlushScheduled.set(false)
                    }
                }, 60_000L)
                pendingFlushScheduled.set(true)
            }
        } finally {
            pendingLock.unlock()
        }
    }

    /**
     * Downloads the address through `HttpDownloader` with a cap of 1,048,576 bytes (1 MiB) under a
     * hidden progress task. The task is finished once the fetch returns.
     */
    internal suspend fun fetchBuildInfo(f: String): Pair<ProxyResult, ByteArray> {
        val http = HttpDownloader(settingsManager)
        val task = guard.startTask(strings[75], ProgressMode.HIDDEN)
        val payload = http.fetchAndWait(f, null, 1048576L, task)
        task.finish()
        return payload
    }

    /**
     * Fetches the feed and clears `fileLoaded` on a failed fetch. The XML parser is built after
     * setting the JAXP external-DTD and external-schema access attributes.
     */
    internal suspend fun parseFeedFile() {
        val file = fetchBuildInfo(strings[119])
        val body = file.first
        val bytes = file.second
        if (body is FailureDetails) {
            Logger.c(strings[34] + body.getReason())
            fileLoaded = false
            return
        }
        val dbBuilderFactory = DocumentBuilderFactory.newInstance()
        dbBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        dbBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        val dBuilder = dbBuilderFactory.newDocumentBuilder()
        try {
            val parsed = ByteArrayInputStream(bytes).use { inputStream ->
                dBuilder.parse(inputStream)
            }
            // Only the first matching element is used. It supplies the session id, the sampling
            // percent and the base address for the rules download, and the method returns right
            // after handling it.
            val nodes = parsed.getElementsByTagName(strings[154])
            for (i in 0..nodes.length) {
                val node = nodes.item(i)
                if (node is Element) {
                    sessionId = node.getAttribute(strings[117])
                    // A non-numeric percent throws, which the catch below turns into `fileLoaded =
                    // false`.
                    val percent = node.getAttribute(strings[1]).toInt()
                    fileLoaded = sampleEligible(percent) && sessionId.isNotEmpty()
                    val url = node.getAttribute(strings[76])
                    parseUserFile(url + strings[99])
                    return
                }
            }
        } catch (ex: Throwable) {
            Logger.error(ex, strings[35] + (ex.message ?: strings[29]))
            fileLoaded = false
        }
    }

    /**
     * Clears `fileLoaded` when the download fails. Otherwise it replaces the rules only when the
     * content hash differs from `fileHash`. If parsing throws, the error is logged and the
     * previous rules stay in place.
     */
    internal suspend fun parseUserFile(f: String) {
        val dataTime = fetchBuildInfo(f)
        val body = dataTime.first
        if (body is FailureDetails) {
            Logger.c(strings[48] + body.getReason())
            fileLoaded = false
            return
        }
        try {
            if (fileHash != dataTime.second.contentHashCode()) {
                val parse = ObfuscatedStrings.parseWhitelist(dataTime.second)
                rulesByGroup = ObfuscatedStrings.buildRuleMap(parse)
                val rulesMessage = parse.getDefaults()
                this.rulesMessage = rulesMessage ?: EventMessage()
                fileHash = dataTime.second.contentHashCode()
            }
        } catch (th: Throwable) {
            Logger.error(th, strings[100] + (th.message ?: strings[155]))
        }
    }

    /**
     * Reads and re-filters the cache file, then splits the records into batches of at most
     * `maxLines`. Returns null when no records survive.
     */
    private fun buildSnapshot(): ServiceConfig? {
        val records =
            loadState()
        if (records.isEmpty()) {
            return null
        }
        val batches: MutableList<ItemList2> = ArrayList()
        // For example, 450 records make batches [0,200), [200,400) and [400,450).
        for (i in records.indices step maxLines) {
            val maxWith = (i + maxLines).coerceAtMost(records.size)
            val chunk = records.subList(i, maxWith)
            if (chunk.isNotEmpty()) {
                batches.add(ItemList2(chunk))
            }
        }
        return if (batches.isEmpty()) {
            null
        } else {
            // Two fixed table strings, the client id and the batches form the upload body.
            ServiceConfig(
                strings[37],
                strings[104],
                osPrefixHolder,
                batches,
            )
        }
    }

    /**
     * Posts the batches to `sessionId` with a 1 MiB response cap. On failure, any response body is
     * logged. Either way, the payload goes to the last-payload file and the cache file is
     * truncated, so those records are not sent again.
     */
    internal suspend fun sendMetrics(metrics: ServiceConfig) {
        if (!enabled) {
            return
        }
        val http = HttpDownloader(settingsManager)
        val task = guard.startTask(strings[15], ProgressMode.HIDDEN)
        val json = JsonFactory.asObject(
            ShellLaunchersKey.json().encodeToJsonElement(ServiceConfig.serializer(), metrics)
        )
        val file = http.fetchAndWait(sessionId, null, 1048576L, task, json)
        task.finish()
        val body = file.first
        if (body is FailureDetails) {
            if (file.second.isNotEmpty()) {
                val msg = strings[98] + String(file.second, Charsets.UTF_8)
                Logger.c(msg)
            }
        }
        writeLines(json)
        flushFile()
    }

    /**
     * Deterministic for a given client id. For example, a hash of -1234 gives bucket 34, which is
     * eligible at 50 percent but not at 30. Zero percent is always false.
     */
    private fun sampleEligible(percent: Int): Boolean {
        if (percent == 0) {
            return false
        }
        return osPrefixHolder.hashCode().absoluteValue % 100 < percent
    }

    /**
     * On the first call only, queues one start record per counter group and one per state group,
     * each with its own marker.
     */
    fun sendCounters(counters: List<String>, states: List<String>) {
        if (!started) {
            for (s in counters) {
                onStarted(s, strings[147])
            }
            for (state in states) {
                onStarted(state, strings[89])
            }
            started = true
        }
    }

    /**
     * Queues one start record for every `EventGroup` and every `TelemetryCategory` value,
     * bypassing the rule filter.
     */
    private fun sendInitialEvents() {
        for (app in EventGroup.values()) {
            onStarted(app.getId(), strings[145])
        }
        for (os in TelemetryCategory.values()) {
            onStarted(os.getId(), strings[26])
        }
    }

    /**
     * Samples on every call but logs at most once per minute, unless `onQuit` forces it. On quit
     * it also logs uptime, emits a quit event and sends final performance figures.
     */
    fun collectOsDetails(cpuOnly: Boolean, onQuit: Boolean) {
        sampleMemory(cpuOnly)
        if (Instant.now().isAfter(lastPerfSent.plusMillis(60_000L))
            || onQuit
        ) {
            lastPerfSent = Instant.now()
            // Sums rather than averages the retained samples, skipping NaN readings.
            val cpu = cpuSamples.items().filter { !it.isNaN() }.sum()
            Logger.info(
                strings[156] + ObfuscatedStrings.formatNumber(cpu) + strings[54] + strings[30] +
                    ObfuscatedStrings.formatNumber(osBean.processCpuTime / 1E09) + strings[8] +
                    osBean.systemLoadAverage
            )
            Logger.info(
                strings[97] + FileUtils2.formatBytes(heapSamples.items().map { it.used }.sum()) +
                    strings[71] + strings[157] +
                    FileUtils2.formatBytes(nonHeapSamples.items().map { it.used }.sum()) + '.'
            )
            if (heapSamples.items().isNotEmpty() && heapSamples.items().isNotEmpty()) {
                Logger.info(
                    strings[136] + FileUtils2.formatBytes(heapSamples.items()[0].max) + strings[71] +
                        strings[111] + FileUtils2.formatBytes(nonHeapSamples.items()[0].max) + '.'
                )
            }
            if (onQuit) {
                val timeNow = Instant.now()
                // The parts are days plus the hour, minute and second remainders. For example, 26
                // h 3 m 4 s gives 1 day, 2 h, 3 m, 4 s.
                val duration = Duration.between(startedAt, timeNow)
                val elapsed = ObfuscatedStrings.describeDuration(duration)
                val parts = "" + duration.toDays() + strings[153] + duration.toHoursPart() + strings[5] +
                    duration.toMinutesPart() + strings[4] + duration.toSecondsPart() + strings[115]
                Logger.info(strings[59] + elapsed + strings[13] + parts + ")")
                event(EventGroup.PERFORMANCE_GROUP.getId(), strings[58], JsonFactory.jsonObjectOf())
                sendPerformance()
            }
        }
    }

    /**
     * With `cpuOnly`, only the CPU load is sampled and the memory lists are left unchanged.
     */
    private fun sampleMemory(cpuOnly: Boolean = false) {
        cpuSamples.add(osBean.systemCpuLoad)
        if (cpuOnly) {
            return
        }
        val heapUsage = memoryBean.heapMemoryUsage
        heapUsage?.let { heapSamples.add(it) }
        val nonHeap = memoryBean.nonHeapMemoryUsage
        nonHeap?.let { nonHeapSamples.add(it) }
    }

    /**
     * Skips CPU samples that are NaN or -1, and omits process CPU time when the bean reports -1.
     * Nanoseconds become seconds, so 2,500,000,000 becomes 2.5. Each maximum comes from the first
     * sample whose max is defined.
     */
    private fun sendPerformance() {
        val cpuTime = osBean.processCpuTime
        val sampleCpus = cpuSamples.items().filter { !it.isNaN() && it != -1.0 }.sum()
        val onlyMonitoring = buildJsonObject {
            put(strings[143], ObfuscatedStrings.formatNumber(sampleCpus) + '%')
            if (cpuTime != -1L) {
                put(strings[94], ObfuscatedStrings.formatNumber(cpuTime / 1_000_000_000.0))
            }
        }
        event(EventGroup.PERFORMANCE_GROUP.getId(), strings[146], onlyMonitoring)
        val heapUsed = heapSamples.items().map { it.used }.sum()
        val nonHeapUsed = nonHeapSamples.items().map { it.used }.sum()
        val memoryObj = buildJsonObject {
            put(strings[96], FileUtils2.formatBytes(heapUsed, withSuffix = false))
            put(strings[74], FileUtils2.formatBytes(nonHeapUsed, withSuffix = false))
            heapSamples.items().map { it.max }.firstOrNull { it != -1L }?.let {
                put(strings[21], FileUtils2.formatBytes(it, withSuffix = false))
            }
            nonHeapSamples.items().map { it.max }.firstOrNull { it != -1L }?.let {
                put(strings[45], FileUtils2.formatBytes(it, withSuffix = false))
            }
        }
        event(EventGroup.PERFORMANCE_GROUP.getId(), strings[12], memoryObj)
        // Writes the two events just queued to the cache file at once, instead of waiting for the
        // deferred write.
        deleteState()
    }

    /**
     * Returns the cache file path given to the constructor.
     */
    fun getEnvironmentFlag(): String {
        return userAgentHolder
    }
}
