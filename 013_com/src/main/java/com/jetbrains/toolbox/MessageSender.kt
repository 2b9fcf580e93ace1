/*
 * Queues telemetry-style entries as newline-separated text, appends them to a cache file, and
 * later reads that file back to build batched upload bodies. Only lines whose category and action
 * match a downloaded manifest are kept, and the upload address comes from a downloaded XML config.
 * Nothing is queued unless enabled is true. Switching it on starts an hourly poll timer, and
 * switching it off empties the cache file. Separate locks guard the archive file, the buffer and
 * cache file, and the enabled state, and every key and fixed value comes from a string table built
 * once when the class loads.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zhj
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.util.Timer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * deviceId is used both in the upload body and to pick the sampling bucket; the cache file holds
 * one queued entry per line, and the archive file keeps only the last uploaded payload.
 */
class MessageSender(
    private val deviceId: String,
    private val cachePath: String,
    private val archivePath: String,
    private val fileFactory: FileFactory,
    private val settingsProvider: SettingsProvider
) {

    /**
     * Daemon timer, so a pending delayed task never keeps the JVM alive.
     */
    private val flushTimer = Timer(true)
    private var pollTimer: Timer? = null
    /**
     * A UUID string has 36 characters in groups of 8-4-4-4-12, so characters 24 to 35 are exactly
     * its last 12-hex-digit group.
     */
    private val sessionId: String = UUID.randomUUID().toString().substring(24, 36)

    private val logFile = File(cachePath)
    private val archiveFile = File(archivePath)

    private var enabled = false
    private var serverId = ""
    /**
     * Stays empty until loadEntries parses a manifest, and loadPendingEvents keeps no line before
     * then.
     */
    private var entriesByKey = emptyMap<String, PayloadWrapper>()
    private var available = false

    /**
     * Guarded by bufferLock and drained into the cache file by flush.
     */
    private var pendingBuffer = ""

    private val archiveLock = ReentrantLock()
    private val bufferLock = ReentrantLock()
    private val stateLock = ReentrantLock()

    /**
     * Maximum number of entries per chunk in buildPayload.
     */
    private val batchSize = 200

    init {
        try {
            // Polling starts immediately (delay 0), with a period taken from the settings
            // accessor.
            schedulePoll(settingsProvider.accessor.toJson())

            if (!logFile.exists()) {
                // mkdir creates a single directory level, and the file creation is tried only when
                // mkdir reports that it made the parent.
                val dirCreated = logFile.parentFile.mkdir()
                val fileCreated = dirCreated && logFile.createNewFile()
                if (!fileCreated) {
                    Logger.Zc(strings[13])
                }
            }

            // force=true with a fresh SettingsStore makes every setting report once, whether or
            // not it differs.
            reportChanges(settingsProvider.accessor, SettingsStore(), true)
            sendReport(strings[5], SystemInfo.Companion.platform)
            sendReport(strings[51], SystemInfo.Companion.userAgent)
            sendDefaults()
        } catch (ex: Throwable) {
            Logger.Zc(strings[41])
        }
    }

    private fun schedulePoll(interval: Long) {
        // Each call builds a new named daemon timer and stores it in pollTimer; the task receives
        // this sender.
        pollTimer = Timer(strings[90], true).apply {
            schedule(CancelTimerTask(this@MessageSender), 0L, interval)
        }
    }

    fun setEnabled(value: Boolean) {
        stateLock.withLock {
            // The hourly timer is scheduled only on a false-to-true transition, so repeating
            // setEnabled(true) adds no timers.
            if (!enabled && value) {
                schedulePoll(3_600_000L)
            }
            enabled = value
            // Disabling discards every entry already written to the cache file.
            if (!enabled) {
                clearLogFile()
            }
        }
    }

    /**
     * Parses each cache line and keeps it only if its category is in entriesByKey and PARSER
     * accepts its action for that entry; a bad line is caught on its own, so the remaining lines
     * are still read.
     */
    fun loadPendingEvents(): List<Zga> {
        val result = mutableListOf<Zga>()
        val verbose = InstalledTool.isDebug()

        for (line in logFile.readLines()) {
            try {
                if (line.isNotEmpty()) {
                    val doc = MessageCodec.fromString(line)
                    val category = getStringOrDefault(doc.Zc(strings[19]).asObjectOrEmpty().Zc(strings[22]))
                    if (entriesByKey.containsKey(category)) {
                        val entry = entriesByKey[category]
                        val action = getStringOrDefault(doc.Zc(strings[62]).asObjectOrEmpty().Zc(strings[22]))
                        // A null entry throws here and is handled by the per-line catch, so that
                        // line is skipped.
                        if (PARSER.matchesEntry(entry ?: throw IllegalStateException(strings[70] + category), action)) {
                            result.add(doc)
                        } else {
                            Logger.Zd(strings[4] + category + strings[44] + action + strings[6])
                        }
                    } else {
                        Logger.Zd(strings[34] + category + strings[88])
                    }
                }
            } catch (ex: Throwable) {
                Logger.Zc(ex, strings[3] + line + ' ' + ex.message)
            }
            // Outside debug mode the loop stops after the first line.
            if (!verbose) break
        }
        return result
    }

    /**
     * Appends the buffer once and then clears it so the same lines are not written twice; an empty
     * buffer is a no-op.
     */
    fun flush() {
        bufferLock.withLock {
            if (pendingBuffer.isEmpty()) return
            logFile.appendText(pendingBuffer)
            pendingBuffer = ""
            flushTimer.cancel()
        }
    }

    /**
     * writeText overwrites the file, so only the latest payload is kept.
     */
    fun persistEvent(payload: Zga) {
        archiveLock.withLock {
            archiveFile.writeText(MessageCodec.toCompactText(payload))
        }
    }

    fun sendEvent(
        category: String,
        action: String,
        payload: Zga = buildObject(),
        label: String = "",
        eventKey: String = strings[32]
    ) {
        // The entry nests category and label under one key and action, count 1 and payload under
        // another.
        appendEntry(
            objectOf(
                strings[19] to objectOf(strings[22] to category, strings[35] to label),
                strings[62] to objectOf(
                    strings[22] to action,
                    strings[33] to 1,
                    strings[89] to payload
                ),
                strings[79] to eventKey
            )
        )
        // Every event also queues a second entry for the same category with a fixed action, so one
        // call adds two lines.
        sendArray(category, strings[85])
    }

    fun sendReport(
        category: String,
        action: String,
        payload: Zga = buildObject(),
        label: String = "",
        eventKey: String = strings[52]
    ) {
        // Same layout as sendEvent, but under a different key and with a boolean flag in place of
        // the count.
        appendEntry(
            objectOf(
                strings[19] to objectOf(strings[37] to category, strings[35] to label),
                strings[12] to objectOf(
                    strings[22] to action,
                    strings[67] to true,
                    strings[89] to payload
                ),
                strings[79] to eventKey
            )
        )
        sendArray(category, strings[24])
    }

    private fun clearLogFile() {
        if (!logFile.exists()) return
        // Truncation runs under bufferLock, so it cannot interleave with the append in flush.
        bufferLock.withLock { logFile.writeText("") }
    }

    fun installListener() {
        // SessionSaver is launched only if enabled is true while stateLock is held.
        stateLock.withLock {
            if (enabled) {
                BackgroundTasks.launch(SessionSaver(this))
            }
        }
    }

    /**
     * Each setting is reported when forced or changed, and non-boolean settings are reduced to
     * flags: for example, limit 1 gives false and limit 2 gives true.
     */
    fun reportChanges(current: SettingsStore, previous: SettingsStore, force: Boolean = false) {
        if (force || current.isAutoStart != previous.isAutoStart) {
            putBoolean(strings[78], current.isAutoStart)
        }
        if (force || current.isTelemetryEnabled != previous.isTelemetryEnabled) {
            putBoolean(strings[84], current.isTelemetryEnabled)
        }
        if (force || current.locale != previous.locale) {
            putBoolean(strings[63], current.locale.isNotEmpty())
        }
        if (force || current.limit != previous.limit) {
            putBoolean(strings[25], current.limit > 1)
        }
        if (force || current.isDebug != previous.isDebug) {
            putBoolean(strings[15], current.isDebug)
        }
        if (force || current.isOptedIn != previous.isOptedIn) {
            putBoolean(strings[76], current.isOptedIn)
        }
        if (force || current.installPath != previous.installPath) {
            // True only for a non-empty path that differs from the log directory path.
            val changed = current.installPath.isNotEmpty() &&
                current.installPath != AppPaths.Companion.logDirPath
            putBoolean(strings[1], changed)
        }
    }

    fun putBoolean(key: String, enabledFlag: Boolean) {
        // The flag picks one of two fixed values, which becomes the action of a report under the
        // given key.
        val value = if (enabledFlag) strings[17] else strings[94]
        sendReport(key, value)
    }

    /**
     * Stamps four fields into the given object, including epoch seconds and sessionId, then
     * appends it as one line; the caller's object itself is modified.
     */
    private fun appendEntry(payload: Zga) {
        if (!enabled) return

        payload.Za(strings[45], "".toJsonElement())
        payload.Za(strings[36], strings[40].toJsonElement())
        payload.Za(strings[57], Zhj(Instant.now().epochSecond))
        payload.Za(strings[31], sessionId.toJsonElement())

        bufferLock.withLock {
            pendingBuffer += payload.toString() + "\n"

            // The shared started flag means only the first entry in the process schedules
            // RefreshTask, 60 seconds later.
            if (!SystemInfo.Companion.started.get()) {
                flushTimer.schedule(RefreshTask(this, payload), 60_000L)
                SystemInfo.Companion.started.set(true)
            }
        }
    }

    /**
     * Queues an entry with an empty label and an empty payload object, under the same key that
     * sendEvent uses by default.
     */
    private fun sendArray(category: String, action: String) {
        appendEntry(
            objectOf(
                strings[19] to objectOf(strings[22] to category, strings[35] to ""),
                strings[62] to objectOf(
                    strings[22] to action,
                    strings[67] to true,
                    strings[89] to buildObject()
                ),
                strings[79] to strings[32]
            )
        )
    }

    private fun download(url: String): Pair<HttpCacheResponse, ByteArray> {
        val client = HttpClient(settingsProvider)
        val file = fileFactory.create(strings[71], DownloadStatus.HIDDEN)
        // 1_048_576 is 1024 × 1024, a 1 MiB limit on the fetched body, which is tracked through a
        // hidden file entry.
        val result = client.fetch(url, null, 1_048_576L, file)
        file.notifyChanged()
        return result
    }

    /**
     * Reads the first matching element of the downloaded XML to set serverId and availability,
     * then fetches the manifest.
     */
    private fun loadConfig() {
        val response = download(strings[21])
        val verbose = InstalledTool.isRelease()
        val (meta, body) = response

        // A meta of type HttpCacheEntry is treated as a failed download.
        if (meta is HttpCacheEntry) {
            Logger.Zc(strings[73] + meta.error)
            available = false
            return
        }

        val factory = DocumentBuilderFactory.newInstance()
        // The downloaded document must not pull in external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        val builder = factory.newDocumentBuilder()
        try {
            val parsed = ByteArrayInputStream(body).use { builder.parse(it) }

            val nodes = parsed.getElementsByTagName(strings[87])
            for (index in 0..nodes.length) {
                val node = nodes.item(index)
                if (node !is Element) continue

                serverId = node.getAttribute(strings[53])
                // A non-numeric rate throws NumberFormatException, which the catch below turns
                // into available = false.
                val sampleRate = node.getAttribute(strings[93]).toInt()

                // In release builds the method stops here, after storing serverId but before
                // changing available or loading entries.
                if (verbose) return
                available = isSampled(sampleRate) && serverId.isNotEmpty()
                // The manifest URL is the element's attribute followed by a fixed suffix.
                StringBuilder().append(node.getAttribute(strings[77])).append(strings[46]).toString().let { loadEntries(it) }
                return
            }
        } catch (ex: Throwable) {
            Logger.Zc(ex, strings[72] + (ex.message ?: strings[50]))
            available = false
        }
    }

    private fun loadEntries(url: String) {
        val (meta, body) = download(url)
        if (meta is HttpCacheEntry) {
            Logger.Zc(strings[30] + meta.error)
            available = false
            return
        }

        try {
            // If parsing fails, the previous entriesByKey stays in place.
            entriesByKey = PARSER.parseManifest(body)
        } catch (ex: Throwable) {
            Logger.Zc(ex, strings[7] + (ex.message ?: strings[83]))
        }
    }

    /**
     * Returns null when nothing is pending. Otherwise it groups entries into chunks of batchSize
     * and wraps them together with deviceId.
     */
    private fun buildPayload(): Zga? {
        val verbose = InstalledTool.isDebug()
        val pending = loadPendingEvents()
        if (pending.isEmpty()) return null

        val batches = jsonArray()
        // With 450 entries the offsets are 0, 200 and 400, giving chunks of 200, 200 and 50. With
        // exactly 400 entries, offset 400 yields an empty subList, which the next check skips.
        // Outside debug mode only the first chunk is used.
        for (offset in 0..pending.size step batchSize) {
            val end = minOf(offset + batchSize, pending.size)
            val chunk = jsonArray(pending.subList(offset, end))
            if (chunk.isNullOrEmpty()) continue

            batches.Zb(objectOf(strings[66] to chunk))
            if (!verbose) break
        }

        if (batches.isNullOrEmpty()) return null

        return objectOf(
            strings[23] to strings[61],
            strings[9] to strings[64],
            strings[38] to deviceId,
            strings[68] to batches
        )
    }

    private fun upload(payload: Zga) {
        if (!enabled) return

        val client = HttpClient(settingsProvider)
        val file = fileFactory.create(strings[27], DownloadStatus.HIDDEN)
        // serverId from the config serves as the target address, and the payload is sent with the
        // request.
        val (meta, body) = client.fetch(serverId, null, 1_048_576L, file, payload)
        file.notifyChanged()

        if (meta is HttpCacheEntry && body.isNotEmpty()) {
            Logger.Zc(strings[10] + body.toString(Charsets.UTF_8))
        }

        // Archiving and truncation run after either response branch, so the cache file is emptied
        // whatever the server returned.
        persistEvent(payload)
        clearLogFile()
    }

    // A device takes part when its id falls into the first `threshold` percent
    private fun isSampled(threshold: Int): Boolean {
        if (threshold == 0) return false

        val bucket = Math.abs(deviceId.hashCode()) % 100
        return bucket < threshold
    }

    /**
     * Queues one entry per fixed category with the same action, or only the first category outside
     * debug mode.
     */
    private fun sendDefaults() {
        val verbose = InstalledTool.isDebug()
        val categories = listOf(
            strings[74],
            strings[92],
            strings[26],
            strings[75],
            strings[2],
            strings[55],
            strings[86],
            strings[29],
            strings[60],
            strings[16],
            strings[8]
        )

        for (category in categories) {
            sendArray(category, strings[39])
            if (!verbose) break
        }
    }

    fun getCachePath(): String {
        return cachePath
    }

    /**
     * Filled once when the class loads, so every instance shares the same string table and
     * ManifestUtil.
     */
    companion object {
        private val strings: Array<String>
        private val PARSER: ManifestUtil

        // Decodes the two packed string tables; each chunk is prefixed by its length
        init {
            val words = Array(95) { "" }
            var wordIndex = 0
            var source = ""
            var length = source.length
            var count = 13
            var marker = -1
            var key = 72
            var secondTable = false

            while (true) {
                marker++
                val chunk = source.substring(marker, marker + count)
                words[wordIndex++] = decode(key, prepareChars(chunk))
                marker += count
                if (marker < length) {
                    count = source[marker].code
                    continue
                }
                // After the first table is used up the loop restarts on the second table with a
                // new key and initial count, then ends when that one is used up too.
                if (secondTable) break

                source = ""
                length = source.length
                count = 15
                marker = -1
                key = 43
                secondTable = true
            }

            strings = words
            PARSER = ManifestUtil()
        }

        /**
         * A single-character chunk is XORed with 0x64 once more before the shared decode step.
         */
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every 7
         * positions, so index 7 uses the same mask as index 0; intern makes equal results share
         * one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val xorValue = when (index % 7) {
                    0 -> 34
                    1 -> 21
                    2 -> 70
                    3 -> 118
                    4 -> 19
                    5 -> 42
                    else -> 100
                }
                chars[index] = (chars[index].code xor (key xor xorValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
