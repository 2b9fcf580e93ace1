/*
 * Records usage and performance events, keeps only those whose group and value appear in group
 * definitions loaded at startup, buffers them in memory and appends them line by line to a state
 * file. Construction reads the statistics flag, makes sure the state file exists, parses group
 * definitions from a bundled resource, starts the five-minute and daily timers and emits one event
 * per known group. Events pass from sendValue, sendStateValue or sendEvent into appendLog, which
 * stamps them and schedules a delayed flush; flushLog writes the buffer to disk. buildReport
 * re-validates the stored lines and sendReport uploads them, then clears the state file. stateLock
 * guards the enable flag, fileLock the buffer and state file, reportLock the backup file;
 * loadConfig and updateState replace the upload URL, the rollout decision and the group
 * definitions.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f2
import com.a.a.c.j.fQ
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
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * settingsPath is the state file that holds one serialized event per line; backupPath receives the
 * last report passed to sendReport; productId feeds both the rollout bucket and the report body.
 */
class ObfuscatedSettings(
    private val productId: String,
    private val settingsPath: String,
    private val backupPath: String,
    private val storageProvider: SettingsProviderHolder,
    private val settingsProvider: Config,
) {
    /**
     * Daemon timer that runs the delayed flush task scheduled by appendLog; flushLog cancels it
     * after writing the buffer.
     */
    private var flushTimer = Timer(strings[123], true)
    /**
     * A UUID string has 36 characters, so characters 24 to 35 are its last hyphen-free group of 12
     * hex digits; this value is attached to every event as the session field.
     */
    private val sessionId = UUID.randomUUID().toString().substring(24, 36)

    private val stateFile = File(settingsPath)
    private val stateBackupFile = File(backupPath)

    /**
     * Written under stateLock in setEnabled; appendLog and sendReport read it to drop work while
     * statistics are off.
     */
    private var enabled = false
    /**
     * Makes registerEntries emit its events at most once per instance.
     */
    private var initialized = false
    private var configUrl = ""
    /**
     * Maps a group key to the holder of that group's allowed values; replaced as a whole by
     * updateState, so readers see either the old or the new map.
     */
    private var groups = mapOf<String, ResourceHolder>()
    private var configValid = false

    /**
     * All three timers are daemon threads, so pending tasks never keep the JVM alive on exit.
     */
    private val hourlyTimer = Timer(strings[50], true)
    private val fiveMinuteTimer = Timer(strings[161], true)
    private val dailyTimer = Timer(strings[125], true)

    /**
     * Content hash of the last parsed group bytes; updateState compares against it so an identical
     * download is not parsed again.
     */
    private var configHash = 0

    /**
     * Starting at EPOCH makes the first once-a-day check pass, because now is always later than
     * EPOCH plus one day.
     */
    private var lastSent = Instant.EPOCH
    private val dayMillis = 86400000L
    private var lastFileSent = Instant.EPOCH
    private var lastStatesSent = Instant.EPOCH
    private var lastMetricsSent = Instant.EPOCH

    /**
     * Install locations already reported in the current day window; reportFiles clears it when a
     * new window starts.
     */
    private val sentPaths = mutableSetOf<String>()
    private val startTime = Instant.now()

    /**
     * Newline-separated serialized events waiting for flushLog; read and written only under
     * fileLock.
     */
    private var pendingLog = ""

    private val reportLock = ReentrantLock()
    private val fileLock = ReentrantLock()
    private val stateLock = ReentrantLock()
    /**
     * CPU load is sampled on every sampleMemory call, heap and non-heap usage only on calls that
     * are not marked non-critical.
     */
    private val cpuLoadSamples = SampleBuffer<Double>(200)
    private val heapSamples = SampleBuffer<MemoryUsage>()
    private val nonHeapSamples = SampleBuffer<MemoryUsage>()
    /**
     * The cast to the com.sun.management variant is what exposes processCpuTime, systemCpuLoad and
     * getSystemLoadAverage; a JVM whose bean is not of that type makes construction throw.
     */
    private val osBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    private val memoryBean = ManagementFactory.getMemoryMXBean()

    init {
        // The whole setup sits in one try block; any failure is only logged, leaving the object
        // with whatever state it reached, such as an empty groups map that rejects every event.
        try {
            // Runs first so that the hourly task starts, or the stale state file is cleared,
            // before any event is produced.
            setEnabled(settingsProvider.settings().isStatisticsEnabled())
            // Nothing happens when the file already exists; a failure to create it is logged, not
            // thrown.
            if (!stateFile.exists() && (!stateFile.parentFile.mkdir() || !stateFile.createNewFile())) {
                W7.d(strings[75])
            }

            // Group definitions come first from a bundled resource; its hash is stored so that a
            // later download of identical bytes leaves groups untouched.
            val bytes = this::class.java.getResourceAsStream(strings[111]).readAllBytes()
            groups = parseGroups(bytes)
            configHash = bytes.contentHashCode()

            // Must follow parseGroups: both timers fire immediately, and sendGroupStates emits one
            // event per group right away.
            scheduleFiveMinutes()
            scheduleDaily()
            sendGroupStates()
        } catch (e: Throwable) {
            W7.d(strings[118])
        }

    }

    /**
     * buildReport splits the stored lines into lists of this size; 450 lines become chunks of 200,
     * 200 and 50.
     */
    private val chunkSize = 200

    private fun scheduleHourly() {
        // First run after one hour, then every 3,600,000 ms; 60.toLong() makes the whole product a
        // Long.
        hourlyTimer.schedule(HourlyTask(this), 1000 * 60 * 60.toLong(), 1000 * 60 * 60.toLong())
    }


    private fun scheduleFiveMinutes() {
        // First run immediately, then every 300,000 ms (five minutes); fixed-rate scheduling runs
        // late executions back to back to keep the average rate.
        fiveMinuteTimer.scheduleAtFixedRate(FiveMinuteTask(this), 0, 300000)
    }

    private fun scheduleDaily() {
        // First run immediately, then every 86,400,000 ms, which is 24 hours.
        dailyTimer.scheduleAtFixedRate(DailyTask(this), 0, 86400000)
    }

    /**
     * Returns the name unchanged on non-Linux systems. On Linux it reads a list of accepted names
     * from the OS details group, or from a second key built around the same group key when the
     * first lookup finds nothing. Each entry is either a pattern searched within v or a prefixed
     * list of exact names. The first match returns v, no match returns a fixed substitute value,
     * and a missing list returns v unchanged.
     */
    private fun resolveOsName(v: String): String {
        if (!SystemInfo.isLinux()) return v
        val diag = groups[DiagnosticsGroup.OS_DETAILS_GROUP.key]
        val resource = diag?.resource
        val nomen = resource.findPath(strings[135]).navigate().a(strings[179])
        val nomen2 = if (nomen == null) groups[strings[152] + DiagnosticsGroup.OS_DETAILS_GROUP.key + strings[45]]?.resource
            .findPath().navigate().a("") else nomen
        if (nomen2 != null) {
            nomen2.forEach { el ->
                val name = el.getString()
                // Entries containing the marker substring are turned into a regex after a
                // replacement and only need to match somewhere inside v, not the whole string.
                if (name.contains(strings[39]) && Regex(name.replace(strings[134], strings[124]))
                        .containsMatchIn(v)
                ) return v
                // the entry lists the accepted names between a fixed prefix and a closing character
                if (name.startsWith(strings[80]) && name.substring(6, name.length - 1).split("|")
                        .any { v == it }
                ) return v
            }
            return strings[14]
        } else return v

    }

    /**
     * The hourly task is scheduled only on a false-to-true transition, so repeated enable calls
     * add no duplicate tasks. Disabling empties the state file so that events collected earlier
     * are never uploaded.
     */
    fun setEnabled(enabled: Boolean) {
        stateLock.withLock {
            if (!this.enabled && enabled) {
                scheduleHourly()
            }

            this.enabled = enabled

            if (!this.enabled) {
                this.deleteStateFile()
            }
        }
    }

    /**
     * Reads every non-empty line of the state file, parses it and pulls the group name from the
     * header object and the value from the group-stat object. A line is kept only when its group
     * is still defined and its value is allowed, so lines written under an older group set can be
     * dropped. Any line that fails is logged and skipped without affecting the others.
     */
    fun collectPendingReports(): List<fR> {
        val requests = mutableListOf<fR>()

        for (line in stateFile.readLines()) {
            if (line.isEmpty()) continue
            try {
                val fs = ReportFileStore.parse(line)
                val fsHeader = fs.a(strings[69])

                val statName = fsHeader.navigate().a(strings[79]).getString()
                if (groups.containsKey(statName)) {
                    val resourceHolder = groups[statName]
                    val fsGroupStat = fs.a(strings[43])
                    val statValue = fsGroupStat.navigate().a(strings[59]).getString()
                    val resource = resourceHolder
                        ?: throw IllegalStateException(strings[145] + statName)

                    if (isAllowedValue(resource, statValue)) {
                        requests.add(fs)
                    } else {
                        W7.b(strings[62] + statName + strings[89] + statValue + strings[49])
                    }
                } else {
                    W7.b(strings[139] + statName + strings[113])
                }
            } catch (e: Throwable) {
                W7.d(e, strings[4] + line + ' ' + e.message)
            }
        }
        return requests
    }


    /**
     * Returns early when nothing is buffered, so an empty flush neither touches the file nor
     * cancels the timer. If appendText throws, the buffer is not cleared and its lines stay for
     * the next flush.
     */
    fun flushLog() {
        fileLock.withLock {
            if (pendingLog.isEmpty()) return
            stateFile.appendText(pendingLog)
            pendingLog = ""
            flushTimer.cancel()
        }
    }

    /**
     * writeText replaces the whole backup file, so it holds only the most recently passed report.
     */
    fun appendReport(fS: fR) {
        reportLock.withLock {
            stateBackupFile.writeText(ReportFileStore.serialize(fS))
        }
    }

    /**
     * Checks that the group is defined and that the value is allowed, then builds an event with
     * the group and data, the value with a count of 1 plus the extra payload, and the kind. An
     * unknown group or a rejected value is only logged and the event is dropped.
     */
    fun sendValue(
        group: String,
        value: String,
        fS: fR = buildObject(),
        data: String = "",
        kind: String = strings[28],
    ) {
        if (groups.containsKey(group)) {
            val resource =
                groups[group] ?: throw IllegalStateException(strings[127] + group)

            if (isAllowedValue(resource, value)) {
                appendLog(
                    objectOf(
                        strings[21] to objectOf(
                            strings[59] to group,
                            strings[179] to data
                        ),
                        strings[35] to objectOf(
                            strings[59] to value,
                            strings[100] to 1,
                            strings[142] to fS
                        ),
                        strings[0] to kind
                    )
                )
            } else {
                W7.b(strings[1] + group + strings[32] + value + strings[72])
            }
        } else {
            W7.b(strings[1] + group + strings[110])
        }
    }

    /**
     * Same checks and layout as sendValue, but the value object carries a true flag in place of
     * the count and the default kind differs; putBoolean, reportFiles and reportStates send
     * through here.
     */
    fun sendStateValue(
        group: String,
        value: String,
        fS: fR = buildObject(),
        data: String = "",
        kind: String = strings[177],
    ) {
        if (groups.containsKey(group)) {
            val resource =
                groups[group] ?: throw IllegalStateException(strings[127] + group)

            if (isAllowedValue(resource, value)) {
                appendLog(
                    objectOf(
                        strings[21] to objectOf(
                            strings[59] to group,
                            strings[179] to data
                        ),
                        strings[35] to objectOf(
                            strings[59] to value,
                            strings[66] to true,
                            strings[142] to fS
                        ),
                        strings[0] to kind
                    )
                )
            } else {
                W7.b(strings[27] + group + strings[32] + value + strings[72])
            }
        } else {
            W7.b(strings[1] + group + strings[110])
        }
    }


    /**
     * Truncates the file to empty rather than deleting it, so the path stays valid for later
     * appends; the existence check happens outside the lock.
     */
    private fun deleteStateFile() {
        if (stateFile.exists()) {
            fileLock.withLock {
                stateFile.writeText("")
            }
        }
    }

    /**
     * Performance events are queued and flushed synchronously first; the further PerformanceTask
     * is launched only while statistics are enabled.
     */
    fun stop() {
        reportPerformance()
        stateLock.withLock {
            if (enabled) {
                CoroutineLauncher.launch(PerformanceTask(this))
            }
        }
    }

    /**
     * Each setting produces a boolean state event in the settings group, but only when it changed
     * or force is set. Some settings are reduced to a flag: proxy is true when the address is
     * non-empty, versionsToKeep is true above 1 (1 gives false, 3 gives true), and install
     * location is true only when it is non-empty and differs from the default.
     */
    fun syncSettings(newSettings: SettingsStore, oldSettings: SettingsStore, force: Boolean = false) {

        if (force || oldSettings.autoUpdatesEnabled() != newSettings.autoUpdatesEnabled()) {
            putBoolean(
                DiagnosticsGroup.SETTINGS_GROUP.key,
                strings[155],
                objectOf(),
                newSettings.autoUpdatesEnabled()
            )
        }
        if (force || oldSettings.launchAtLogin() != newSettings.launchAtLogin()) {
            putBoolean(
                DiagnosticsGroup.SETTINGS_GROUP.key,
                strings[133],
                objectOf(),
                newSettings.launchAtLogin()
            )
        }
        if (force || oldSettings.proxyAddress() != newSettings.proxyAddress()) {
            putBoolean(
                DiagnosticsGroup.SETTINGS_GROUP.key,
                strings[133],
                objectOf(),
                newSettings.proxyAddress().isNotEmpty()
            )
        }

        if (force || newSettings.versionsToKeep() != oldSettings.versionsToKeep()) {
            putBoolean(
                DiagnosticsGroup.SETTINGS_GROUP.key,
                strings[133],
                objectOf(),
                newSettings.versionsToKeep() > 1
            )

        }
        if (force || oldSettings.shellScriptsEnabled() != newSettings.shellScriptsEnabled()) {
            putBoolean(DiagnosticsGroup.SETTINGS_GROUP.key, strings[133], objectOf(), newSettings.shellScriptsEnabled())
        }
        if (force || oldSettings.systemTrayEnabled() != newSettings.systemTrayEnabled()) {
            putBoolean(DiagnosticsGroup.SETTINGS_GROUP.key, strings[133], objectOf(), newSettings.systemTrayEnabled())
        }
        val path = newSettings.installLocation()

        if (force || oldSettings.installLocation() != path) {
            putBoolean(
                DiagnosticsGroup.SETTINGS_GROUP.key,
                strings[133],
                objectOf(),
                path.isNotEmpty() && path != AppPaths.defaultInstallLocation()
            )
        }
    }

    /**
     * Works in day windows: when more than a day has passed since lastFileSent and the list is
     * non-empty, sentPaths is cleared so that every installation is reported again and summary
     * counts are sent. Within a window, only installations not yet in sentPaths produce an event.
     */
    fun reportFiles(states: List<UpdateState>) {
        var resetDone = false
        if (Instant.now().isAfter(lastFileSent.plusMillis(dayMillis))) {
            if (states.isNotEmpty()) {
                sentPaths.clear()
                resetDone = true
            }
        }


        // These count only installations handled in this call; after a reset that means all of
        // them, otherwise only newly seen paths.
        var sf = 0
        var sp = 0
        var tr = 0

        for (it in states) {
            val absolutePath = it.installation().location().absolutePath
            if (absolutePath !in sentPaths) {
                val fs = it.state()
                val fsCurrent = it.info()
                val fsTarget = it.info()
                val version = Version(fsTarget.a(strings[8]).asObject().a(strings[71]).asObject())

                val prober = fs.a(strings[126]).navigate().a(strings[181]).getString()

                // A non-empty probed field marks the installation with one fixed value and
                // increments sf; an empty one gives the other value.
                val si = if (prober.isEmpty()) {
                    strings[15]
                } else {
                    sf++
                    strings[158]
                }
                val prober2 = fsCurrent.a(strings[56]).getString()

                val sp1 = if (prober2.isEmpty()) {
                    strings[15]
                } else {
                    sp++
                    strings[158]
                }


                // A fixed reference version built from constant fields; tr counts installations
                // whose target version is newer than it.
                val currentVersion = Version(objectOf(strings[147] to 10000, strings[128] to strings[104]))

                if (currentVersion.isOlderThan(version)) {
                    tr++
                }
                val spekInfo = it.info().a(strings[150]).asObject()

                val language = spekInfo.a(strings[61]).asObject().a(strings[65]).getString()


                val map = objectOf(
                    strings[40] to it.product()
                        .code(),
                    strings[11] to it.product()
                        .name(),
                    strings[109] to language.ifEmpty { strings[15] },
                    strings[119] to if (fsCurrent.a(strings[102])
                            .getBoolean()
                    ) strings[86] else strings[90],
                    strings[186] to fs
                        .a(strings[3]).navigate()
                        .a(strings[20]).getString(),
                    strings[37] to si,
                    strings[137] to sp1,
                    strings[97] to if (it.isInstalled()) strings[12] else strings[105]
                )
                // Installations that are not installed also carry their target version string in
                // lower case.
                if (!it.isInstalled()) {
                    map.a(strings[84], nodeOf(version.versionString().toLowerCase()))
                }

                sendStateValue(
                    group = DiagnosticsGroup.COMMON_STATES_GROUP.key,
                    value = strings[64],
                    fS = map
                )

                // Added after sending, so later calls in the same day window skip this location.
                sentPaths.add(it.installation().location().absolutePath)


            }
        }
        // Summary counts go out only after a reset. lastFileSent also advances only here, so a
        // call with an empty list leaves the window open and the next non-empty call resets it.
        if (resetDone) {

                putBoolean(
                    DiagnosticsGroup.SETTINGS_GROUP.key,
                    strings[183], objectOf(
                        strings[164] to strings[114],
                        strings[83] to sf.toString()
                    ),
                    sf > 0
                )
                putBoolean(
                    DiagnosticsGroup.SETTINGS_GROUP.key,
                    strings[138], objectOf(
                        strings[164] to strings[154],
                        strings[13] to sp.toString()
                    ),
                    sp > 0
                )
                putBoolean(
                    DiagnosticsGroup.SETTINGS_GROUP.key, strings[138], objectOf(
                        strings[164] to strings[25],
                        strings[13] to tr.toString()
                    ),
                    tr > 0
                )

            lastFileSent = Instant.now()

        }
    }



    /**
     * Sends at most one summary a day, containing the total count, favourite count, configured
     * entries from settings and custom-named count. lastStatesSent advances only when a summary is
     * sent, so an empty list keeps the check open.
     */
    fun reportStates(states: List<ProjectEntry>) {
        if (Instant.now().isAfter(lastStatesSent.plusMillis(dayMillis))) {
                if (states.isNotEmpty()) {
                    val value = strings[16]
                    val fS = objectOf(
                            strings[153] to states.size.toString(),
                            strings[81] to states.count {
                                it.details().isFavorite()
                            }.toString(),
                            strings[19] to  settingsProvider.settings().entries().size.toString(),
                            strings[23] to states.count {
                                it.details().customName().isNotEmpty()
                            }.toString()
                        )
                    sendStateValue(DiagnosticsGroup.COMMON_STATES_GROUP.key, value, fS)
                    lastStatesSent = Instant.now()
                }
            }
    }

    /**
     * Writes one of two fixed flag strings into the caller's payload object, changing it in place,
     * and then sends it as a state value.
     */
    fun putBoolean(group: String, value: String, fS: fR, boolean: Boolean) {
        fS.a(strings[66], nodeOf(if (boolean) strings[73] else strings[70]))
        sendStateValue(group, value, fS)
    }


    /**
     * Drops the event while disabled; otherwise adds an empty field, a fixed field, the
     * epoch-second timestamp and the session id. The serialized line is appended under fileLock,
     * and a flush is scheduled 60,000 ms later only when none is pending, so a burst of events is
     * written to disk together.
     */
    private fun appendLog(data: fR) {
        if (!enabled) return

        data.a(strings[180], nodeOf(""))
        data.a(strings[131], nodeOf(strings[178]))
        data.a(strings[26], f2(Instant.now().epochSecond))
        data.a(strings[58], nodeOf(sessionId))

        fileLock.withLock {
            val line = data.toString()
            pendingLog = pendingLog + line + "\n"
            if (!flushScheduled.get()) {
                flushTimer.schedule(DelayedSend(this, data), 1000 * 60 * 1.toLong())
                flushScheduled.set(true)
            }
        }
    }

    /**
     * Builds a state-kind event directly, skipping the group and value checks made by sendValue
     * and sendStateValue.
     */
    private fun sendEvent(group: String, value: String) {
        appendLog(
            objectOf(
                strings[21] to objectOf(strings[59] to group, strings[179] to ""),
                strings[35] to objectOf(
                    strings[59] to value,
                    strings[66] to true,
                    strings[142] to buildObject()
                ),
                strings[0] to strings[177]
            )
        )
    }


    /**
     * Runs the download under a hidden task, with a size limit of 1,048,576 bytes (1 MiB), and
     * ends the task before returning the status and body.
     */
    private fun downloadResource(
        url: String,
    ): Pair<DownloadResult, ByteArray> {
        val downloader = HttpDownloader(
            settingsProvider = settingsProvider,
        )

        val task = storageProvider.createTask(strings[116], ItemVisibility.HIDDEN)
        val response = downloader.download(url, null, 1048576L, task)
        task.finish()
        return response
    }

    /**
     * Downloads the rollout XML and takes the first matching element only (see the break). From
     * it, it reads the upload URL, the rollout percentage and the base of the group-definition
     * URL, then refreshes the groups. A download error, a parse error or a non-numeric percentage
     * leaves configValid false.
     */
    private fun loadConfig() {
        val (resourceResult, xmlContent) = downloadResource(strings[60])

        if (resourceResult is ErrorResponse) {
            W7.d(strings[103] + resourceResult.message)
            configValid = false
            return
        }


        val factory = DocumentBuilderFactory.newInstance()
        // External general and parameter entities, external DTD loading, XInclude and entity
        // expansion are all turned off, so parsing uses only the downloaded bytes.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val documentBuilder = factory.newDocumentBuilder()
        try {
            val inputStream = ByteArrayInputStream(xmlContent)

            val document: Document = inputStream.use { stream ->
                documentBuilder.parse(stream)
            }

            val rolloutNodes = document.getElementsByTagName(strings[85])
            for (i in 0 until rolloutNodes.length) {
                val node = rolloutNodes.item(i)
                if (node is Element) {
                    configUrl = node.getAttribute(strings[34])
                    val rolloutPercent =
                        Integer.parseInt(node.getAttribute(strings[140]))
                    // Upload is considered valid only when this product falls inside the rollout
                    // and a URL is present.
                    configValid = isInRollout(rolloutPercent) && configUrl.isNotEmpty()

                    val jsonUrl = (node.getAttribute(strings[173])) + strings[174]

                    updateState(jsonUrl)

                    break
                }
            }
        } catch (e: Throwable) {
            W7.d(e, strings[74] + (e.message ?: strings[9]))
            configValid = false
        }
    }


    /**
     * Downloads new group definitions and replaces groups only when the bytes hash differently
     * from the current ones. A parse failure keeps the old groups; a download failure also marks
     * the configuration invalid.
     */
    private fun updateState(jsonUrl: String) {
        val (resourceResult, bytes) = downloadResource(jsonUrl)

        if (resourceResult is ErrorResponse) {
            W7.d(strings[172] + resourceResult.message)
            configValid = false
            return
        }

        try {
            if (configHash != bytes.contentHashCode()) {
                groups = parseGroups(bytes)
                configHash = bytes.contentHashCode()
            }
        } catch (e: Throwable) {
            W7.d(e, strings[46] + (e.message ?: strings[182]))
        }
    }

    /**
     * Returns null when no stored line passes validation or when no chunk yields an entry. The
     * result wraps the entries together with two fixed fields and productId.
     */
    private fun buildReport(): fR? {
        val file = collectPendingReports()

        if (file.isEmpty()) return null

        val logArray = arrayFrom()
        val chunks = file.chunked(chunkSize)

        for (chunk in chunks) {
            val chunkArray: fQ = arrayFrom(chunk)


            val empty: Boolean = chunkArray.isNullOrEmpty()
            if (!empty) {
                logArray.a(objectOf())
            }
        }

        if (logArray.isNullOrEmpty()) return null

        return objectOf(
            strings[96] to strings[121],
            strings[88] to strings[24],
            strings[63] to productId,
            strings[171] to logArray
        )
    }

    /**
     * Does nothing while disabled. Posts the report to configUrl and logs the response body on an
     * error status. Whether or not the upload succeeds, the report is kept in the backup file and
     * the state file is emptied.
     */
    private fun sendReport(fS: fR) {
        if (!enabled) return
        val downloader = HttpDownloader(
            settingsProvider = settingsProvider,
        )


        val progressIndeterminate = storageProvider.createTask(strings[187], ItemVisibility.HIDDEN)
        val logSettings =
            downloader.download(configUrl, null, 1048576L, progressIndeterminate, fS)

        val (responseStatus: DownloadResult, body: ByteArray) = logSettings
        progressIndeterminate.finish()

        if (responseStatus is ErrorResponse) {
            if (body.isNotEmpty()) W7.d(strings[2] + String(body))
        }
        appendReport(fS)
        deleteStateFile()
    }

    /**
     * A percentage of 0 always excludes the product. Otherwise the product hash is reduced to a
     * bucket from 0 to 99: bucket 37 passes at 50 and fails at 30. String.hashCode is fixed by the
     * language, so the same productId always gets the same answer.
     */
    private fun isInRollout(percentage: Int): Boolean {
        if (percentage == 0) return false
        val hash = productId.hashCode()
        return (Math.abs(hash) % 100) < percentage
    }

    /**
     * Emits one event per group name and per file name, each with its own fixed value, on the
     * first call only; later calls do nothing.
     */
    fun registerEntries(groups: List<String>, files: List<String>) {
        if (!initialized) {
            for (group in groups) {
                sendEvent(group, strings[166])
            }
            for (group in files) {
                sendEvent(group, strings[54])
            }
            initialized = true
        }
    }

    /**
     * Emits one event for each entry of both group enums, each enum with its own fixed value.
     */
    private fun sendGroupStates() {
        for (group in AnalyticsGroup.values()) {
            sendEvent(group.key, strings[31])
        }
        for (group in DiagnosticsGroup.values()) {
            sendEvent(group.key, strings[165])
        }
    }

    /**
     * Always takes a sample. The summary is logged at most once per 60,000 ms unless flush is set,
     * and flush also logs uptime and sends the performance events.
     */
    fun collectMetrics(non_critical: Boolean, flush: Boolean) {
        sampleMemory(non_critical)

        if (Instant.now().isAfter(lastMetricsSent.plusMillis(1000 * 60.toLong())) || flush) {

            lastMetricsSent = Instant.now()
            W7.b(
                strings[47] + formatNumber(cpuLoadSamples.values().filter { !it.isNaN() }.average()) +
                    strings[41] + strings[120] + formatNumber(osBean.processCpuTime / 1E09) +
                    strings[67] + osBean.systemLoadAverage
            )
            W7.b(
                strings[149] + formatBytes(heapSamples.values().map { it.used }.sum()) +
                    strings[42] + strings[176] +
                    formatBytes(nonHeapSamples.values().map { it.used }.sum()) + '.'
            )
            // Maximum sizes are taken from the first sample only, and only when both sample lists
            // have entries.
            if (heapSamples.values().isNotEmpty() && nonHeapSamples.values().isNotEmpty()) {
                W7.b(
                    strings[94] + formatBytes(heapSamples.values()[0].max) + strings[42] +
                        strings[92] + formatBytes(nonHeapSamples.values()[0].max) + '.'
                )
            }


            if (flush) {
                val duration = Duration.between(startTime, Instant.now())
                // For 26 h 5 min 3 s, formatDuration gives "26.05:03" from total hours, while
                // uptimeParts shows 1 day and 2 hours separately.
                val uptime = formatDuration(duration)
                val uptimeParts = "${duration.toDays()}${strings[141]}${duration.toHoursPart()}" +
                    "${strings[132]}${duration.toMinutesPart()}${strings[98]}" +
                    "${duration.toSecondsPart()}${strings[112]}"

                W7.b(strings[95] + uptime + strings[7] + uptimeParts + ')')

                sendValue(
                    group = AnalyticsGroup.PERFORMANCE_GROUP.key,
                    value = strings[101],
                    fS=objectOf()
                )
                reportPerformance()
            }
        }

    }

    /**
     * CPU load is recorded on every call; heap and non-heap usage are skipped when non_critical is
     * true.
     */
    private fun sampleMemory(non_critical: Boolean = false) {

        cpuLoadSamples.add(osBean.systemCpuLoad)

        if (non_critical) return

        // Both memory samples come from the shared MemoryMXBean at the moment of the call.
        memoryBean.heapMemoryUsage?.let { heapSamples.add(it) }
        memoryBean.nonHeapMemoryUsage?.let { nonHeapSamples.add(it) }


    }

    /**
     * Averages CPU load over samples that are neither NaN nor -1.0, appends a percent sign, and
     * adds CPU seconds when processCpuTime is not -1. Memory is the sum of used bytes over all
     * samples, formatted in decimal units. Each maximum comes from the first sample whose max is
     * defined (not -1). Ends with flushLog, so these events reach the state file now instead of
     * when the timer fires.
     */
    private fun reportPerformance() {
        val cpuLoad: fR = objectOf(
            strings[57] to formatNumber(
                cpuLoadSamples.values().filter { !it.isNaN() && it != -1.0 }.average()
            ) + '%'
        )
        val cpuTime = osBean.processCpuTime
        if (cpuTime != -1L) {
            cpuLoad.a(strings[106], nodeOf(formatNumber(cpuTime / 1E09)))
        }

        sendValue(
            group = AnalyticsGroup.PERFORMANCE_GROUP.key,
            value = strings[151],
            fS=cpuLoad
        )

        val memory: fR = objectOf(
            strings[159] to formatBytes(heapSamples.values()
                .map { it.used }.sum(), binaryUnits = false),
            strings[107] to formatBytes(nonHeapSamples.values().map { it.used }.sum(), binaryUnits = false)
        )

        val heapMax = heapSamples.values().map { it.max }.firstOrNull { it != -1L }
        if (heapMax != null) {
            memory.a(strings[10], nodeOf(formatBytes(heapMax, binaryUnits = false)))
        }
        val nonHeapMax = nonHeapSamples.values().map { it.max }.firstOrNull { it != -1L }
        if (nonHeapMax != null) {
            memory.a(strings[136], nodeOf(formatBytes(nonHeapMax, binaryUnits = false)))
        }

        sendValue(
            group = AnalyticsGroup.PERFORMANCE_GROUP.key,
            value = strings[30],
            fS=memory
        )

        flushLog()

    }

    fun getSettingsPath(): String {
        return this.settingsPath
    }

    /**
     * strings is filled once when the class loads; every other member indexes into it, so each
     * index must fall within its 188 slots.
     */
    companion object {
        private val strings: Array<String>

        init {
            val gstrings = arrayOfNulls<String>(188)
            var addr = 0
            var str = ""
            var distr = str.length
            var step = 6
            var location = -1
            // Two blocks are walked in turn. Each chunk's length is the char code found just after
            // the previous chunk, and each chunk is passed through prepareKey and decodeString
            // into the next slot. The first block starts with key 14 and length 6, the second with
            // key 20 and length 9.
            outer@ while (true) {
                var key = 14
                location++
                var chunk = str.substring(location, location + step)
                var secondPart = false
                while (true) {
                    gstrings[addr++] = decodeString(key, prepareKey(chunk))
                    location += step
                    if (secondPart) {
                        if (location >= distr) {
                            break@outer
                        }
                        step = str[location].code
                    } else {
                        if (location < distr) {
                            step = str[location].code
                            continue@outer
                        }
                        // the second block is read with its own key and chunk length
                        str = ""
                        distr = str.length
                        step = 9
                        location = -1
                    }
                    key = 20
                    location++
                    chunk = str.substring(location, location + step)
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = gstrings as Array<String>
        }

        /**
         * Only a one-character chunk is changed here, by XOR of its single char with 123; longer
         * chunks come back as a plain char array.
         */
        private fun prepareKey(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] =
                    (chars[0].code xor 123).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key XORed with a table entry chosen by index modulo 7, so
         * the table repeats every seven chars. The result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val args = intArrayOf(
                109,
                126,
                57,
                91,
                27,
                8,
                123
            )
            for (i in chars.indices) {
                val n = key xor args[i % args.size]
                chars[i] =
                    (chars[i].code xor n).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Membership is decided entirely by the ResourceHolder; this wrapper adds nothing.
         */
        private fun isAllowedValue(resource: ResourceHolder, value: String): Boolean {
            return resource.containsValue(value)
        }

        private fun parseGroups(bytes: ByteArray): Map<String, ResourceHolder> {
            return NodeSerializer.parse(bytes)
        }

        /**
         * Rounds to two decimals in the default locale, so 12.345 becomes "12.35", and the decimal
         * separator can be a comma.
         */
        private fun formatNumber(value: Double): String {
            return String.format("%.2f", value)
        }

        /**
         * Uses total hours rather than the hours part, so 50 hours becomes "50.00:00" with no day
         * field.
         */
        private fun formatDuration(duration: Duration): String {
            return String.format(
                "%02d.%02d:%02d",
                duration.toHours(),
                duration.toMinutesPart(),
                duration.toSecondsPart()
            )
        }
    }
}
