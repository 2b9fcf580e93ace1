/*
 * Tracks a set of download records, folds them into one ProgressSnapshot and publishes it to
 * listeners at most once per updateInterval unless the publish is forced. addItem, completeItem
 * and removeItem change the map of records under the ReentrantLock and then force a publishState,
 * which picks one of four snapshot shapes and hands it to pushSnapshot. pushSnapshot either
 * notifies listeners at once or defers the newest snapshot through a single Timer, cancelling any
 * earlier deferred one. The shared state (items, summary, lastUpdate, pendingTask) is changed
 * under the same lock, which must be reentrant because publishState calls pushSnapshot while
 * already holding it.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * updateInterval is in milliseconds: it is subtracted with minusMillis and passed as a Timer
 * delay.
 */
class TaskTracker(
    private val updateInterval: Long = 1000,
) {
    private val state = ListenerRegistry<ProgressSnapshot>()
    /**
     * Keyed by record id; insertion order decides which path becomes the headline text in
     * publishState and the order of the children.
     */
    private val items = LinkedHashMap<String, Pair<DownloadController, DownloadRecord>>()
    private val idCounter = AtomicInteger()
    /**
     * Footer text: the url of the last record with a non-empty url, kept across publishes until a
     * publish with no items clears it.
     */
    private var summary = ""

    /**
     * Starting at Instant.MIN makes the first non-forced push go out at once, since MIN is before
     * any real time minus updateInterval.
     */
    private var lastUpdate = Instant.MIN
    private val lock = ReentrantLock()
    private val timer = Timer(TIMER_NAME)
    /**
     * The one deferred publish outstanding, if any; it is cancelled and replaced on every push.
     */
    private var pendingTask: TimerTask? = null

    fun addItem(
        path: String,
        priority: Priority = Priority.NORMAL,
        resumable: Boolean = true
    ): DownloadController {
        // The counter starts at zero, so the first id is ID_PREFIX followed by 1; totalBytes
        // starts at 1 and url empty, so a fresh record shows 0 of 1 and adds no footer.
        val record = DownloadRecord(
            id = "${ID_PREFIX}${idCounter.incrementAndGet()}",
            lastUpdated = Instant.now().toEpochMilli(),
            path = path,
            bytesDone = AtomicLong(0),
            totalBytes = 1,
            status = priority,
            url = "",
            resumable = resumable,
            cancelled = AtomicBoolean(false),
        )
        val item = DownloadController(
            record = record,
            tracker = this
        )
        lock.withLock {
            items[record.id] = Pair(item, record)
        }
        // Forced so a new item appears at once instead of waiting out the throttle.
        publishState(force = true)
        return item
    }

    fun completeItem(name: String) {
        lock.withLock {
            // The special key applies start() to every controller; an unknown name returns before
            // publishing, so no snapshot is sent.
            if (name == ALL_ITEMS_KEY)
                items.forEach { (_, i) -> i.first.start() }
            else
                items[name]?.first?.start() ?: return
        }
        publishState(force = true)
    }

    fun getState(): Observable<ProgressSnapshot> = state.view

    /**
     * Extrapolates remaining time linearly from the time elapsed since lastUpdated: 4000 ms
     * elapsed with 250 of 1000 bytes done gives 4000 * (1000 / 250 - 1) = 12000. Returns 0 when
     * nothing is done yet, when done reaches total, or when no time has passed, which also avoids
     * dividing by zero.
     */
    private fun computeEta(record: DownloadRecord): Long {
        val deltaT = Instant.now().toEpochMilli() - record.lastUpdated
        if (deltaT > 0 && record.totalBytes > record.bytesDone.get() && record.bytesDone.get() > 0)
            return (deltaT * (1.0 * record.totalBytes / record.bytesDone.get() - 1)).roundToLong()
        return 0
    }

    /**
     * Integer percentage, truncated: 37 of 200 gives 3700 / 200 = 18. A non-positive total gives
     * an empty string, and overshoot gives the OVERFLOW_PERCENT marker instead of a value above
     * 100.
     */
    private fun formatPercent(done: Long, total: Long): String {
        if (total <= 0) return ""
        if (done > total) return OVERFLOW_PERCENT
        return ((done * 100) / total).toString()
    }

    fun publishState(force: Boolean = false) {
        lock.withLock {
            // With no records a HIDDEN 1-of-1 snapshot carries the last summary as footer;
            // clearing summary afterwards means that footer is sent only once.
            if (items.isEmpty()) {
                pushSnapshot(
                    snapshot = ProgressSnapshot(
                        title = PROGRESS_TITLE,
                        text = "",
                        description = "",
                        completed = 1,
                        total = 1,
                        eta = 0,
                        status = Priority.HIDDEN,
                        cancellable = false,
                        active = true,
                        footer = summary,
                        children = listOf()
                    ), force = force
                )
                summary = ""
                return
            }
            var aggregateDone = 0L
            var aggregateTotal = 0L
            var maxEta = 0L
            var itemCount = 0
            var indeterminateItems = 0
            var mainItem = ""
            var indeterminateName = ""
            var lowPriority = false
            var resumable = false
            val contents = ArrayList<String>()

            // Single pass classifying records: INFERIOR ones only set lowPriority, INDETERMINATE
            // ones are counted with the first path kept, and the remaining non-cancelled,
            // non-HIDDEN ones feed the totals, ETA, headline and per-item list.
            items.map { (_, i) ->
                val r = i.second
                if (r.url.isNotEmpty())
                    summary = r.url
                // True if any record, of any status, is resumable.
                resumable = resumable || r.resumable
                if (r.status == Priority.INFERIOR)
                    // Each INFERIOR record overwrites the flag, so the last one in map order
                    // decides whether it reads as unfinished.
                    lowPriority = r.bytesDone.get() < r.totalBytes
                else if (r.status == Priority.INDETERMINATE) {
                    indeterminateItems++
                    if (indeterminateName == "")
                        indeterminateName = r.path
                } else if (!r.cancelled.get() && r.status != Priority.HIDDEN) {
                    // Only byte counts within 0..totalBytes join the totals, yet such a record
                    // still counts toward itemCount, the ETA and the list.
                    if (0 <= r.bytesDone.get() && r.bytesDone.get() <= r.totalBytes) {
                        aggregateDone += r.bytesDone.get()
                        aggregateTotal += r.totalBytes
                    }
                    val eta = computeEta(r)
                    // The overall ETA is the largest single-item ETA, not a sum.
                    maxEta = max(maxEta, eta)
                    if (mainItem == "")
                        mainItem = r.path
                    contents.add("${r.path}${PERCENT_SEPARATOR}${formatPercent(r.bytesDone.get(), r.totalBytes)}${PERCENT_SUFFIX}")
                    itemCount++
                }
            }
            var description = ""
            // With three counted items the headline becomes the first path plus COUNT_PREFIX, 2
            // and COUNT_SUFFIX, and the description joins all three percent entries; a single item
            // gets no suffix and an empty description.
            if (itemCount > 1) {
                mainItem += "${COUNT_PREFIX}${itemCount - 1}${COUNT_SUFFIX}"
                description = contents.joinToString(separator = CONTENTS_SEPARATOR)
            }
            // Children include every NORMAL or INDETERMINATE record, cancelled ones too; each uses
            // its id as title, its path as text and its resumable flag as active.
            val view = items.map { (_, i) -> i.second }.filter { it.status == Priority.NORMAL || it.status == Priority.INDETERMINATE }.map {
                ProgressSnapshot(it.id, it.path, "", it.bytesDone.get(), it.totalBytes, computeEta(it), it.status, false, it.resumable, "", listOf())
            }
            // Precedence: any counted item gives a NORMAL aggregate, else any indeterminate item
            // gives an INDETERMINATE 0-of-1 view, else an unfinished low-priority item gives
            // INFERIOR, else everything is HIDDEN.
            if (itemCount > 0) {
                pushSnapshot(
                    snapshot = ProgressSnapshot(
                        title = PROGRESS_TITLE,
                        text = mainItem,
                        description = description,
                        completed = aggregateDone,
                        total = aggregateTotal,
                        eta = maxEta,
                        status = Priority.NORMAL,
                        cancellable = lowPriority,
                        active = resumable,
                        footer = summary,
                        children = view
                    ), force = force
                )
            } else if (indeterminateItems > 0) {
                pushSnapshot(
                    snapshot = ProgressSnapshot(
                        title = PROGRESS_TITLE,
                        text = indeterminateName,
                        description = "",
                        completed = 0,
                        total = 1,
                        eta = 0,
                        status = Priority.INDETERMINATE,
                        cancellable = lowPriority,
                        active = resumable,
                        footer = summary,
                        children = view
                    ), force = force
                )
            } else if (lowPriority) {
                // maxEta is still 0 here because only counted items update it, so eta is always 1
                // in this branch.
                pushSnapshot(
                    snapshot = ProgressSnapshot(
                        PROGRESS_TITLE, "", "",
                        completed = 1,
                        total = 1,
                        eta = maxEta + 1,
                        status = Priority.INFERIOR,
                        cancellable = true,
                        active = resumable,
                        footer = summary,
                        children = view
                    ), force = force
                )
            } else
                pushSnapshot(
                    snapshot = ProgressSnapshot(
                        title = PROGRESS_TITLE,
                        text = "",
                        description = "",
                        completed = aggregateDone,
                        total = aggregateTotal,
                        eta = maxEta,
                        status = Priority.HIDDEN,
                        cancellable = false,
                        active = resumable,
                        footer = summary,
                        children = view
                    ), force = force
                )
        }
    }

    private fun pushSnapshot(snapshot: ProgressSnapshot, force: Boolean) = lock.withLock {
        // Cancelling first keeps at most one deferred publish, so only the newest snapshot can be
        // delivered later.
        pendingTask?.cancel()
        when {
            // Immediate delivery when forced or when more than updateInterval ms have passed since
            // the last delivery; listeners run while the lock is held.
            force || lastUpdate.isBefore(Instant.now().minusMillis(updateInterval)) -> {
                state.notifyListeners(snapshot)
                lastUpdate = Instant.now()
            }
            else -> {
                val t = PublishTask(this, force, snapshot)
                // remaining is measured from the previous pending task's scheduled time; with no
                // previous task it is 0 minus now, which is negative, so the delay falls back to
                // updateInterval. With an interval of 1000 and remaining 300 the delay is 300,
                // keeping the earlier deadline instead of pushing it back.
                val remaining = (pendingTask?.scheduledExecutionTime() ?: 0) - Instant.now().toEpochMilli()
                val delay = if (0 > remaining || updateInterval < remaining) updateInterval else remaining
                timer.schedule(t, delay)
                pendingTask = t
            }
        }
        return@withLock
    }

    /**
     * The first containsKey reads the map without the lock, so the check is repeated under it
     * before removing. A forced publish follows either way, even if the id was absent.
     */
    fun removeItem(record: DownloadRecord) {
        if (items.containsKey(record.id))
            lock.withLock {
                if (items.containsKey(record.id))
                    items.remove(record.id)
            }
        publishState(force = true)
    }

    companion object {
        /**
         * Must be initialised before the constants below, which index into it; companion
         * properties initialise in declaration order.
         */
        private val STRINGS: Array<String> = decodeStrings()
        private val PROGRESS_TITLE = STRINGS[2]
        private val COUNT_PREFIX = STRINGS[6]
        private val COUNT_SUFFIX = STRINGS[11]
        private val ID_PREFIX = STRINGS[7]
        private val ALL_ITEMS_KEY = STRINGS[13]
        private val OVERFLOW_PERCENT = STRINGS[1]
        private val PERCENT_SEPARATOR = STRINGS[9]
        private val PERCENT_SUFFIX = STRINGS[3]
        private val CONTENTS_SEPARATOR = STRINGS[10]
        private val TIMER_NAME = STRINGS[12]

        // Builds the string table from two length-prefixed masked segments.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(14)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 2
            var pos = -1
            var key = 125
            var lastPart = false
            // Each step skips one character, reads chunk characters as an entry, and takes the
            // code of the character after the entry as the next entry's length. When a segment
            // runs out the loop switches once to the second segment with its own first length and
            // key, then stops.
            while (true) {
                pos++
                table[index++] = unmask(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 14
                pos = -1
                key = 57
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-character entries get an extra XOR with 0x42 on top of the key mask.
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (n in chars.indices) {
                // The mask cycles through seven values by position, and each is combined with the
                // segment key by XOR.
                val mask = when (n % 7) {
                    0 -> 73
                    1 -> 38
                    2 -> 12
                    3 -> 123
                    4 -> 7
                    5 -> 115
                    else -> 66
                }
                chars[n] = (chars[n].code xor (key xor mask)).toChar()
            }
            // Results are interned, so equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
