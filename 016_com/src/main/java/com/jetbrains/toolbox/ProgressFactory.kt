/*
 * Combines the progress of tasks registered at the same time into one stream of ProgressSnapshot
 * values, and limits how often that stream publishes. addTask, cancelTask and removeTask change
 * the shared task map under one ReentrantLock and then force a publish. publish folds every
 * TaskInfo into an overall snapshot with per-task children. scheduleSnapshot either sends the
 * snapshot on the EventBus at once or hands it to a Timer. Each new scheduling cancels the
 * previous pending task, so at most one deferred snapshot waits; subscribers read results through
 * snapshots.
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
import kotlin.math.roundToLong

/**
 * updateInterval is the minimum gap in milliseconds between unforced publishes; with the default
 * 1000, an unforced publish 300 ms after the last one with nothing pending is deferred by the full
 * 1000 ms.
 */
class ProgressFactory(private val updateInterval: Long = 1000L) {
  private val publisher = EventBus<ProgressSnapshot>()
  /**
   * Keyed by TaskInfo.id, holding each task's handle beside its info.
   */
  private val tasks = mutableMapOf<String, Pair<TaskHandle, TaskInfo>>()
  private val idCounter = AtomicInteger()
  /**
   * Keeps the latest non-empty task message across publishes; it is cleared only after the
   * empty-map snapshot is scheduled, so that snapshot still carries it.
   */
  private var lastMessage: String = ""
  /**
   * Instant.MIN lies before any now-minus-interval, so the first unforced publish goes out at
   * once.
   */
  private var lastPublish: Instant = Instant.MIN
  private val lock = ReentrantLock()
  private val timer = Timer(strings[5])
  private var pendingTask: TimerTask? = null

  /**
   * Ids are a fixed prefix plus an increasing counter, unique within this factory. A new task
   * starts at 0 of 1 bytes with an empty message, and the forced publish shows it without waiting
   * for the interval.
   */
  fun addTask(name: String, mode: ProgressMode = ProgressMode.NORMAL, active: Boolean = true): TaskHandle {
    val info = TaskInfo(strings[2] + idCounter.incrementAndGet(), Instant.now().toEpochMilli(), name,
                        AtomicLong(0), 1, mode, "", active, AtomicBoolean(false))
    val handle = TaskHandle(info, this)
    lock.withLock {
      tasks[info.id] = handle to info
    }
    this.publish(force = true)
    return handle
  }

  /**
   * A special id calls start() on every handle, while any other id affects only that task. An
   * unknown id returns from the function inside withLock, so nothing is published.
   */
  fun cancelTask(id: String) {
    lock.withLock {
      if (id == strings[6]) {
        tasks.values.forEach { it.first.start() }
      }
      else {
        val task = tasks[id] ?: return
        task.first.start()
      }
    }
    this.publish(force = true)
  }

  val snapshots = publisher.subscribable

  /**
   * Extrapolates linearly from the time since creation: 2000 ms elapsed with 25 of 100 bytes done
   * gives 2000 * (100/25 - 1) = 6000 ms. The result is 0 when nothing is done yet, when the task
   * is complete, or when no time has passed.
   */
  private fun estimateRemaining(info: TaskInfo): Long {
    val elapsed = (Instant.now().toEpochMilli() - info.createdAt)
    return if (elapsed > 0 && info.totalBytes > info.bytesDone.get() && info.bytesDone.get() > 0) {

      val estimated = elapsed * (1.0 * info.totalBytes / info.bytesDone.get() - 1)
      estimated.roundToLong()
    }
    else
      0
  }

  /**
   * Truncating integer percent, so 33 of 200 gives 16. A non-positive total yields an empty
   * string, and a fixed string replaces the number when current exceeds total.
   */
  private fun formatPercent(current: Long, total: Long): String =
    if (total <= 0) {
      ""
    }
    else {
      if (current > total)
        strings[13]
      else
        (100 * current / total).toString()
    }

