/*
 * Runs update checks for catalog applications and starts installs for those that have an update.
 * The constructor registers an UpdateEntriesProcessor on the installer's reason state.
 * scheduleNext arms at most one random-delay CheckTimerTask at a time, guarded by lock and
 * pendingTask. checkModels either delegates the whole check to the update controller, when its
 * policy is enabled, or walks the applications and hands each eligible one to the installer with
 * its own task progress. Log texts come from a string table decoded once per class.
 */
package com.jetbrains.toolbox

import c.a.BR
import c.a.CH
import c.a.Cx
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import org.tinylog.kotlin.Logger

/**
 * Delays are in milliseconds: 300,000 is 5 minutes and 1,800,000 is 30 minutes. Random.nextLong
 * throws if maxDelay is not greater than minDelay.
 */
internal class ModelCheckScheduler(
    private val updateController: UpdateManager,
    private val settingsManager: SettingsManager,
    private val installer: ItemInstaller2,
    private val updateStorage: TaskManager,
    private val statusTracker: TaskRunner,
    private val notifier: ItemProvider,
    private val enabledCheck: () -> Boolean,
    private val minDelay: Long = 300_000L,
    private val maxDelay: Long = 1_800_000L,
) {
    /**
     * While this is non-null, scheduleNext does nothing. In this class it is read and written only
     * under lock.
     */
    private var pendingTask: TimerTask? = null

    init {
        // Kotlin runs initializers in declaration order, so this registration happens before lock
        // and timer below are assigned.
        installer.reasonState.addListener(UpdateEntriesProcessor(this, null))
    }

    private val lock = ReentrantLock()
    /**
     * Timer(String) starts a non-daemon thread with that name.
     */
    private val timer = Timer(strings[15])

    private fun startCheck() {
        BR.a(CH.a, Cx.c(), null, UpdateProgressLauncher(this, null), 2, null)
    }

    suspend fun checkModels(
        model: AppCatalog,
        progress: ProgressController,
    ) {
        // When the check is disabled, nothing else runs, not even the update-controller path.
        if (!enabledCheck.invoke()) {
            Logger.info(strings[14])
            return
        }
        // With a current item and an enabled policy, the controller handles the check, and the
        // per-application loop is skipped entirely.
        if (updateController.hasCurrentItem()) {
            val settings = settingsManager.currentSettings()
            if (settings.updatePolicy().isEnabled()) {
                updateController.checkForUpdates(true)
                return
            }
        }
        for (entry in model.getApplications()) {
            if (!entry.isUpdateAvailable()) continue
            val launchInfo = entry.buildLaunchInfo() ?: continue
            val currentItem = entry.getCurrentItem()
            val itemName = currentItem.getItem().getDisplayName()
            Logger.info(strings[0] + itemName + strings[4] + currentItem.getChannelPath())
            // Skipping items that already have a task prevents a second concurrent install of the
            // same item.
            if (statusTracker.findTask(currentItem) != null) continue
            val taskProgress = statusTracker.runForItem(currentItem, progress)
            if (taskProgress == null) {
                Logger.c(strings[3] + itemName + strings[5])
                // A missing progress ends the whole loop, so any remaining applications wait for a
                // later call.
                return
            }
            installer.performInstall(entry, launchInfo, taskProgress, true)
        }
    }

    private fun scheduleNext() {
        lock.withLock {
            if (pendingTask != null) {
                Logger.info(strings[1])
                return
            }
            val prefix = strings[7]
            // The upper bound is exclusive, so the delay is in [minDelay, maxDelay).
            val delay = Random.nextLong(minDelay, maxDelay)
            // For example, delay 754321 logs 754321 / 60000 = 12 minutes and 754321 % 60000 / 1000
            // = 34 seconds.
            Logger.info(prefix + delay / 60000 + strings[9] + delay % 60000 / 1000 + 's')

            val task = CheckTimerTask(this)
            // This is a one-shot schedule, not a repeating one.
            timer.schedule(task, delay)
            pendingTask = task
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character inputs are XORed, here with 0x69.
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decryptChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The seven-position mask cycle differs from DirectoryGuard's, so each table
                // decodes only with its own class's routine.
                val mask = when (index % 7) {
                    0 -> 106
                    1 -> 109
                    2 -> 20
                    3 -> 32
                    4 -> 33
                    5 -> 77
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Builds the string table from two length-prefixed encoded blocks, each with its own key.
        private fun decodeStrings(): Array<String> {
            // There are 17 slots: the first block uses key 117 with a first chunk of 14, and the
            // second uses key 52 with a first chunk of 17.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 14
            var offset = -1
            var key = 117
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decryptChars(key, decodeChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = 17
                offset = -1
                key = 52
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
