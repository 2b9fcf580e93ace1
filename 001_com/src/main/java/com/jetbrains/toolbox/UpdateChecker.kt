/*
 * Runs background update checks. Each reason notification from UpdateManager launches a job that
 * checks the inventory under progress reporting and then arms a one-shot timer for the next run at
 * a random delay. A run stops if the feed is off. When context has an update and auto-update is
 * enabled, it defers to context's own check. Otherwise it passes each installed item that has a
 * selection and no running task to installUpdate. A lock guards the single pending timer task, so
 * at most one is queued.
 */
package com.jetbrains.toolbox

import c.a.BP
import c.a.CF
import c.a.Cv
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import org.tinylog.kotlin.Logger

class UpdateChecker(
  private val context: ItemUpdater,
  private val feedUpdateController: SettingsManager,
  private val reasonToggle: UpdateManager,
  private val analyticsController: BackgroundTaskManager,
  private val tModel: TaskManager,
  private val telemetry: ModelProvider,
  private val feedIsOn: () -> Boolean,
  private val minDelayMs: Long = 5 * 60 * 1000L,
  private val maxDelayMs: Long = 30 * 60 * 1000L,
) {
  init {
    reasonToggle.observeReasons().addListener { launchCheckJob() }
  }

  private val mutex = ReentrantLock()
  /**
   * java.util.Timer runs its tasks one after another on a single background thread owned by this
   * checker.
   */
  private val scheduler = Timer(strings[12])
  private var scheduledCheck: TimerTask? = null

  private fun launchCheckJob() {
    BP.a(CF.a, Cv.c()) {
      analyticsController.showProgress { p -> checkItems(telemetry.model, p) }
      // Scheduling follows the showProgress call within the same job, so the next check is armed
      // even when checkItems returned early.
      scheduleNextCheck()
    }
  }

  internal suspend fun checkItems(itemModel: AppInventory, p: ProgressController) {
    if (!feedIsOn()) {
      Logger.info(strings[8])
      return
    }

    if (context.hasUpdate() && feedUpdateController.getSnapshot().updates().isAutoUpdateEnabled()) {
      // Passing true to checkForUpdate replaces the per-item pass for this run.
      context.checkForUpdate(true)
      return
    }

    itemModel.entries.forEach { item ->
      val isUpdate = true
      // Items that are not installed, or whose buildSelection is null, are skipped.
      if (!item.isInstalled()) return@forEach
      val dependencies = item.buildSelection() ?: return@forEach
      val itemContext = item.getItem()
      val itemNameVersion = itemContext.settings.nameWithVersion
      Logger.info("${strings[1]}$itemNameVersion${strings[7]}${itemContext.channelName}")

      if (tModel.findTask(itemContext) != null) {
        return@forEach // update already being installed
      }

      // trackItem must succeed before installUpdate can receive a tracker.
      val itemTracker = tModel.trackItem(itemContext, p)
      if (itemTracker == null) {
        Logger.c("${strings[13]}$itemNameVersion${strings[10]}")
        return
      }

      reasonToggle.installUpdate(item, dependencies, itemTracker, isUpdate)
    }

  }

  private fun scheduleNextCheck() {
    mutex.withLock {
      // don't schedule a second task while one is still pending
      if (scheduledCheck != null) {
        Logger.info(strings[0])
        return
      }

      // nextLong excludes the upper bound, so with the defaults the delay lies in [300000,
      // 1800000) ms, from 5 minutes up to just under 30.
      val delay = Random.nextLong(minDelayMs, maxDelayMs)

      // The log splits the delay into whole minutes and leftover seconds. For 754000 ms,
      // 754000/1000/60 = 12 and 754000 % 60000 / 1000 = 34.
      Logger.info("${strings[15]}${delay / 1000 / 60}${strings[6]}${delay % (60 * 1000) / 1000}s")
      val task = object : TimerTask() {
        override fun run() {
          // The slot is cleared before launching so the new job's scheduleNextCheck can arm a
          // fresh task. If it stayed set, every later schedule would be refused.
          mutex.withLock { scheduledCheck = null }
          launchCheckJob()
        }
      }
      scheduler.schedule(task, delay)
      // The slot is recorded inside the lock, so a concurrent caller sees the pending task and
      // backs off.
      scheduledCheck = task
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // Seventeen slots are filled by two passes, with the second continuing from the first pass's
      // returned index.
      val decoded = arrayOfNulls<String>(17)
      val count = decodeBlock("", 32, 66, decoded, 0)
      decodeBlock("", 26, 8, decoded, count)
      @Suppress("UNCHECKED_CAST")
      val result = decoded as Array<String>
      strings = result
    }

    // the block holds length-prefixed chunks, the first chunk's length is passed in
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        out[index++] = decode(key, prepare(block.substring(position, position + length)))
        position += length
        if (position >= block.length) {
          return index
        }
        length = block[position].code
        position++
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x50).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 57
          1 -> 15
          2 -> 105
          3 -> 115
          4 -> 29
          5 -> 72
          else -> 80
        }
        // Each char is XORed with key xor a 7-periodic mask. Single-char chunks first get an extra
        // XOR of 0x50 in prepare.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