  /**
   * Order of choice for the overall state: any counted task gives NORMAL, else any INDETERMINATE
   * task, else an unfinished INFERIOR task, else HIDDEN.
   */
  fun publish(force: Boolean = false) {
    lock.withLock {
      if (tasks.isEmpty()) {
        this@ProgressFactory.scheduleSnapshot(ProgressSnapshot(strings[8], "", "", 1, 1, 0, ProgressMode.HIDDEN, false, true, lastMessage, emptyList()), force)
        lastMessage = ""
        return
      }
      var title = ""
      var details = ""
      val detailLines = mutableListOf<String>()
      var active = 0
      var total = 0L
      var done = 0L
      var remaining = 0L
      var inferiorTask = false
      var indeterminate = ""
      var indeterminateTasks = 0
      var progressActive = false
      // Only tasks that are not INFERIOR, INDETERMINATE or HIDDEN and whose started flag is false
      // count toward totals, title and detail lines.
      tasks.values.map { it.second }.forEach { info ->
        if (info.message.isNotEmpty())
          lastMessage = info.message
        progressActive = progressActive || info.isActive
        if (info.status == ProgressMode.INFERIOR) {
          inferiorTask = info.bytesDone.get() < info.totalBytes
        }
        else if (info.status == ProgressMode.INDETERMINATE) {
          indeterminateTasks += 1
          if (indeterminate.isEmpty())
            indeterminate = info.name
        }
        else if (!info.started.get() && info.status != ProgressMode.HIDDEN) {
          // Byte counts outside 0..totalBytes stay out of the sums, yet the task still adds a
          // detail line and counts as active.
          if (0 <= info.bytesDone.get() && info.bytesDone.get() <= info.totalBytes) {
            done += info.bytesDone.get()
            total += info.totalBytes
          }
          val rem = estimateRemaining(info)
          // The overall estimate is the slowest task's estimate, not a sum.
          remaining = maxOf(remaining, rem)
          if (title == "")
            title = info.name
          detailLines.add(info.name + strings[0] + formatPercent(info.bytesDone.get(), info.totalBytes) + strings[1])
          active += 1
        }
      }
      // With three counted tasks, the title is the first task's name, a fixed text, "2" and
      // another fixed text; details are joined only when more than one task counts.
      if (active > 1) {
        title = title + strings[3] + (active - 1).toString() + strings[12]
        details = detailLines.joinToString(strings[11])
      }
      // Children include NORMAL and INDETERMINATE tasks whether started or not, each with its own
      // estimate.
      val subTasks = tasks.values.map { it.second }.filter { it.status == ProgressMode.NORMAL || it.status == ProgressMode.INDETERMINATE }
        .map { info -> ProgressSnapshot(info.id, info.name, "", info.bytesDone.get(), info.totalBytes, estimateRemaining(info), info.status, false, info.isActive, "", emptyList()) }
      if (active > 0) {
        this@ProgressFactory.scheduleSnapshot(ProgressSnapshot(strings[8], title, details, done, total, remaining, ProgressMode.NORMAL, inferiorTask, progressActive, lastMessage, subTasks), force)
      }
      else if (indeterminateTasks > 0) {
        this@ProgressFactory.scheduleSnapshot(ProgressSnapshot(strings[8], indeterminate, "", 0L, 1L, 0L, ProgressMode.INDETERMINATE, inferiorTask, progressActive, lastMessage, subTasks), force)
      }
      else if (inferiorTask) {
        // No task was counted on this branch, so remaining is still 0 and the snapshot reports 1
        // ms.
        this@ProgressFactory.scheduleSnapshot(ProgressSnapshot(strings[8], "", "", 1L, 1L, remaining + 1, ProgressMode.INFERIOR, true, progressActive, lastMessage, subTasks), force)
      }
      else {
        this@ProgressFactory.scheduleSnapshot(ProgressSnapshot(strings[8], "", "", done, total, remaining, ProgressMode.HIDDEN, false, progressActive, lastMessage, subTasks), force)
      }
    }
  }

  /**
   * Any pending deferred snapshot is cancelled first, so only the latest one can fire.
   */
  private fun scheduleSnapshot(snapshot: ProgressSnapshot, force: Boolean) {
    lock.withLock {
      pendingTask?.cancel()
      if (force || lastPublish.isBefore(Instant.now().minusMillis(updateInterval))) {
        publisher.publish(snapshot)
        lastPublish = Instant.now()
      }
      else {
        // Waits until the previous task's scheduledExecutionTime when that lies within
        // 0..updateInterval, otherwise the full interval. With no pending task the difference is
        // negative, so the full interval applies.
        val proposed: Long = (pendingTask?.scheduledExecutionTime() ?: 0) - Instant.now().toEpochMilli()
        val delay = if (0 <= proposed && proposed <= updateInterval) proposed else updateInterval
        val newTask = DelayedRefreshTask(this, force, snapshot)
        timer.schedule(newTask, delay)
        pendingTask = newTask
      }
    }
  }

  /**
   * Publishes with force even when the id was not in the map.
   */
  fun removeTask(info: TaskInfo) {
    if (tasks.containsKey(info.id)) {
      lock.withLock {
        if (tasks.containsKey(info.id)) {
          tasks.remove(info.id)
        }
      }
    }
    publish(force = true)
  }

  companion object {
    // Strings are stored encrypted and decoded when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(14)
      val next = decodeBlob("", 2, 28, decoded, 0)
      decodeBlob("", 6, 68, decoded, next)
      return decoded as Array<String>
    }

    // Every chunk after the first is preceded by a char holding its length.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      // Returns the next free index once the blob is used up, so the second call in decodeStrings
      // keeps filling the array from there.
      while (true) {
        out[index++] = unmask(key, toMaskedChars(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return index
        length = blob[pos].code
        pos++
      }
    }

    /**
     * Only a one-char chunk gets an extra XOR with a fixed value; longer chunks pass through
     * unchanged.
     */
    private fun toMaskedChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7d).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a salt picked by its position modulo 7;
     * interning returns the shared canonical instance of each result.
     */
    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 86
          1 -> 35
          2 -> 106
          3 -> 118
          4 -> 34
          5 -> 30
          else -> 125
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
